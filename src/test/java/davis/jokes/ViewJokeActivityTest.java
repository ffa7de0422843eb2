/*
 * Exercises the single-joke screen: its header, votes, favorite, flag and follow buttons, and the
 * comment list with its per-row menu, paging and sorting. It also covers the owner's edit,
 * feature, share, comment toggle and delete. The screen is started either with an empty intent
 * after HomeActivity.currentJoke is set, or by id through joke_id, joke_length and myprofile
 * extras. Each action goes through a button, menu item or dialog, then idle() runs before the test
 * reads the server's jokes, comments and users and the refreshed views.
 */
package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.JokeServer;

public class ViewJokeActivityTest extends AppTest {
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(ViewJokeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JokeAdapter comments(ViewJokeActivity activity) {
        return (JokeAdapter) ((ListView) activity.findViewById(R.id.commentList)).getAdapter();
    }

    private static ViewJokeActivity byId(JokeServer.Joke joke, boolean myProfile) {
        // myprofile is 1 only in the last test, which opens the user's own joke to reach edit,
        // feature, the comments toggle and delete.
        return start(ViewJokeActivity.class, new Intent().putExtra("joke_id", joke.id)
                .putExtra("joke_length", joke.length).putExtra("myprofile", myProfile ? 1 : 0));
    }

    /** Posts a comment through the menu's comment dialog. */
    private static void comment(ViewJokeActivity activity, String text) {
        shadowOf(activity).clickMenuItem(R.id.sendCommentMenuItem);
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an entry of the dialog that a tap on comment row position opens. */
    private static void commentMenu(ViewJokeActivity activity, int position, int item) {
        ListView list = activity.findViewById(R.id.commentList);
        list.performItemClick(null, position, position);
        // The menu items used below are 0 rate up, 1 rate down, 3 reply, 4 copy, 5 edit and 6
        // delete, as the asserts after each pick show.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void showsTheHeaderForAJokeFromAListOrById() {
        JokeServer.Joke joke = addJoke("ann", "Why did the chicken", 0);
        JokeServer.User ann = server.users.get(0);
        ann.bio = "I tell jokes";
        ann.avatarUrl = "http://127.0.0.1/ann.png";
        ListView list = start(ViewJokesActivity.class, list(0, 0)).findViewById(R.id.listView2);
        // Tapping the first row sets HomeActivity.currentJoke, which the empty-intent start below
        // then shows.
        list.performItemClick(null, 0, 0);
        ViewJokeActivity activity = start(ViewJokeActivity.class, new Intent());
        assertEquals("Why did the chicken", text(activity, R.id.jokeText));
        assertEquals("ann", text(activity, R.id.usernameButton));
        assertEquals("I tell jokes", text(activity, R.id.profileBioText));
        // Category 0 with a short text reads as Short Clean Jokes in the stats line.
        assertEquals("Short Clean Jokes", text(activity, R.id.statsText));
        activity.findViewById(R.id.avatar).performClick();
        // The avatar opens its URL in a started intent, and the user name opens a profile by user
        // id.
        assertEquals("http://127.0.0.1/ann.png", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.usernameButton).performClick();
        assertEquals(ann.id, shadowOf(activity).getNextStartedActivity().getIntExtra("profile", 0));

        // Opening by id fetches the same joke from the server, so the header matches.
        activity = byId(joke, false);
        assertEquals("Why did the chicken", text(activity, R.id.jokeText));
        assertEquals("ann", text(activity, R.id.usernameButton));
    }

    @Test
    public void votesFavoritesFlagsAndSubscribes() {
        JokeServer.Joke joke = addJoke("ann", "knock knock", 0);
        ViewJokeActivity activity = byId(joke, false);
        activity.findViewById(R.id.upvoteButton).performClick();
        idle();
        assertEquals(1, joke.score());
        activity.findViewById(R.id.downvoteButton).performClick();
        idle();
        // A down vote after an up vote moves the score from 1 to -1, and a second down vote
        // withdraws the vote to 0.
        assertEquals(-1, joke.score());
        activity.findViewById(R.id.downvoteButton).performClick();
        idle();
        assertEquals(0, joke.score());
        assertEquals("Vote removed", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.favoriteButton).performClick();
        idle();
        assertEquals(1, joke.favoritedBy.size());
        activity.findViewById(R.id.flagButton).performClick();
        ((CheckBox) dialog().findViewById(R.id.racist)).setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The only checked box is recorded on the joke as racist=1.
        assertEquals("racist=1", joke.flags.values().iterator().next());
        activity.findViewById(R.id.subscribeButton).performClick();
        idle();
        // The viewer is the second server user, ann being the first.
        JokeServer.User me = server.users.get(1);
        assertTrue(me.follows.contains(joke.userId));
        assertEquals("Unsubscribe", text(activity, R.id.subscribeButton));
        // A rebound header keeps the user's choice, and the next tap unsubscribes.
        comments(activity).notifyDataSetChanged();
        idle();
        assertEquals("Unsubscribe", text(activity, R.id.subscribeButton));
        activity.findViewById(R.id.subscribeButton).performClick();
        idle();
        assertFalse(me.follows.contains(joke.userId));
        // This last tap follows again, which the reopened page below must show.
        activity.findViewById(R.id.subscribeButton).performClick();
        idle();

        // Reopened, the page shows what this user has set.
        activity = byId(joke, false);
        assertEquals("Unsubscribe", text(activity, R.id.subscribeButton));
        // The favorite button's drawable is expected to be the "on" resource.
        assertEquals(R.drawable.ic_action_favorite_dark_on, shadowOf(((ImageButton) activity.findViewById(R.id.favoriteButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void commentsAreAddedRatedEditedAndDeleted() {
        JokeServer.Joke joke = addJoke("ann", "knock knock", 0);
        ViewJokeActivity activity = byId(joke, false);
        comment(activity, "who's there");
        assertEquals("who's there", server.comments.get(0).text);
        // The new comment is listed at position 1, below the header.
        assertEquals("who's there", comments(activity).getItem(1).text);

        commentMenu(activity, 1, 0);
        // Votes are keyed by the viewer's user id, and a down vote replaces the earlier +1 with
        // -1.
        assertEquals(1, server.comments.get(0).votes.get(server.users.get(1).id).intValue());
        commentMenu(activity, 1, 1);
        assertEquals(-1, server.comments.get(0).votes.get(server.users.get(1).id).intValue());

        // Item 5 opens an edit dialog whose whole view is the EditText.
        commentMenu(activity, 1, 5);
        ((EditText) shadowOf(dialog()).getView()).setText("Boo");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Boo", server.comments.get(0).text);
        assertEquals("Boo", comments(activity).getItem(1).text);

        // Item 6 asks for confirmation. After the positive button, both the server's comments and
        // the adapter are empty.
        commentMenu(activity, 1, 6);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(server.comments.isEmpty());
        assertEquals(0, comments(activity).getJokeCount());
    }

    @Test
    public void commentsPageSortReplyCopyAndQuickRate() {
        JokeServer.Joke joke = addJoke("ann", "knock knock", 0);
        for (int i = 1; i <= 12; i++)
            post("addcomment.php", "name", "bob", "deviceid", "b", "jokeid", "" + joke.id, "comment", "c" + i);
        // The vote from user 99 gives c1 the only rating, which is what moves it to the top after
        // the sort button. The default order puts the newest comment, c12, first.
        server.comments.get(0).votes.put(99, 1);
        ViewJokeActivity activity = byId(joke, false);
        ListView list = activity.findViewById(R.id.commentList);
        assertEquals("c12", comments(activity).getItem(1).text);
        // Selecting the footer pages in the rest, so all twelve are loaded before the list returns
        // to the top.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        assertEquals(12, comments(activity).getJokeCount());
        list.setSelection(0);
        idle();

        activity.findViewById(R.id.sortButton).performClick();
        idle();
        assertEquals("Sort by Rates", text(activity, R.id.sortButton));
        assertEquals("c1", comments(activity).getItem(1).text);

        commentMenu(activity, 1, 4);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("c1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        commentMenu(activity, 1, 3);
        // Reply pre-fills the comment dialog with the author's handle.
        assertEquals("@bob, ", ((EditText) shadowOf(dialog()).getView()).getText().toString());

        // A long press on a comment row rates it +1 and consumes the event. On the header row it
        // returns false.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
        idle();
        assertEquals("Comment rated +1", ShadowToast.getTextOfLatestToast());
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
    }

    @Test
    public void ownJokeIsEditedFeaturedSharedClosedAndDeleted() {
        JokeServer.Joke joke = addJoke("me", "my joke", 0);
        JokeServer.User me = server.users.get(0);
        me.deviceId = "dev";
        // Featuring is expected to leave 25 of the 100 coins set here, so it costs 75.
        me.coins = 100;
        ViewJokeActivity activity = byId(joke, true);

        shadowOf(activity).clickMenuItem(R.id.editMenuItem);
        ((EditText) shadowOf(dialog()).getView()).setText("my better joke");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("my better joke", joke.text);
        assertEquals("my better joke", text(activity, R.id.jokeText));

        shadowOf(activity).clickMenuItem(R.id.featureMenuItem);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(joke.featuredAt > 0);
        assertEquals(25, me.coins);

        shadowOf(activity).clickMenuItem(R.id.shareMenuItem);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser that wraps an intent whose text is the edited joke.
        assertEquals("my better joke", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Button toggle = activity.findViewById(R.id.commentsToggleButton);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        idle();
        assertTrue(joke.commentsDisabled);
        activity = byId(joke, true);
        // Reopened after the toggle, the button offers to enable comments, and the comment menu
        // item only shows a toast.
        assertEquals("Enable Comments", text(activity, R.id.commentsToggleButton));
        shadowOf(activity).clickMenuItem(R.id.sendCommentMenuItem);
        assertEquals("User has disabled comments", ShadowToast.getTextOfLatestToast());

        // For the owner, confirming the flag button's dialog deletes the joke, leaving the
        // server's list empty.
        activity.findViewById(R.id.flagButton).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(server.jokes.isEmpty());
    }
}
