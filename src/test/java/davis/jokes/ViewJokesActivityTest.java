/*
 * Covers the joke list screen, which shows one of four ListViews for the page currently selected.
 * The tests start it with an intent from list(a, b), after setting up the server with addJoke and
 * post calls. They check scroll paging, blocked rows, page changes by buttons, swipe and a
 * chooser, pull-to-refresh, and adding a joke. They also cover a shared-text draft surviving
 * recreation, the custom list's settings, duels, long-press rating, banner and colors, image taps,
 * and the top entry that each list action returns. idle() runs queued work before any adapter or
 * server state is read.
 */
package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.JokeServer;

public class ViewJokesActivityTest extends AppTest {
    private static ListView shown(ViewJokesActivity activity) {
        // The page on screen is the first of the four lists, in id order, that is shown. Having
        // none shown fails the test.
        int[] ids = {R.id.listView1, R.id.listView2, R.id.listView3, R.id.listView4};
        for (int id : ids)
            if (activity.findViewById(id).isShown())
                return activity.findViewById(id);
        throw new AssertionError("no list shown");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText dialogInput() {
        return (EditText) shadowOf(dialog()).getView();
    }

    @Test
    public void browsesPagesAndHidesBlockedUsers() {
        JokeServer.Joke blocked = null;
        // Twenty-five jokes by ann, plus the troll's joke added right after joke 20, make 26 in
        // all.
        for (int i = 1; i <= 25; i++) {
            addJoke("ann", "joke " + i, 0);
            if (i == 20)
                blocked = addJoke("troll", "troll's joke", 0);
        }
        // A vote on the fifth joke puts it first in the default list, which the assert on "joke 5"
        // expects.
        server.jokes.get(4).votes.put(1000, 1);
        // The troll's user id goes into the blockedUsers string set that the screen reads from
        // settings.
        settings().putStringSet("blockedUsers", Collections.singleton("" + blocked.userId)).commit();

        ViewJokesActivity activity = start(ViewJokesActivity.class, list(0, 0));
        ListView listView = shown(activity);
        JokeAdapter adapter = (JokeAdapter) listView.getAdapter();
        assertEquals("joke 5", adapter.getItem(0).text);
        // Five selections of the last row page through all 26 jokes. Once nothing more arrives,
        // the footer's text is empty.
        for (int i = 0; i < 5; i++) {
            listView.setSelection(adapter.getCount() - 1);
            idle();
        }
        assertEquals(26, adapter.getJokeCount());
        assertEquals("", adapter.getItem(26).text);
        // 26 distinct ids show that paging added no duplicates.
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < 26; i++)
            ids.add(adapter.getItem(i).id);
        assertEquals(26, ids.size());
        // Row 6 is the troll's joke: after joke 5 come jokes 25 down to 21, then the troll's, then
        // joke 20.
        Joke hidden = adapter.getItem(6);
        assertEquals(blocked.id, hidden.id);
        assertEquals("blocked", hidden.text);
        assertEquals("blocked", hidden.userName);
        // A blocked row starts nothing when tapped. The next row sets currentJoke and starts a
        // screen.
        listView.performItemClick(null, 6, 6);
        assertNull(shadowOf(activity).getNextStartedActivity());
        listView.performItemClick(null, 7, 7);
        assertEquals("joke 20", HomeActivity.currentJoke.text);
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        Button page = activity.findViewById(R.id.categoryButton);
        // Best Today is one step forward from the starting page, and Best is two steps back from
        // Best Today.
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("Best Today", page.getText());
        activity.findViewById(R.id.prevButton).performClick();
        activity.findViewById(R.id.prevButton).performClick();
        assertEquals("Best", page.getText());
        page.performClick();
        // The chooser's fourth entry selects Newest, whose list starts with the last joke added.
        dialog().getListView().performItemClick(null, 3, 3);
        assertEquals("Newest", page.getText());
        idle();
        assertEquals("joke 25", ((JokeAdapter) shown(activity).getAdapter()).getItem(0).text);
    }

