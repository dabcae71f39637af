/*
 * Takes a company name or address from the login fragment, shows a progress view, and resolves it
 * to a site, finishing with RESULT_OK and the site's URL in the "url" extra. The login, progress
 * and error fragments are all declared in the layout. Each step switches between them by toggling
 * their views' visibility inside a fade transition on rootGroup. onLogin waits a second, then
 * either accepts input that parses as a URL or asks Api.findCompany, whose reply comes back
 * through onFoundCompany. A company that is not found shows the error view for two seconds before
 * the form returns.
 */
package co.cytavia.app.views;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import co.cytavia.app.R;
import co.cytavia.app.fragments.CompanyLoginErrorFragment;
import co.cytavia.app.fragments.CompanyLoginFragment;
import co.cytavia.app.fragments.CompanyLoginProgressFragment;
import co.cytavia.app.model.SiteInfo;
import co.cytavia.app.state.Api;

import java.net.MalformedURLException;
import java.net.URL;

public class CompanyActivity extends Activity
        implements CompanyLoginFragment.OnLoginListener, Api.OnCompanyHandler {

    private static final String TAG = "CompanyActivity";

    private FragmentManager mgr;
    private CompanyLoginFragment loginFragment;
    private CompanyLoginProgressFragment progressFragment;
    private CompanyLoginErrorFragment errorFragment;
    private ViewGroup rootGroup;
    private Api api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        // Kept for the lifetime of the screen; onLogin hands this activity to findCompany as the
        // reply handler.
        api = Api.create();
        mgr = getFragmentManager();
        rootGroup = findViewById(R.id.companyroot);

        // The fragments come from the layout, so findFragmentById finds them right after
        // setContentView, and the login field can take focus at once.
        loginFragment = (CompanyLoginFragment) mgr.findFragmentById(R.id.loginFragment);
        loginFragment.focus();
        progressFragment = (CompanyLoginProgressFragment) mgr.findFragmentById(R.id.progressFragment);
        errorFragment = (CompanyLoginErrorFragment) mgr.findFragmentById(R.id.errorFragment);

        // Each fade waits 500 ms and runs 500 ms, so the handoff from the form to the progress
        // view ends about one second in.
        Fade loginFragmentExit = new Fade();
        loginFragmentExit.setStartDelay(500);
        loginFragmentExit.setDuration(500);
        loginFragment.setExitTransition(loginFragmentExit);

        Fade progressFragmentEnter = new Fade();
        progressFragmentEnter.setStartDelay(500);
        progressFragmentEnter.setDuration(500);
        progressFragment.setEnterTransition(progressFragmentEnter);

        final View loginFragmentView = findViewById(R.id.loginFragment);
        final View progressFragmentView = findViewById(R.id.progressFragment);
        final View errorFragmentView = findViewById(R.id.errorFragment);
        // Only the form starts visible.
        loginFragmentView.setVisibility(View.VISIBLE);
        progressFragmentView.setVisibility(View.INVISIBLE);
        errorFragmentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Timeline: the error appears at 0 ms, the form fades back at 2000 ms, and its field is
     * focused at 2500 ms. The progress view stays hidden throughout.
     */
    private void onLoginShowError() {
        final View loginFragmentView = findViewById(R.id.loginFragment);
        final View progressFragmentView = findViewById(R.id.progressFragment);
        final View errorFragmentView = findViewById(R.id.errorFragment);

        TransitionManager.beginDelayedTransition(rootGroup, new Fade());
        loginFragmentView.setVisibility(View.INVISIBLE);
        progressFragmentView.setVisibility(View.INVISIBLE);
        errorFragmentView.setVisibility(View.VISIBLE);
        Log.e(TAG, "onLoginShowError");

        // Show the error for a while, then return to the login form
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(rootGroup, new Fade());
                loginFragmentView.setVisibility(View.VISIBLE);
                errorFragmentView.setVisibility(View.INVISIBLE);
                // Focus waits until the fade has finished showing the form.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginFragment.focus();
                    }
                }, 500);
            }
        }, 2000);
    }

    /**
     * All three views are hidden so that none of them shows while the activity finishes.
     */
    private void onLoginSuccess(final SiteInfo result) {
        final View loginFragmentView = findViewById(R.id.loginFragment);
        final View progressFragmentView = findViewById(R.id.progressFragment);
        final View errorFragmentView = findViewById(R.id.errorFragment);

        TransitionManager.beginDelayedTransition(rootGroup, new Fade());
        loginFragmentView.setVisibility(View.INVISIBLE);
        progressFragmentView.setVisibility(View.INVISIBLE);
        errorFragmentView.setVisibility(View.INVISIBLE);

        String url = result.url();
        Log.e(TAG, "onLoginSuccess; url = " + url);

        // The Intent only carries the result back through setResult; the caller reads the "url"
        // extra, and finish() closes this screen.
        Intent i = new Intent(this, CompanyActivity.class);
        i.putExtra("url", url);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Runs when the form submits. The soft keyboard is hidden first so it does not cover the
     * progress view.
     */
    @Override
    public void onLogin(final String companyName) {
        final View loginFragmentView = findViewById(R.id.loginFragment);
        final View progressFragmentView = findViewById(R.id.progressFragment);
        final View errorFragmentView = findViewById(R.id.errorFragment);

        // Hide keyboard
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        TransitionManager.beginDelayedTransition(rootGroup, new Fade());
        loginFragmentView.setVisibility(View.INVISIBLE);
        progressFragmentView.setVisibility(View.VISIBLE);
        errorFragmentView.setVisibility(View.INVISIBLE);
        // The error text is filled in now, with the entered name placed into the format string, so
        // it is ready if the lookup fails.
        String errorString = String.format(getResources().getString(R.string.login_error_textformat), companyName);
        ((TextView)errorFragmentView.findViewById(R.id.errorText)).setText(errorString);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isValidUrl = false;
                try {
                    new URL(companyName);
                    isValidUrl = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (isValidUrl) {
                    // The site built here carries only the fqdn, taken directly from the input.
                    SiteInfo site = new SiteInfo();
                    site.fqdn = companyName;
                    onLoginSuccess(site);
                } else {
                    api.findCompany(companyName, CompanyActivity.this);
                }
            }
        }, 1000);

    }

    /**
     * This is Api's reply to findCompany. A null result means no company matched, which leads to
     * the error view; any other result completes the login.
     */
    @Override
    public void onFoundCompany(SiteInfo result) {
        if (result != null) {
            Log.i(TAG, "onFoundCompany: result=" + result.toString());
            onLoginSuccess(result);
        } else {
            Log.i(TAG, "onFoundCompany: no result");
            onLoginShowError();
        }
    }
}
