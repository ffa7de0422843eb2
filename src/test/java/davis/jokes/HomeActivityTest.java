/*
 * Drives the home screen's entry list under Robolectric and checks where each tap leads. The first
 * test taps every entry except the last three and expects each to start ViewJokesActivity titled
 * after the entry. It then expects the third- and second-to-last entries to open search and coins.
 * The second test sends a cancelled and then a successful sign-in result through the shadow
 * activity, then reads the JokeServer's user list and the stored Settings preferences.
 */
package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.JokeServer;

public class HomeActivityTest extends AppTest {
    @Test
    public void everyEntryOpensItsScreen() {
        // A random duel keeps asking while its list is empty: give both duels a joke.
        post("addjoke.php", "name", "ann", "joke", "short", "cat", "0");
        // new char[200] is all '\0', which replace turns into 200 x characters, so this joke is
        // long while the first one is short.
        post("addjoke.php", "name", "ann", "joke", "long " + new String(new char[200]).replace('\0', 'x'), "cat", "0");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is reached as the first child of the content view's first child, so this
        // depends on the home layout keeping the ListView at that depth.
        ListView entries = (ListView) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        int count = entries.getAdapter().getCount();
        // Stopping at count - 3 leaves out the last three entries, which the asserts below treat
        // as search, coins and sign-in rather than joke lists; with 10 entries, i runs from 0 to
        // 6.
        for (int i = 0; i < count - 3; i++) {
            entries.performItemClick(null, i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(ViewJokesActivity.class.getName(), intent.getComponent().getClassName());
            ViewJokesActivity list = start(ViewJokesActivity.class, intent);
            // The list screen's title is expected to be the tapped entry's adapter item prefixed
            // with "Jokester - ".
            assertEquals("Jokester - " + entries.getAdapter().getItem(i), list.getTitle());
        }
        entries.performItemClick(null, count - 3, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        entries.performItemClick(null, count - 2, 0);
        assertEquals(CoinsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksAGoogleAccount() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView entries = (ListView) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // User "me" exists on the server before sign-in, so the final size check shows the account
        // was linked to this user rather than added as a second one.
        post("coincount.php", "name", "me", "deviceid", "dev");
        entries.performItemClick(null, entries.getAdapter().getCount() - 1, 0);
        Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
        // A cancelled result with no data is expected only to show a failure toast.
        shadowOf(home).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("Google sign-in failed", ShadowToast.getTextOfLatestToast());

        entries.performItemClick(null, entries.getAdapter().getCount() - 1, 0);
        signIn = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id", "g-42").putExtra("email", "me@example.com"));
        idle();
        // The server and preferences are read only after idle(), since the successful result's
        // effects are expected to reach both.
        JokeServer.User me = server.users.get(0);
        assertEquals("g-42", me.deviceId);
        assertEquals("me@example.com", me.email);
        assertTrue(me.deviceRegistered);
        assertEquals("g-42", app().getSharedPreferences("Settings", 0).getString("deviceid", ""));
        assertEquals(1, server.users.size());
    }
}
