/*
 * Checks the app's smaller pieces: the endless-scroll threshold, row rendering in JokeAdapter and
 * its header variant, and the category names from JokeExtra. It also checks how
 * CustomSwipeRefreshLayout separates sideways drags from vertical ones, and how MySQLAccessor
 * reports blocked users and a server that is down. The later tests start screens against a server
 * that is down, or that holds a long name and bio, and then read the first row or header text. The
 * two helpers build a fresh row view for a position and read one TextView from it.
 */
package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.JokeServer;

public class RulesTest extends AppTest {
    private static String rowText(JokeAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.jokeText)).getText().toString();
    }

    private static String rowNumber(JokeAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.number)).getText().toString();
    }

    @Test
    public void endlessScrollLoadsWithinTheThresholdAndStopsWhenNothingArrives() {
        // A one-element array lets the anonymous subclass count calls, because a captured local
        // must be effectively final.
        int[] loads = {0};
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(app());
        EndlessScrollListener listener = new EndlessScrollListener(refresh) {
            public void onLoadMore() {
                loads[0]++;
            }
        };
        // The onScroll arguments are first visible row, visible count and total. 34 + 10 = 44 is 6
        // short of 50 and loads nothing, while 35 + 10 = 45 is 5 short and loads once. A row away
        // from the top also disables pull-to-refresh.
        listener.onScroll(null, 34, 10, 50);
        assertEquals(0, loads[0]);
        assertFalse(refresh.isEnabled());
        listener.onScroll(null, 35, 10, 50);
        assertEquals(1, loads[0]);
        // With the total still 50, no second load starts. Only after the total grows to 60 does 45
        // + 10 = 55 reach the threshold again.
        listener.onScroll(null, 40, 10, 50);
        assertEquals(1, loads[0]);
        listener.onScroll(null, 45, 10, 60);
        assertEquals(2, loads[0]);
        // Back at row 0, the refresh layout is enabled again.
        listener.onScroll(null, 0, 10, 60);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void jokeAdapterCutsLongJokesMarksFeaturedAndAddsAFooter() {
        String text = new String(new char[200]).replace('\0', 'x');
        // true makes this adapter cut long texts; the adapter built with false below keeps all 200
        // characters.
        JokeAdapter adapter = new JokeAdapter(app(), true);
        // The first two jokes differ in their second and last constructor arguments, and only the
        // first one's row is cut.
        adapter.addJoke(new Joke(1, 1, 1, text, "ann", "", "", 1));
        adapter.addJoke(new Joke(1, 2, 2, text, "ann", "", "", 0));
        adapter.addJoke(new Joke(2, -1, 3, "featured", "bob", "", "", 0));
        assertEquals(2, adapter.getJokeCount());
        // Three added jokes plus the Loading footer give getCount 4, while getJokeCount reports 2.
        assertEquals(4, adapter.getCount());
        // A cut row keeps the first 150 characters and appends an ellipsis and a click hint.
        assertEquals(text.substring(0, 150) + "...\n\n(click for more)", rowText(adapter, 0));
        assertEquals("#1", rowNumber(adapter, 0));
        assertEquals(text, rowText(adapter, 1));
        // The joke whose second argument is -1 shows FEATURED in place of a "#" number.
        assertEquals("FEATURED", rowNumber(adapter, 2));
        assertEquals("Loading...", rowText(adapter, 3));
        assertEquals("Loading...", adapter.getItem(3).text);
        // An empty loading text drops the footer row, so getCount falls from 4 to 3.
        adapter.setLoadingText("");
        assertEquals(3, adapter.getCount());

        JokeAdapter whole = new JokeAdapter(app(), false);
        whole.addJoke(new Joke(1, 1, 1, text, "ann", "", "", 1));
        assertEquals(text, rowText(whole, 0));
    }

    @Test
    public void headerAdapterShiftsRowsByOne() {
        View header = new View(app());
        int[] bound = {0};
        // The listener supplies the header view, and the bound counter records when the adapter
        // hands a view back for rebinding.
        JokeAdapterWithHeader adapter = new JokeAdapterWithHeader(app(), false, new JokeAdapterWithHeader.CommentAdapterListener() {
            public View createHeaderView() {
                return header;
            }

            public View bindHeaderView(View convertView) {
                bound[0]++;
                return convertView;
            }
        });
        Joke joke = new Joke(1, 1, 7, "comment", "ann", "", "", 0);
        adapter.addJoke(joke);
        // One comment gives three rows: header at 0, comment at 1 and loading footer at 2, so
        // every joke position is shifted by one.
        assertEquals(3, adapter.getCount());
        assertEquals(0, adapter.getItem(0).id);
        assertSame(joke, adapter.getItem(1));
        assertEquals("Loading...", adapter.getItem(2).text);
        View row = adapter.getView(1, null, null);
        assertEquals("comment", ((TextView) row.findViewById(R.id.jokeText)).getText().toString());
        // With no convertView, or with a non-header one such as the comment row, the adapter
        // returns the created header without binding it. Only passing the header itself back calls
        // bindHeaderView.
        assertSame(header, adapter.getView(0, null, null));
        assertSame(header, adapter.getView(0, row, null));
        assertEquals(0, bound[0]);
        adapter.getView(0, header, null);
        assertEquals(1, bound[0]);
    }

    @Test
    public void categoriesAreDescribedWithTheirLength() {
        // The constructor's fifth argument is the category and describeCategory's argument picks
        // the length word. Categories 0, 1 and 3 read Clean, Dirty and Reposts, and lengths 1 and
        // 2 both read Long. Category 4 gives Non-Jokes and 14 gives Help with no length word, and
        // 99 gives an empty string.
        assertEquals("Short Clean Jokes", new JokeExtra(false, false, false, false, 0, 0).describeCategory(0));
        assertEquals("Long Dirty Jokes", new JokeExtra(false, false, false, false, 1, 0).describeCategory(1));
        assertEquals("Long Reposts", new JokeExtra(false, false, false, false, 3, 0).describeCategory(2));
        assertEquals("Non-Jokes", new JokeExtra(false, false, false, false, 4, 0).describeCategory(1));
        assertEquals("Help", new JokeExtra(false, false, false, false, 14, 0).describeCategory(0));
        assertEquals("", new JokeExtra(false, false, false, false, 99, 0).describeCategory(0));
    }

    @Test
    public void refreshLayoutLeavesHorizontalDragsToTheList() {
        CustomSwipeRefreshLayout refresh = new CustomSwipeRefreshLayout(app(), Robolectric.buildAttributeSet().build());
        refresh.addView(new View(app()));
        // The scaled touch slop is the platform's distance a touch must move before it counts as a
        // drag.
        int slop = ViewConfiguration.get(app()).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        refresh.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // After a down at (100,100), a move of slop + 1 sideways is left to the child even with 4
        // slop of vertical travel. A move of exactly slop sideways with the same vertical travel
        // is intercepted.
        assertFalse(refresh.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + slop + 1, 100 + 4 * slop, 0)));
        assertTrue(refresh.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + slop, 100 + 4 * slop, 0)));
    }

    @Test
    public void accessorFailsAsCallersExpectAndHidesBlockedUsers() throws Exception {
        // The troll's joke is added between ann's two, so the newest-first result with sec 3 is
        // ann's second, the troll's, then ann's first.
        addJoke("ann", "ann's", 0);
        JokeServer.Joke trolls = addJoke("troll", "troll's", 0);
        trolls.imageUrl = "http://127.0.0.1/troll.png";
        addJoke("ann", "ann's second", 0);
        int troll = trolls.userId;
        ArrayList<NameValuePair> newest = new ArrayList<NameValuePair>();
        newest.add(new BasicNameValuePair("sec", "3"));
        MySQLAccessor accessor = new MySQLAccessor();
        // Putting the troll's user id, as a string, in the blocked set makes the accessor replace
        // that row's text, user name and image URL. It keeps the row's id, user id and index.
        ArrayList<Joke> jokes = accessor.getJokes(newest, "getjokes.php", Collections.singleton("" + troll));
        assertEquals(3, jokes.size());
        Joke hidden = jokes.get(1);
        assertEquals(trolls.id, hidden.id);
        assertEquals(troll, hidden.userId);
        // The index is the row's one-based place in the result, so the second row holds 2.
        assertEquals(2, hidden.index);
        assertEquals("blocked", hidden.text);
        assertEquals("blocked", hidden.userName);
        assertEquals("", hidden.imageUrl);
        assertEquals("ann's", jokes.get(2).text);
        ArrayList<NameValuePair> trollsJoke = new ArrayList<NameValuePair>();
        trollsJoke.add(new BasicNameValuePair("id", "" + server.jokes.get(1).id));
        // Fetching a single joke by a blocked user yields a joke with id 0.
        assertEquals(0, accessor.getJoke(trollsJoke, Collections.singleton("" + troll)).id);

        // With the server down, each accessor method has its own failure value. These are null,
        // -1, an "Error Connecting" joke, or a JokeExtra whose commentsDisabled is 1.
        serverDown();
        assertNull(accessor.postAction(newest, "coincount.php"));
        assertEquals(-1, accessor.getCount(newest, "coincount.php"));
        assertNull(accessor.getJokes(newest, "getjokes.php", HomeActivity.defaultBlockedUsers));
        assertEquals("Error Connecting", accessor.getJoke(trollsJoke, HomeActivity.defaultBlockedUsers).text);
        assertNull(accessor.getProfile(newest, "getprofile.php"));
        assertEquals(1, accessor.getJokeExtra(newest).commentsDisabled);
    }

    @Test
    public void listsSearchAndCommentsShowErrorConnectingWhenTheServerIsDown() throws Exception {
        serverDown();
        // A failed fetch leaves one "Error Connecting" row in the joke list, in the search results
        // and in the comment list.
        ViewJokesActivity list = start(ViewJokesActivity.class, list(0, 0));
        assertEquals("Error Connecting", ((Joke) ((ListView) list.findViewById(R.id.listView2)).getAdapter().getItem(0)).text);

        SearchActivity search = start(SearchActivity.class, new Intent());
        EditText input = search.findViewById(R.id.etSearchInput);
        input.setText("cat");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals("Error Connecting", ((Joke) ((ListView) search.findViewById(R.id.lvJokesSearch)).getAdapter().getItem(0)).text);

        // Starting ViewJokeActivity with an empty intent shows HomeActivity.currentJoke, so this
        // static is set first. Its comments sit below the header, hence position 1.
        HomeActivity.currentJoke = new Joke(5, 1, 9, "a joke", "ann", "", "", 0);
        ViewJokeActivity joke = start(ViewJokeActivity.class, new Intent());
        assertEquals("Error Connecting", ((Joke) ((ListView) joke.findViewById(R.id.commentList)).getAdapter().getItem(1)).text);
    }

    @Test
    public void jokeHeaderCutsLongNamesAndBios() {
        String bio = new String(new char[180]).replace('\0', 'b');
        // The name has 24 characters, and the header is expected to show its first 17 followed by
        // "...". The 180-character bio is cut to 150 plus "...".
        addJoke("a_name_of_twenty_five_ch", "joke", 0);
        server.users.get(0).bio = bio;
        // The joke is fetched through the accessor, so the header reflects the user as the server
        // reports it.
        HomeActivity.currentJoke = new MySQLAccessor().getJokes(new ArrayList<NameValuePair>(), "getjokes.php", HomeActivity.defaultBlockedUsers).get(0);
        ViewJokeActivity activity = start(ViewJokeActivity.class, new Intent());
        assertEquals("a_name_of_twenty_...", ((TextView) activity.findViewById(R.id.usernameButton)).getText().toString());
        assertEquals(bio.substring(0, 150) + "...", ((TextView) activity.findViewById(R.id.profileBioText)).getText().toString());
    }
}
