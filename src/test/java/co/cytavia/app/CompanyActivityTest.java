package co.cytavia.app;

import static co.cytavia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import co.cytavia.app.views.CompanyActivity;
import co.cytavia.app.views.MainMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {

    @Before
    public void startServer() throws Exception {
        TestSupport.startPartnerServer();
    }

    private static void login(CompanyActivity company, String typed) {
        ((EditText) company.findViewById(R.id.companyname)).setText(typed);
        company.findViewById(R.id.loginbutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void knownNameOpensItsSiteFromMenu() throws Exception {
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.companybutton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, started.intent).setup().get();

        login(company, "acme");
        waitFor(company::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(company).getResultCode());

        shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(company).getResultIntent());
        MainMenuActivityTest.assertOpened(menu, "https://acme.app-host.example/");
    }

    @Test
    public void typedUrlIsTakenAsItIs() {
        CompanyActivity company = Robolectric.setupActivity(CompanyActivity.class);
        login(company, "https://intranet.example.com/start");
        assertEquals(Activity.RESULT_OK, shadowOf(company).getResultCode());
        Intent result = shadowOf(company).getResultIntent();
        assertEquals("https://intranet.example.com/start", result.getStringExtra("url"));
    }

    @Test
    public void unknownOrEmptyNameShowsErrorThenForm() throws Exception {
        CompanyActivity company = Robolectric.setupActivity(CompanyActivity.class);
        View form = company.findViewById(R.id.loginFragment);
        View error = company.findViewById(R.id.errorFragment);
        for (String name : new String[]{"no such firm", ""}) {
            login(company, name);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, form.getVisibility());
            assertEquals(company.getString(R.string.login_error_textformat, name),
                    ((TextView) company.findViewById(R.id.errorText)).getText().toString());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(View.VISIBLE, form.getVisibility());
            assertEquals(View.INVISIBLE, error.getVisibility());
        }
        assertEquals(false, company.isFinishing());
    }
}
