package co.cytavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import co.cytavia.app.state.AppState;
import co.cytavia.app.views.MainMenuActivity;
import co.cytavia.app.views.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://acme.app-host.example/";

    private Intent splash(boolean tapLogo) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        if (tapLogo) activity.findViewById(R.id.logobutton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutSavedSiteOpensMenu() {
        Intent next = splash(false);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSiteOpensInWebActivity() {
        AppState.create(RuntimeEnvironment.getApplication()).setFqdn(SITE);
        Intent next = splash(false);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SITE, next.getStringExtra("url"));
    }

    @Test
    public void logoTapForgetsSavedSite() {
        AppState.create(RuntimeEnvironment.getApplication()).setFqdn(SITE);
        Intent next = splash(true);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AppState.create(RuntimeEnvironment.getApplication()).fqdn());
    }

    @Test
    public void backOrRotationDuringDelayStartsNoExtraScreen() {
        AppState.create(RuntimeEnvironment.getApplication()).setFqdn(SITE);
        // Back during the delay: nothing opens after the user left.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Rotation after a logo tap: the tap still counts and one screen opens.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        rotated.get().findViewById(R.id.logobutton).performClick();
        rotated.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