    @Test
    public void swipesFlipPagesAndPullingRefreshes() throws Exception {
        addJoke("ann", "first", 0);
        ViewJokesActivity activity = start(ViewJokesActivity.class, list(0, 0));
        ListView listView = shown(activity);
        long t = SystemClock.uptimeMillis();
        // A down at x 300 and an up at x 20 fifty milliseconds later is a leftward swipe, which
        // moves to the next page, Best Today.
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 110, 0));
        assertEquals("Best Today", ((Button) activity.findViewById(R.id.categoryButton)).getText());

        // The new page's list is kept so its adapter can be read after the refresh.
        ListView today = shown(activity);
        idle();
        addJoke("ann", "second", 0);
        CustomSwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moving straight down in 20-pixel steps to y 600 pulls far enough to start refreshing.
        for (int y = 20; y <= 600; y += 20)
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(refresh.isRefreshing());
        // The listener is called when the spinner's animation ends, which needs a real screen.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        assertEquals(2, ((JokeAdapter) today.getAdapter()).getJokeCount());
    }

    @Test
    public void addsAJokeFromTheMenu() {
        ViewJokesActivity activity = start(ViewJokesActivity.class, list(1, 0));
        shadowOf(activity).clickMenuItem(R.id.addjoke);
        dialogInput().setText("A dirty one");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Joke added.", shadowOf(dialog()).getMessage());
        JokeServer.Joke added = server.jokes.get(0);
        assertEquals("A dirty one", added.text);
        // A joke added while list 1 is open is stored with category 1, and the server gains the
        // user named me.
        assertEquals(1, added.category);
        assertEquals("me", server.users.get(0).name);
    }

    @Test
    public void sharedTextAndRecreationKeepTheDraft() {
        // A text/plain intent with EXTRA_TEXT opens the add-joke dialog pre-filled with the shared
        // text.
        Intent shared = list(0, 0).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared joke");
        ActivityController<ViewJokesActivity> controller = Robolectric.buildActivity(ViewJokesActivity.class, shared).setup();
        assertEquals("shared joke", dialogInput().getText().toString());
        dialogInput().setText("shared joke, edited");
        // recreate rebuilds the activity, and the dialog must come back showing the edited draft,
        // not the original shared text.
        controller.recreate();
        assertTrue(dialog().isShowing());
        assertEquals("shared joke, edited", dialogInput().getText().toString());
    }

    @Test
    public void customListFollowsTheStoredSettings() {
        addJoke("ann", "clean", 0);
        addJoke("ann", "dirty", 1);
        ViewJokesActivity activity = start(ViewJokesActivity.class, list(13, 0));
        // List 13 holds none of the two jokes with the settings as they start.
        assertEquals(0, ((JokeAdapter) shown(activity).getAdapter()).getJokeCount());
        shadowOf(activity).clickMenuItem(R.id.customize);
        ((CheckBox) dialog().findViewById(R.id.checkBox3)).setChecked(true);
        ((EditText) dialog().findViewById(R.id.editText)).setText("");
        ((EditText) dialog().findViewById(R.id.editText2)).setText("2");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, app().getSharedPreferences("Settings", 0).getInt("ds", 0));
        assertEquals(2, app().getSharedPreferences("Settings", 0).getInt("hours", 0));
        JokeAdapter adapter = (JokeAdapter) shown(activity).getAdapter();
        assertEquals(1, adapter.getJokeCount());
        assertEquals("dirty", adapter.getItem(0).text);
    }

    @Test
    public void duelVotesOnTapAndOpensOnLongPress() {
        JokeServer.Joke a = addJoke("ann", "a", 0), b = addJoke("bob", "b", 0);
        ViewJokesActivity activity = start(ViewJokesActivity.class, list(10, 0));
        ListView duel = shown(activity);
        // List 10 is a duel of two jokes, and it still holds two after a tap rates one +1.
        assertEquals(2, ((JokeAdapter) duel.getAdapter()).getJokeCount());
        Joke picked = (Joke) duel.getAdapter().getItem(0);
        duel.performItemClick(null, 0, 0);
        idle();
        // Which joke sits in row 0 is not fixed, so the rated server joke is chosen by id.
        assertEquals(1, (picked.id == a.id ? a : b).score());
        assertEquals("Joke rated +1", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((JokeAdapter) duel.getAdapter()).getJokeCount());

        // A long press opens the row's joke instead of rating it, and sets currentJoke to that
        // row.
        duel.getOnItemLongClickListener().onItemLongClick(duel, null, 1, 1);
        assertEquals(ViewJokeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(duel.getAdapter().getItem(1), HomeActivity.currentJoke);
    }

    @Test
    public void longPressQuickRatesOnlyARealPress() {
        JokeServer.Joke joke = addJoke("ann", "a", 0);
        ListView listView = shown(start(ViewJokesActivity.class, list(0, 0)));
        // The long-press listener rates only while the list is pressed. Without a press it returns
        // false and rates nothing.
        assertTrue(!listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0));
        listView.setPressed(true);
        assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0));
        idle();
        assertEquals(1, joke.score());
    }

    @Test
    public void bannerAndColorsFollowTheSettings() {
        ViewJokesActivity activity = start(ViewJokesActivity.class, list(0, 0));
        LinearLayout main = activity.findViewById(R.id.mainLayout);
        // With default settings, the main layout's last child is the banner.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);

        // The Ads:off flag, kept in its own preferences file, removes the banner. white false and
        // buttonr 200 give light gray text on a red button and a black list background.
        app().getSharedPreferences("Ads:off", 0).edit().putBoolean("Ads:off", true).commit();
        settings().putBoolean("white", false).putInt("buttonr", 200).commit();
        activity = start(ViewJokesActivity.class, list(0, 0));
        main = activity.findViewById(R.id.mainLayout);
        assertTrue(!(main.getChildAt(main.getChildCount() - 1) instanceof AdView));
        Button page = activity.findViewById(R.id.categoryButton);
        assertEquals(Color.LTGRAY, page.getCurrentTextColor());
        assertEquals(Color.rgb(200, 0, 0), ((ColorDrawable) page.getBackground()).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) shown(activity).getBackground()).getColor());
    }

    @Test
    public void tappingAJokesImageOpensItFullSize() {
        addJoke("ann", "with picture", 0).imageUrl = "http://127.0.0.1/picture.png";
        ViewJokesActivity activity = start(ViewJokesActivity.class, list(0, 0));
        ListView listView = shown(activity);
        // getView builds a fresh row, so its image view can be clicked directly.
        View row = listView.getAdapter().getView(0, null, listView);
        row.findViewById(R.id.imageView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/picture.png", view.getDataString());
    }

    @Test
    public void eachListShowsWhatItsActionHolds() {
        JokeServer.Joke annsJoke = addJoke("ann", "ann's joke", 0);
        annsJoke.votes.put(1000, 1);
        annsJoke.featuredAt = System.currentTimeMillis();
        addJoke("ann", "not a joke", 4);
        addJoke("ann", "soon", 7);
        // me favorites ann's joke, follows ann and adds a joke, and ann then comments on me's
        // joke, which is server.jokes.get(3).
        post("favorite.php", "name", "me", "deviceid", "dev", "jokeid", "" + annsJoke.id, "remove", "0");
        post("follow.php", "name", "me", "deviceid", "dev", "hostid", "" + annsJoke.userId, "remove", "0");
        post("addjoke.php", "name", "me", "deviceid", "dev", "joke", "my joke", "cat", "0");
        post("addcomment.php", "name", "ann", "deviceid", "d-ann", "jokeid", "" + server.jokes.get(3).id, "comment", "nice one");
        // Each pair is a list's two arguments. The matching entry of first is the text expected in
        // that list's top row, with the screen title as the failure message.
        int[][] lists = {{9, 0}, {5, 0}, {6, 0}, {4, 0}, {7, 0}, {11, 0}, {15, 0}};
        String[] first = {"ann's joke", "soon", "ann", "not a joke", "soon", "ann's joke", "nice one"};
        for (int i = 0; i < lists.length; i++) {
            ViewJokesActivity activity = start(ViewJokesActivity.class, list(lists[i][0], lists[i][1]));
            assertEquals(activity.getTitle().toString(), first[i], ((JokeAdapter) shown(activity).getAdapter()).getItem(0).text);
        }
    }
}
