package co.cytavia.app;

import static co.cytavia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import co.cytavia.app.views.MainMenuActivity;
import co.cytavia.app.views.TradeOrgActivity;

@RunWith(RobolectricTestRunner.class)
public class TradeOrgActivityTest {

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsVisiblePartnersAndTapOpensSite() throws Exception {
        TestSupport.startPartnerServer();
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.tradeorgbutton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        TradeOrgActivity trade = Robolectric.buildActivity(TradeOrgActivity.class, started.intent).setup().get();

        RecyclerView list = trade.findViewById(R.id.recyclerview);
        waitFor(() -> list.getChildCount() == 2);
        // The Swedish label is shown, else the English one.
        assertEquals("builders", text(list.getChildAt(0), R.id.partnername));
        assertEquals("Byggföretagen", text(list.getChildAt(0), R.id.partnerlabel));
        assertEquals("painters", text(list.getChildAt(1), R.id.partnername));
        assertEquals("Painters", text(list.getChildAt(1), R.id.partnerlabel));

        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(trade).getResultCode());
        shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(trade).getResultIntent());
        MainMenuActivityTest.assertOpened(menu, "https://painters.app-host.example/");
    }
}
