package co.cytavia.app.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.cytavia.app.R;
import co.cytavia.app.state.Api;
import co.cytavia.app.state.AppState;

/**
 * Main menu: company login, trade organisations and demo. A site chosen through any of them is
 * saved and opened in WebActivity.
 */
public class MainMenuActivity extends Activity implements Api.OnDemoUrlHandler {
    private static final int REQUEST_COMPANY = 1;
    private static final int REQUEST_TRADEORG = 2;

    private Api api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);

        api = Api.create();

        findViewById(R.id.companybutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainMenuActivity.this, CompanyActivity.class),
                        REQUEST_COMPANY);
            }
        });
        findViewById(R.id.tradeorgbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainMenuActivity.this, TradeOrgActivity.class),
                        REQUEST_TRADEORG);
            }
        });
        findViewById(R.id.demobutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.findDemoUrl(MainMenuActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode == REQUEST_COMPANY || requestCode == REQUEST_TRADEORG)
                && resultCode == Activity.RESULT_OK && intent != null) {
            openSite(intent.getStringExtra("url"));
        }
    }

    @Override
    public void onDemoUrl(String url) {
        openSite(url);
    }

    /**
     * Saves the site, so the splash opens it next time, and leaves the menu for it.
     */
    private void openSite(String url) {
        AppState.create(this).setFqdn(url);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }
}
