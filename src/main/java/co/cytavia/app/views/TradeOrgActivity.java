/*
 * Lists the SiteInfo entries returned by Api.getTradeOrgs in a RecyclerView and lets the user pick
 * one. The list arrives in onFoundTradeOrgs, which builds MyAdapter over it. Tapping a row
 * finishes the activity with RESULT_OK and that entry's URL in the "url" extra.
 */
package co.cytavia.app.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.cytavia.app.R;
import co.cytavia.app.model.SiteInfo;
import co.cytavia.app.state.Api;

import java.util.List;

public class TradeOrgActivity extends Activity implements Api.OnTradeOrgHandler {

    private static final String TAG = "TradeOrgActivity";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tradeorg);

        Api api = Api.create();
        api.getTradeOrgs(this);

        // The list is a vertical linear layout with a divider between rows; the divider follows
        // the layout manager's orientation.
        recyclerView = findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        Api.create().getTradeOrgs(this);
    }

    /**
     * Each reply replaces the adapter, so the list shows the latest result the Api delivered.
     */
    @Override
    public void onFoundTradeOrgs(List<SiteInfo> trades) {
        myAdapter = new MyAdapter(trades);
        recyclerView.setAdapter(myAdapter);
    }

    /**
     * An inner, non-static class, so row clicks can call setResult and finish on the enclosing
     * activity. It keeps the given list by reference.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private List<SiteInfo> mDataset;

        class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View v) {
                super(v);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public MyAdapter(List<SiteInfo> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_tradeorg, parent, false);
            // The row was inflated with attachToRoot set to false because RecyclerView attaches it
            // itself.
            return new MyViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final SiteInfo siteInfo = mDataset.get(position);
            // The listener is set on every bind because holders are recycled across positions; the
            // final siteInfo captures this row's entry. Below, the label map is read with "sv"
            // preferred and "en" as the fallback. For example, a map with both keys shows the sv
            // text, while one with only en shows the en text.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Intent is only a carrier for setResult; the caller reads "url".
                    Intent i = new Intent(TradeOrgActivity.this, TradeOrgActivity.class);
                    i.putExtra("url", siteInfo.url());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });
            ((TextView) holder.itemView.findViewById(R.id.partnername)).setText(siteInfo.name);
            ((TextView) holder.itemView.findViewById(R.id.partnerlabel)).setText(
                    siteInfo.label.containsKey("sv") ? siteInfo.label.get("sv") : siteInfo.label.get("en"));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The row count follows the list given to the constructor.
            return mDataset.size();
        }
    }
}
