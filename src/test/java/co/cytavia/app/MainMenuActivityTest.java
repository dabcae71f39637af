package co.cytavia.app;

import static co.cytavia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import co.cytavia.app.state.AppState;
import co.cytavia.app.views.CompanyActivity;
import co.cytavia.app.views.MainMenuActivity;
import co.cytavia.app.views.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /** Checks that the menu saved the site, opened it in WebActivity and left. */
    static void assertOpened(MainMenuActivity menu, String url) {
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
        assertEquals(url, AppState.create(menu).fqdn());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void urlHandedBackIsSavedAndOpened() {
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.companybutton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CompanyActivity.class.getName(), started.intent.getComponent().getClassName());

        String url = "https://acme.app-host.example/";
        shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("url", url));
        assertOpened(menu, url);
    }

    @Test
    public void demoOpensDemoSite() throws Exception {
        TestSupport.startPartnerServer();
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.demobutton).performClick();
        waitFor(menu::isFinishing);
        assertOpened(menu, "https://demo.app-host.example/");
    }
}
