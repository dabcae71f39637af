/*
 * Supplies the screen shown while a company login is running by inflating the frag_login_progress
 * layout; it has no state or behaviour of its own.
 */
package co.cytavia.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.cytavia.app.R;

public class CompanyLoginProgressFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.frag_login_progress, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
