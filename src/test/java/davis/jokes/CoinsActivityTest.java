/*
 * Walks the coins screen against the server: the starting count and free-coin timer, a share that
 * adds coins, the info dialog, and buying ad removal. The purchase is tried first with too few
 * coins and then with enough, and confirming it restarts the home screen without a banner. Each
 * idle() lets the delayed background tasks from the previous click finish before checking.
 */
package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CoinsActivityTest extends AppTest {
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void countsSharesAndRemovesAds() {
        CoinsActivity activity = start(CoinsActivity.class, new Intent());
        assertEquals("25 Coins", ((TextView) activity.findViewById(R.id.coinCount)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.freeCoinTime)).getText().toString()
                .startsWith("You get 25 free coins every 24 hours. Next free coins in 23h"));
        assertTrue(((ViewGroup) activity.findViewById(R.id.coinAdLayout)).getChildAt(0) instanceof AdView);

        activity.findViewById(R.id.shareButton).performClick();
        idle();
        assertEquals("Share the app to get 50 coins.", shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The share reward is checked on the server's first stored user: 25 starting coins plus 50
        // gives 75.
        assertEquals(75, server.users.get(0).coins);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.infoButton).performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Coins can be used"));

        View removeAds = activity.findViewById(R.id.removeAdsButton);
        // The button is hidden, but performClick still runs its handler, so the purchase dialogs
        // can be tested.
        assertEquals(View.GONE, removeAds.getVisibility());
        removeAds.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With 75 coins against a price of 500, the server refuses the purchase and the activity
        // shows both numbers.
        assertEquals("Not enough coins: Removing ads costs 500 coins and you have 75.", shadowOf(dialog()).getMessage());
        // The balance is raised directly on the server so that the second try can pass the
        // 500-coin price.
        server.users.get(0).coins = 600;
        removeAds.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ads removed.", shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // HomeActivity adds the banner only while "Ads:off" is false, so a single child, the list,
        // shows the purchase turned ads off.
        assertEquals(1, layout.getChildCount());
    }
}
