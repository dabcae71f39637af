package co.cytavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import co.cytavia.app.state.AppState;
import co.cytavia.app.views.MainMenuActivity;
import co.cytavia.app.views.WebActivity;

/**
 * Splash screen. After a 2 s delay it opens the saved site, or the main menu if no site is saved.
 * Tapping the logo during the delay forgets the saved site.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private boolean clickedLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A logo tap made before the screen was recreated, e.g. on rotation, still counts.
        clickedLogo = savedInstanceState != null && savedInstanceState.getBoolean("clickedLogo");

        ImageView logo = findViewById(R.id.logobutton);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Clicked logo");
                clickedLogo = true;
            }
        });

        // The Handler is created on the main thread, so delayedStart also runs there and sees a
        // logo tap made before it fires. A splash left with Back or recreated in the meantime
        // starts nothing; its new instance has a delay of its own.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    delayedStart();
                }
            }
        }, 2000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("clickedLogo", clickedLogo);
    }

    void delayedStart() {
        AppState state = AppState.create(this);
        // An empty string is stored rather than null. AppState.fqdn() reads it as absent, so the
        // menu opens.
        if (clickedLogo) {
            state.setFqdn("");
        }

        String fqdn = state.fqdn();

        if (fqdn != null) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", fqdn);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
        }
        // Removes the splash from the back stack, so Back from the next screen does not return
        // here.
        finish();
    }
}
