/*
 * Shows one joke with its author's profile header and a paged list of its comments, and lets the
 * user rate, favorite, flag, delete, edit, feature, share, subscribe and comment. onCreate reads
 * the settings, builds the starting Joke from the intent or HomeActivity.currentJoke, and wires
 * the list and the buttons. It then starts LoadJoke, which chains into GetProfile, or starts
 * GetProfile directly; GetProfile's result sets the button states and rebinds the header through
 * bindJokeView. Comments load one page at a time through LoadComments, fired by the EndlessJokes
 * scroll listener, and each re-sort or refresh installs a new adapter so that stale pages are
 * dropped. The remaining AsyncTask classes each post one action with userName and deviceId and
 * show the server's reply text in a dialog or a toast, reading state fields that click handlers
 * flip just before starting them.
 */
package davis.jokes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds all of its state in instance fields shared between the UI thread and the inner AsyncTask
 * classes. Click handlers write a field such as favorited, subscribed or selectedCommentId first,
 * and the task started next reads it on its background thread.
 */
public class ViewJokeActivity extends Activity {

    /**
     * Set to this in onCreate. Tasks and dialogs build their dialogs with it and cast it back to
     * Activity to check isFinishing before showing anything.
     */
    private Context activityContext;

    /**
     * Comes from the "white" preference and defaults to true. It picks the theme, the page
     * background colour, and whether the header buttons get light gray text.
     */
    private boolean whiteTheme;

    /**
     * The header view most recently inflated by createHeaderView; GetProfile rebinds this view
     * once the profile has loaded.
     */
    private View headerView;

    private AdView adView;

    private ImageView avatarView;

    private Button usernameButton;

    private Button subscribeButton;

    private Button sortButton;

    /**
     * This and the other header text and button fields are looked up again on every bindJokeView
     * call, so they always point into the most recently bound header.
     */
    private TextView jokeText;

    private TextView statsText;

    private TextView profileBioText;

    private ListView commentList;

    /**
     * Created once in onCreate. Its "profile" extra is overwritten with the tapped user's id
     * before each start, so the same Intent serves both the author button and comment authors.
     */
    private Intent profileIntent;

    /**
     * Replaced wholesale by LoadJoke and sometimes by LoadComments. Every task reads its id,
     * length or userId on a background thread when it runs.
     */
    private Joke joke;

    /**
     * True when the intent carries "myprofile" equal to 1. It turns the flag button into a delete
     * button and makes the comments toggle visible.
     */
    private boolean isOwnProfile = false;

    private ImageButton upvoteButton;

    private ImageButton downvoteButton;

    private ImageButton favoriteButton;

    private ImageButton flagButton;

    private Button commentsToggleButton;

    /**
     * Bundle key that records whether the add-comment dialog was showing when the activity state
     * was saved.
     */
    private final String openCommentKey = "OPEN_ADD_COMMENT";

    /**
     * Stays null until GetProfile finishes; bindJokeView skips the avatar, bio and subscribe label
     * while it is null.
     */
    private Profile profile;

    private JokeExtra jokeExtra;

    /**
     * Holds 0 or 1. downState holds 0 or -1, and at most one of them is non-zero, so their sum is
     * the rating sent to Rate: -1, 0 or 1.
     */
    private int upState = 0;

    private int downState = 0;

    /**
     * Set to +1 or -1 by the comment menu or by a long press, immediately before CRate reads it.
     */
    private int rateValue = 0;

    /**
     * Id of the comment last tapped or long-pressed. CRate and CDelete send it, so it must be set
     * before either runs.
     */
    private int selectedCommentId = 0;

    /**
     * Flipped by the favorite button before Favorite runs; GetProfile seeds it from the server.
     */
    private boolean favorited = false;

    /**
     * Seeded from profile.subscribed in bindJokeView and flipped by the subscribe button before
     * Follow runs.
     */
    private boolean subscribed = false;

    /**
     * These flag fields are copied from the flag dialog's checkboxes on Submit; Flag adds one
     * request parameter for each one that is true.
     */
    private boolean flagDirtyDown = false;

    private boolean flagDirtyUp = false;

    private boolean flagRacist = false;

    private boolean flagRepost = false;

    private boolean flagNonJoke = false;

    /**
     * Starts true, so the send-comment menu item shows commentsMessage until bindJokeView sees
     * jokeExtra.commentsDisabled equal to 0 and clears it.
     */
    private boolean commentsDisabled = true;

    /**
     * When false, LoadComments adds sort=1 to its request. The "newest" preference, the sort
     * button and sortByRates can all set it.
     */
    private boolean sortByTime = true;

    /**
     * Toast text shown when sending a comment is refused; it becomes "User has disabled comments"
     * once jokeExtra reports that comments are disabled.
     */
    private String commentsMessage = "Loading comments...";

    /**
     * Draft comment text. The comment dialog's TextWatcher keeps it in sync, AddComment sends it,
     * and onSaveInstanceState keeps it across recreation.
     */
    private String pendingComment = "";

    /**
     * Only the add-comment dialog is stored here, so onSaveInstanceState can tell whether that
     * dialog, and no other, was open.
     */
    private AlertDialog commentDialog;

    /**
     * From the "quick" preference, default true; when set, a long press on a comment upvotes it
     * straight away.
     */
    private boolean quickRateEnabled = true;

    /**
     * buttonRed, buttonGreen and buttonBlue come from preferences. If all three are 0 the default
     * backgrounds are kept, so (0,0,0) means no custom colour while (0,0,1) is applied.
     */
    private int buttonRed = 0;

    private int buttonGreen = 0;

    private int buttonBlue = 0;

    /**
     * deviceId and userName are sent with every action request to identify the user.
     */
    private String deviceId = "";

    private String userName = "guest";

    /**
     * User ids stored as strings, which is why every check uses Integer.toString(userId). onCreate
     * replaces the default with the "blockedUsers" preference set.
     */
    private Set<String> blockedUsers = HomeActivity.defaultBlockedUsers;

    /**
     * Fetches the full joke when only its id and length are known. It then starts GetProfile,
     * because the profile request needs joke.userId, which only the fetched joke carries.
     */
    class LoadJoke extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            // The returned Joke replaces the field entirely; the blocked-user set is passed along
            // with the request.
            joke = accessor.getJoke(params, blockedUsers);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            new GetProfile().execute();
        }

    }

    /**
     * Loads the author's profile and the per-user joke state (votes, favorite, flag, comments
     * setting), then reflects both in the buttons and the header.
     */
    class GetProfile extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", "" + joke.userId));
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            // A blocked author never causes a network request. A profile named "blocked" and a
            // fixed JokeExtra are used instead, so later code never sees null values for them.
            if (blockedUsers.contains(Integer.toString(joke.userId))) {
                profile = new Profile(0, 0, 0, "blocked", "", false, "", 0, 0, "");
                jokeExtra = new JokeExtra(false, false, false, false, -1, 1);
            } else {
                // Both requests share the same parameter list, which carries the author id, the
                // viewer identity and the joke id and length.
                profile = accessor.getProfile(params, "getprofile.php");
                jokeExtra = accessor.getJokeExtra(params);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // statsText is only assigned once bindJokeView has run on a header. Until then there
            // are no header views to update, so the method returns early.
            if (statsText == null) {
                return;
            }
            statsText.setText(jokeExtra.describeCategory(joke.length));
            // The server state seeds the local toggles so that the next click toggles from the
            // right place. For example, jokeExtra.up true sets upState to 1, so tapping upvote
            // again sends 0.
            if (jokeExtra.up) {
                upvoteButton.setImageResource(R.drawable.ic_action_good_dark_on);
                upState = 1;
            }
            if (jokeExtra.favorite) {
                favoriteButton.setImageResource(R.drawable.ic_action_favorite_dark_on);
                favorited = true;
            }
            // The flag icon is only lit on other users' jokes, because on the user's own joke this
            // button shows the trash icon.
            if (!isOwnProfile && jokeExtra.flag) {
                flagButton.setImageResource(R.drawable.ic_action_flag_dark_on);
            }
            if (jokeExtra.down) {
                downvoteButton.setImageResource(R.drawable.ic_action_bad_dark_on);
                downState = -1;
            }
            // Rebinds the header now that profile and jokeExtra are set, filling in the avatar,
            // bio, subscribe label and comments state.
            bindJokeView(headerView, false);
        }

    }

    /**
     * Posts the reasons chosen in the flag dialog to flag.php. A "Reporting..." progress dialog
     * shows while the request runs, and the reply appears in an alert.
     */
    class Flag extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            // Each true flag adds one parameter; false flags are left out rather than sent as 0.
            if (flagDirtyDown) {
                params.add(new BasicNameValuePair("dirty", "-1"));
            }
            if (flagDirtyUp) {
                params.add(new BasicNameValuePair("dirty", "1"));
            }
            if (flagRacist) {
                params.add(new BasicNameValuePair("racist", "1"));
            }
            if (flagRepost) {
                params.add(new BasicNameValuePair("repost", "1"));
            }
            if (flagNonJoke) {
                params.add(new BasicNameValuePair("non", "1"));
            }
            responseText = accessor.postAction(params, "flag.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the progress dialog unless the user already cancelled it, then shows the
            // server's reply. Any exception here is swallowed, and finally always clears the
            // dialog reference.
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // The alert is skipped when the activity is finishing, so no dialog is attached to
                // a window that is going away.
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }

        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is indeterminate. Making it cancelable lets the user close it
            // early, which is why onPostExecute checks isShowing before dismissing.
            progressDialog = ProgressDialog.show(activityContext, "", "Reporting...", true);
            progressDialog.setCancelable(true);
        }

    }

    /**
     * Deletes the current joke through delete.php and shows the reply. The screen itself is left
     * unchanged afterwards.
     */
    class Delete extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            responseText = accessor.postAction(params, "delete.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activityContext, "", "Deleting...", true);
            progressDialog.setCancelable(true);
        }

    }

    /**
     * Deletes the comment in selectedCommentId through cdelete.php. The id is sent under the
     * "jokeid" key.
     */
    class CDelete extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + selectedCommentId));
            responseText = accessor.postAction(params, "cdelete.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // The list is refreshed only when the reply contains "deleted" in any letter case.
                // A reply such as "Comment Deleted" triggers the refresh; any other text leaves
                // the list as it was.
                if (responseText.toLowerCase().contains("deleted")) {
                    refreshComments();
                }
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activityContext, "", "Deleting...", true);
            progressDialog.setCancelable(true);
        }

    }

    /**
     * Posts pendingComment on the current joke through addcomment.php with a "Sending..." progress
     * dialog.
     */
    class AddComment extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            // pendingComment is read on the background thread when the task runs, so it holds
            // whatever the dialog's TextWatcher last stored.
            params.add(new BasicNameValuePair("comment", pendingComment));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            responseText = accessor.postAction(params, "addcomment.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // A reply containing "added" clears the draft and switches to rate order.
                // sortByRates rebuilds the adapter, so the list reloads from its first page.
                if (responseText.toLowerCase().contains("added")) {
                    pendingComment = "";
                    sortByRates();
                }
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activityContext, "", "Sending...", true);
            progressDialog.setCancelable(true);
        }

    }

    /**
     * One task serves both edits. isComment chooses cedit.php or edit.php, and jokeId holds either
     * a comment id or the joke id.
     */
    class Edit extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        boolean isComment;

        int jokeId;

        String commentText;

        String responseText;

        /**
         * The new text is captured at Submit time by showEditDialog, not read later from a field.
         */
        public Edit(boolean isComment, int jokeId, String commentText) {
            this.isComment = isComment;
            this.jokeId = jokeId;
            this.commentText = commentText;
        }

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("text", commentText));
            params.add(new BasicNameValuePair("id", "" + jokeId));
            responseText = accessor.postAction(params, isComment ? "cedit.php" : "edit.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // Reloads whatever was edited, whatever the reply says. A comment edit refreshes
                // the list; a joke edit runs LoadJoke, which chains into GetProfile and rebinds
                // the header with the new text.
                if (isComment) {
                    refreshComments();
                } else {
                    new LoadJoke().execute();
                }
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activityContext, "", "Sending...", true);
            progressDialog.setCancelable(true);
        }

    }

    /**
     * Fetches the next page of comments for the current joke and appends it to the list's adapter,
     * keeping the scroll position.
     */
    class LoadComments extends AsyncTask<Void, Void, Void> {

        /**
         * Number of comments already in the adapter when the task starts. It is the paging index
         * sent to the server and the baseline for deciding whether anything was added.
         */
        int countBefore;

        JokeAdapter adapter;

        ArrayList<Joke> loadedJokes;

        @Override
        protected Void doInBackground(Void... args) {
            // Falls back to HomeActivity.currentJoke, then to an all-zero Joke when there is still
            // none or the author is blocked. This overwrites the activity's joke field, so the
            // comment query uses id 0.
            if (joke == null) {
                joke = HomeActivity.currentJoke;
            }
            if ((joke == null) || blockedUsers.contains(Integer.toString(joke.userId))) {
                joke = new Joke(0, 0, 0, "", "", "", "", 0);
            }
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            // The index is the count already shown. For example, with 20 comments loaded the
            // request asks for the comments after those 20.
            params.add(new BasicNameValuePair("index", "" + countBefore));
            if (!sortByTime) {
                params.add(new BasicNameValuePair("sort", "1"));
            }
            this.loadedJokes = accessor.getJokes(params, "getcomments.php", blockedUsers);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before the background work starts. The adapter identity is
            // checked again in onPostExecute.
            adapter = (JokeAdapter) commentList.getAdapter();
            countBefore = adapter.getJokeCount();
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new sort or comment has given the list a fresh adapter; this page belongs to the
            // old one.
            if (commentList.getAdapter() != adapter) {
                return;
            }
            // A null list means the request failed. The loading row then reads "Error Connecting"
            // and the method returns before the loading text is reset.
            if (this.loadedJokes == null) {
                ((JokeAdapter) commentList.getAdapter()).setLoadingText("Error Connecting");
                ((JokeAdapter) commentList.getAdapter()).notifyDataSetChanged();
                return;
            } else {
                int index = commentList.getFirstVisiblePosition();
                View v = commentList.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                // With 20 comments loaded, an entry with index 25 is added and one with index 15
                // is skipped. Entries with index -1 or 0 are always added.
                for (Joke j : this.loadedJokes) {
                    // Skip entries whose index is already loaded
                    if ((((JokeAdapter) commentList.getAdapter()).getJokeCount() < j.index) || (j.index == -1)
                            || (j.index == 0)) {
                        ((JokeAdapter) commentList.getAdapter()).addJoke(j);
                        ((JokeAdapter) commentList.getAdapter()).notifyDataSetChanged();
                    }
                }

                commentList.setSelectionFromTop(index, top);
            }
            // If the count grew, more comments may exist, so the row reads "Loading..." and a
            // fresh EndlessJokes listener is installed for the next page. Otherwise the page added
            // nothing and the loading text is cleared.
            if (countBefore != ((JokeAdapter) commentList.getAdapter()).getJokeCount()) {
                ((JokeAdapter) commentList.getAdapter()).setLoadingText("Loading...");
                commentList.setOnScrollListener(new EndlessJokes());
            } else {
                ((JokeAdapter) commentList.getAdapter()).setLoadingText("");
            }
            ((JokeAdapter) commentList.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Features the current joke through feature.php once the confirm dialog is accepted. Unlike
     * the other progress dialogs here, this one is not made cancelable.
     */
    class Feature extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            responseText = accessor.postAction(params, "feature.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activityContext, "", "Featuring Joke...", true);
        }

    }

    /**
     * Sends the favorite toggle and shows the reply as a short toast built on the application
     * context.
     */
    class Favorite extends AsyncTask<Void, Void, Void> {

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            // favorited has already been flipped by the click, so "remove" is 0 right after
            // favoriting and 1 right after unfavoriting.
            params.add(new BasicNameValuePair("remove", "" + (favorited ? 0 : 1)));
            responseText = accessor.postAction(params, "favorite.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!((Activity) activityContext).isFinishing()) {
                Toast.makeText(getApplicationContext(), responseText, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Rates the comment in selectedCommentId by rateValue through crate.php and toasts the reply.
     */
    class CRate extends AsyncTask<Void, Void, Void> {

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + selectedCommentId));
            // rateValue is read when the task runs; the menu and the long-press handler set it
            // just before calling execute.
            params.add(new BasicNameValuePair("by", "" + rateValue));
            responseText = accessor.postAction(params, "crate.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!((Activity) activityContext).isFinishing()) {
                Toast.makeText(getApplicationContext(), responseText, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Subscribes to or unsubscribes from the joke's author through follow.php, using joke.userId
     * as the host id.
     */
    class Follow extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("hostid", "" + joke.userId));
            // subscribed was flipped before this task started, so "remove" is 0 after subscribing
            // and 1 after unsubscribing.
            params.add(new BasicNameValuePair("remove", "" + (subscribed ? 0 : 1)));
            responseText = accessor.postAction(params, "follow.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                alertDialog.setMessage(responseText);
                // Set buttons and listener
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activityContext, "", "Loading...", true);
            progressDialog.setCancelable(true);
        }

    }

    /**
     * Sends the owner's comments-enabled setting to disable.php and toasts the reply.
     */
    class Disable extends AsyncTask<Void, Void, Void> {

        String responseText;

        @Override
        protected Void doInBackground(Void... args) {
            MySQLAccessor accessor = new MySQLAccessor();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("jokeid", "" + joke.id));
            params.add(new BasicNameValuePair("length", "" + joke.length));
            // The value is read on the background thread when the task runs, after the toggle
            // button has flipped commentsDisabled.
            params.add(new BasicNameValuePair("disable", "" + (commentsDisabled ? 1 : 0)));
            responseText = accessor.postAction(params, "disable.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!((Activity) activityContext).isFinishing()) {
                Toast.makeText(getApplicationContext(), responseText, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void showCommentDialog(String text) {
        commentDialog = new AlertDialog.Builder(this).create();
        commentDialog.setMessage("Comment:");
        final EditText input = new EditText(this);
        input.setText(text);
        input.setMinLines(3);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit copies the full text into pendingComment; this is the only path by
                // which typed text reaches AddComment and the saved state.
                pendingComment = input.getText().toString();
            }

        });
        // Puts the cursor after the prefilled text so the user can keep typing, for example after
        // a reply prefix.
        input.setSelection(input.getText().length());
        commentDialog.setView(input);
        commentDialog.setButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AddComment().execute();
            }
        });
        commentDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Each dialog here is only shown while the activity is not finishing.
        if (!((Activity) activityContext).isFinishing()) {
            commentDialog.show();
        }
    }

    /**
     * Confirmation for deleting a comment. CDelete uses selectedCommentId as it stands when Delete
     * is tapped.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new CDelete().execute();
            }
        });
        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (!((Activity) activityContext).isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Confirmation for deleting the whole joke. resetIcon is true only when the dialog comes from
     * the flag button on the user's own joke, whose icon is then changed to the discard icon.
     */
    private void showDeleteDialog(final boolean resetIcon) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Delete().execute();
                if (resetIcon) {
                    flagButton.setImageResource(R.drawable.ic_action_discard);
                }
            }
        });
        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (!((Activity) activityContext).isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Edits a joke or a comment. Unlike the comment dialog, the text is read from the EditText at
     * Submit and no draft is kept; its TextWatcher does nothing.
     */
    private void showEditDialog(final boolean isComment, final int jokeId, String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(isComment ? "Comment:" : "Joke:");
        final EditText input = new EditText(this);
        input.setText(text);
        input.setMinLines(3);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        input.setSelection(input.getText().length());
        alertDialog.setView(input);
        alertDialog.setButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Edit(isComment, jokeId, input.getText().toString()).execute();
            }
        });
        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (!((Activity) activityContext).isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Confirms featuring the joke, describing in the message what featuring does, before Feature
     * runs.
     */
    private void showFeatureDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
        alertDialog
                .setMessage("Feature this joke for 75 coins?\n\nIf you feature this joke it will:\n"
                        + "1) Appear in Best This Week and Best Today of its category directly after the #10 joke "
                        + "for a minimum of 3 hours and a maximum of a week.\n"
                        + "2) Be added to the Featured section.\n"
                        + "3) Be displayed on your profile for a week or until you feature another joke.");
        alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Feature().execute();
            }
        });
        alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (!((Activity) activityContext).isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Builds the flag dialog from the flag layout's four checkboxes. On Submit the choices are
     * copied into the flag fields, the flag icon is lit if any flag is set, and Flag is started.
     */
    private void showFlagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Flag");
        builder.setMessage("Why is this in the wrong place?");
        View v = getLayoutInflater().inflate(R.layout.flag, null);
        builder.setView(v);
        final CheckBox dirtyDown = (CheckBox) v.findViewById(R.id.dirtyDown);
        final CheckBox dirtyUp = (CheckBox) v.findViewById(R.id.dirtyUp);
        final CheckBox racist = (CheckBox) v.findViewById(R.id.racist);
        final CheckBox invalid = (CheckBox) v.findViewById(R.id.nonJoke);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The checkbox values are copied on the UI thread before Flag starts, so the
                // background request sees the final choices.
                flagDirtyDown = dirtyDown.isChecked();
                flagDirtyUp = dirtyUp.isChecked();
                flagRacist = racist.isChecked();
                flagNonJoke = invalid.isChecked();
                int imageId = R.drawable.ic_action_flag_dark;
                if (flagDirtyDown || flagDirtyUp || flagRacist || flagRepost || flagNonJoke) {
                    imageId = R.drawable.ic_action_flag_dark_on;
                }
                flagButton.setImageResource(imageId);
                new Flag().execute();
            }

        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        AlertDialog alertDialog = builder.create();
        if (!((Activity) activityContext).isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Scroll listener that fetches another page of comments when EndlessScrollListener calls
     * onLoadMore.
     */
    class EndlessJokes extends EndlessScrollListener {

        EndlessJokes() {
            super(null);
        }

        @Override
        public void onLoadMore() {
            new LoadComments().execute();
        }

    }

    /**
     * Inflates a new header, remembers it in headerView so GetProfile can rebind it, and binds the
     * current joke into it.
     */
    private View createHeaderView() {
        LayoutInflater inflater = (LayoutInflater) activityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.view_joke_header, null);
        bindJokeView(headerView, true);
        return headerView;
    }

    /**
     * Replaces the adapter with an empty one and resets paging. Any LoadComments still running
     * then fails its adapter identity check and drops its page. The null guard covers calls made
     * before onCreate has found the list.
     */
    private void refreshComments() {
        if (commentList == null) {
            return;
        }
        // Same listener wiring as in onCreate: the adapter asks this activity to create and bind
        // the joke header.
        JokeAdapterWithHeader adapter = new JokeAdapterWithHeader(activityContext,
                false, new JokeAdapterWithHeader.CommentAdapterListener() {

                    @Override
                    public View createHeaderView() {
                        return ViewJokeActivity.this.createHeaderView();
                    }

                    @Override
                    public View bindHeaderView(View v) {
                        return ViewJokeActivity.this.bindJokeView(v, false);
                    }

                });
        commentList.setAdapter(adapter);
        commentList.setOnScrollListener(new EndlessJokes());
    }

    /**
     * Used after a comment is added. It sets the label and the flag to rate order and reloads the
     * list.
     */
    private void sortByRates() {
        sortButton.setText("Sort by Rates");
        sortByTime = false;
        refreshComments();
    }

    /**
     * Applies the custom button colour to the four action buttons, unless all three components are
     * 0.
     */
    private void applyRateColors() {
        if ((buttonRed != 0) || (buttonGreen != 0) || (buttonBlue != 0)) {
            upvoteButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
            downvoteButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
            favoriteButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
            flagButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
        }
    }

    /**
     * On the dark theme the header buttons get light gray text; on the white theme their default
     * colour is left alone.
     */
    private void applyTextColors() {
        if (!whiteTheme) {
            usernameButton.setTextColor(Color.LTGRAY);
            subscribeButton.setTextColor(Color.LTGRAY);
            sortButton.setTextColor(Color.LTGRAY);
            commentsToggleButton.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Applies the custom colour to the header buttons with the same all-zero rule as
     * applyRateColors.
     */
    private void applyButtonColors() {
        if ((buttonRed != 0) || (buttonGreen != 0) || (buttonBlue != 0)) {
            usernameButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
            subscribeButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
            sortButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
            commentsToggleButton.setBackgroundColor(Color.rgb(buttonRed, buttonGreen, buttonBlue));
        }
    }

    /**
     * Fills a header view from the joke, profile and jokeExtra fields and installs its click
     * listeners again. The adapter can call it on a recycled view and GetProfile calls it after
     * loading, so it must be safe to repeat.
     */
    private View bindJokeView(View v, boolean firstBinding) {
        profileBioText = (TextView) v.findViewById(R.id.profileBioText);
        jokeText = (TextView) v.findViewById(R.id.jokeText);
        statsText = (TextView) v.findViewById(R.id.statsText);
        avatarView = (ImageView) v.findViewById(R.id.avatar);
        usernameButton = (Button) v.findViewById(R.id.usernameButton);
        subscribeButton = (Button) v.findViewById(R.id.subscribeButton);
        commentsToggleButton = (Button) v.findViewById(R.id.commentsToggleButton);
        sortButton = (Button) v.findViewById(R.id.sortButton);
        // The label shows the current order, so a header rebound after a sort change still matches
        // sortByTime.
        sortButton.setText(sortByTime ? "Sort by Time" : "Sort by Rates");

        jokeText.setText(joke.text);
        // Names longer than 20 characters are cut to 17 plus "...". A 25-character name shows as
        // 20 characters, while a 20-character name is shown in full.
        if (joke.userName.length() > 20) {
            usernameButton.setText(joke.userName.substring(0, 17) + "...");
        } else {
            usernameButton.setText(joke.userName);
        }
        if (profile != null) {
            // When hasAvatar is 1, Picasso loads the avatar URL with the default image as
            // placeholder, and tapping the avatar opens the full image through Utils.showImage.
            if (profile.hasAvatar == 1) {
                Picasso.get().load(profile.avatarUrl)
                        .placeholder(R.drawable.default_avatar).into(avatarView);
                avatarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.showImage(activityContext, profile.avatarUrl);
                    }

                });
            } else {
                avatarView.setVisibility(View.GONE);
            }
            String profileBio = profile.description;
            // Bios longer than 175 characters are cut to 150 plus "...". A 180-character bio shows
            // 153 characters, while a 175-character bio is shown in full.
            if (profileBio.length() > 175) {
                profileBio = profileBio.substring(0, 150) + "...";
            }
            profileBioText.setText(profileBio);
            // Seeds subscribed from the profile, so the subscribe button's first tap sends the
            // correct direction.
            if (profile.subscribed) {
                subscribeButton.setText("Unsubscribe");
                subscribed = true;
            } else {
                subscribeButton.setText("Subscribe");
            }
        }
        if (jokeExtra != null) {
            // Only a value of 0 enables commenting. Any other value keeps commentsDisabled as it
            // is and sets the refusal message and the toggle label.
            if (jokeExtra.commentsDisabled == 0) {
                commentsDisabled = false;
            } else {
                commentsMessage = "User has disabled comments";
                commentsToggleButton.setText("Enable Comments");
            }
        }

        // A blocked author's profile is never opened, even though the extra is still written into
        // the intent.
        usernameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                profileIntent.putExtra("profile", joke.userId);
                if (!blockedUsers.contains(Integer.toString(joke.userId))) {
                    startActivity(profileIntent);
                }
            }

        });
        // The label and state flip before the request, and Follow reads the new state. The
        // profile keeps it too, so a later binding of the header shows it.
        subscribeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subscribed) {
                    subscribeButton.setText("Subscribe");
                    subscribed = false;
                } else {
                    subscribeButton.setText("Unsubscribe");
                    subscribed = true;
                }
                if (profile != null) {
                    profile.subscribed = subscribed;
                }
                new Follow().execute();
            }

        });
        // Visible only to the joke's owner. The new state is mirrored into jokeExtra so a later
        // rebind keeps the right label, then Disable sends it.
        commentsToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!commentsDisabled) {
                    commentsToggleButton.setText("Enable Comments");
                    commentsDisabled = true;
                } else {
                    commentsToggleButton.setText("Disable Comments");
                    commentsDisabled = false;
                }
                if (jokeExtra != null) {
                    jokeExtra.commentsDisabled = commentsDisabled ? 1 : 0;
                }
                new Disable().execute();
            }

        });
        // Flips between time and rate order and rebuilds the adapter, so the list reloads from its
        // first page in the new order.
        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sortByTime) {
                    sortButton.setText("Sort by Rates");
                    sortByTime = false;
                } else {
                    sortButton.setText("Sort by Time");
                    sortByTime = true;
                }
                refreshComments();
            }

        });
        // Nothing here hides the toggle; it is only ever made visible, and only for the user's own
        // joke.
        if (isOwnProfile) {
            commentsToggleButton.setVisibility(View.VISIBLE);
        }
        // Colours are applied again on each bind because a newly inflated header starts with
        // layout defaults.
        applyButtonColors();
        applyTextColors();
        return v;
    }

    /**
     * Builds the screen and starts loading data. The joke must be chosen before the adapter can
     * create its header, and the data tasks start only after every button exists, because
     * GetProfile's result writes to those buttons.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate and setContentView so that setTheme takes
        // effect on the views that get inflated.
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);
        quickRateEnabled = sharedPreferences.getBoolean("quick", true);
        buttonRed = sharedPreferences.getInt("buttonr", 0);
        buttonGreen = sharedPreferences.getInt("buttong", 0);
        buttonBlue = sharedPreferences.getInt("buttonb", 0);
        deviceId = sharedPreferences.getString("deviceid", "");
        userName = sharedPreferences.getString("name", "guest");
        blockedUsers = sharedPreferences.getStringSet("blockedUsers", HomeActivity.defaultBlockedUsers);
        whiteTheme = sharedPreferences.getBoolean("white", true);
        if (whiteTheme) {
            setTheme(R.style.ThemeWhite);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_joke);
        activityContext = this;
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        Intent intent = getIntent();
        // A joke_id of 0 means the caller stored the joke in HomeActivity.currentJoke, falling
        // back to an all-zero Joke. Otherwise a loading Joke is built from the intent's id and
        // length.
        int jokeId = intent.getIntExtra("joke_id", 0);
        if (jokeId == 0) {
            joke = HomeActivity.currentJoke;
            if (joke == null) {
                joke = new Joke(0, 0, 0, "", "", "", "", 0);
            }
        } else {
            joke = new Joke(0, 0, jokeId, "Loading...", "Loading...", "", "",
                    intent.getIntExtra("joke_length", 0));
        }

        commentList = (ListView) findViewById(R.id.commentList);
        if (whiteTheme) {
            findViewById(R.id.jokePage).setBackgroundColor(Color.WHITE);
        } else {
            findViewById(R.id.jokePage).setBackgroundColor(Color.BLACK);
        }
        // The adapter creates and binds the joke header by calling back into this activity, so the
        // header scrolls with the comments.
        JokeAdapterWithHeader adapter = new JokeAdapterWithHeader(this, false,
                new JokeAdapterWithHeader.CommentAdapterListener() {

            @Override
            public View createHeaderView() {
                return ViewJokeActivity.this.createHeaderView();
            }

            @Override
            public View bindHeaderView(View v) {
                return ViewJokeActivity.this.bindJokeView(v, false);
            }

        });
        commentList.setAdapter(adapter);
        // Tapping a comment opens a menu for that comment. Comments by blocked users ignore the
        // tap.
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Joke clicked = ((JokeAdapter) commentList.getAdapter()).getItem(position);
                if (blockedUsers.contains(Integer.toString(clicked.userId))) {
                    return;
                }
                // Stored before the menu opens because CRate and CDelete read this field rather
                // than the clicked Joke.
                selectedCommentId = clicked.id;
                String[] popupMenuItems = new String[] {
                        "+1", "-1", clicked.userName,
                        "Reply to " + clicked.userName, "Copy", "Edit",
                        "Delete"
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setItems(popupMenuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The menu positions map as follows: 0 is +1, 1 is -1, 2 opens the
                        // author's profile, 3 replies with "@name, " prefilled, 4 copies the text,
                        // 5 edits and 6 asks to delete. Reordering popupMenuItems requires
                        // changing these indices too.
                        if (item == 0) {
                            rateValue = 1;
                            new CRate().execute();
                        } else if (item == 1) {
                            rateValue = -1;
                            new CRate().execute();
                        } else if (item == 2) {
                            profileIntent.putExtra("profile", clicked.userId);
                            if (!blockedUsers.contains(Integer.toString(clicked.userId))) {
                                startActivity(profileIntent);
                            }
                        } else if (item == 3) {
                            showCommentDialog("@" + clicked.userName + ", ");
                        } else if (item == 4) {
                            // Copies the comment text to the clipboard. NoClassDefFoundError is
                            // caught for devices where the clipboard classes cannot be loaded, and
                            // an error toast is shown instead.
                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Comment", clicked.text);
                                clipboard.setPrimaryClip(clip);
                                if (!((Activity) activityContext).isFinishing()) {
                                    Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                                }
                            } catch (NoClassDefFoundError e) {
                                if (!((Activity) activityContext).isFinishing()) {
                                    Toast.makeText(getApplicationContext(), "Error: not supported on this device", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (item == 5) {
                            showEditDialog(true, clicked.id, clicked.text);
                        } else if (item == 6) {
                            showDeleteConfirmDialog();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                if (!((Activity) activityContext).isFinishing()) {
                    alertDialog.show();
                }
            }
        });
        // The long-press listener is only installed when quick rating is enabled in settings.
        if (quickRateEnabled) {
            commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Joke j = ((JokeAdapter) commentList.getAdapter()).getItem(position);
                    selectedCommentId = j.id;
                    // Returns false for comments with id 0 or by blocked users, so the long press
                    // is not consumed. Otherwise it sends a +1 and consumes the press.
                    if (selectedCommentId == 0 || blockedUsers.contains(Integer.toString(j.userId))) {
                        return false;
                    } else {
                        rateValue = 1;
                        new CRate().execute();
                        return true;
                    }
                }

            });
        }
        // The first page of comments loads when this listener calls onLoadMore.
        commentList.setOnScrollListener(new EndlessJokes());

        upvoteButton = (ImageButton) findViewById(R.id.upvoteButton);
        downvoteButton = (ImageButton) findViewById(R.id.downvoteButton);
        favoriteButton = (ImageButton) findViewById(R.id.favoriteButton);
        flagButton = (ImageButton) findViewById(R.id.flagButton);

        // The "newest" preference set to true starts the list in rate order by clearing
        // sortByTime.
        boolean commentsSortedByRates = sharedPreferences.getBoolean("newest", false);
        if (commentsSortedByRates) {
            sortByTime = false;
        }
        applyRateColors();

        profileIntent = new Intent().setClass(this, ViewProfileActivity.class);
        // From upState 0, a tap lights upvote, clears downvote and sends 1; a second tap sends 0.
        // After a downvote (-1) an upvote tap resets downState, so it sends 1 rather than 0.
        upvoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (upState == 0) {
                    upvoteButton.setImageResource(R.drawable.ic_action_good_dark_on);
                    downvoteButton.setImageResource(R.drawable.ic_action_bad_dark);
                    upState = 1;
                    downState = 0;
                } else {
                    upvoteButton.setImageResource(R.drawable.ic_action_good_dark);
                    upState = 0;
                }
                new Rate(activityContext, joke, userName, deviceId, downState + upState).execute();
            }

        });
        // The icon and the flag flip before Favorite runs; Favorite turns the new state into its
        // "remove" parameter.
        favoriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!favorited) {
                    favoriteButton.setImageResource(R.drawable.ic_action_favorite_dark_on);
                    favorited = true;
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_action_favorite_dark);
                    favorited = false;
                }
                new Favorite().execute();
            }

        });
        // The owner sees a trash icon in place of the flag icon, and the same button then opens
        // the delete dialog.
        if (intent.getIntExtra("myprofile", 0) == 1) {
            isOwnProfile = true;
            flagButton.setImageResource(R.drawable.ic_action_trash_bin_dark);
        }
        flagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOwnProfile) {
                    showDeleteDialog(true);
                } else {
                    showFlagDialog();
                }
            }

        });
        // Mirror of the upvote handler: from 0 a tap sends -1 and clears any upvote, and a second
        // tap sends 0.
        downvoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (downState == 0) {
                    downvoteButton.setImageResource(R.drawable.ic_action_bad_dark_on);
                    upvoteButton.setImageResource(R.drawable.ic_action_good_dark);
                    downState = -1;
                    upState = 0;
                } else {
                    downvoteButton.setImageResource(R.drawable.ic_action_bad_dark);
                    downState = 0;
                }
                new Rate(activityContext, joke, userName, deviceId, downState + upState).execute();
            }

        });

        // The banner view is always created, so onDestroy can call destroy on it even when ads are
        // turned off.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        // Both the preference file and the key are named "Ads:off". When the value is true, the
        // banner is neither added to the layout nor loaded.
        SharedPreferences preferences = getSharedPreferences("Ads:off", MODE_PRIVATE);
        boolean adOff = preferences.getBoolean("Ads:off", false);
        if (!adOff) {
            LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
            adContainer.addView(adView);
            // Any exception while building or loading the ad request is swallowed, so the rest of
            // onCreate still runs.
            try {
                Bundle extras = new Bundle();
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest request = builder
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                adView.loadAd(request);
            } catch (Exception e) {
            }
        }
        // Only the joke id is known: load the full joke before the profile
        if (joke.userId == 0 && joke.id != 0) {
            new LoadJoke().execute();
        } else {
            new GetProfile().execute();
        }

        // After recreation the saved draft is restored, and the add-comment dialog is reopened
        // with it if it was showing.
        if (savedInstanceState != null) {
            pendingComment = savedInstanceState.getString(Intent.EXTRA_TEXT);
            boolean addCommentDialogOpen = savedInstanceState.getBoolean(openCommentKey);
            if (addCommentDialogOpen) {
                showCommentDialog(pendingComment);
            }
        }
    }

    /**
     * Saves the draft under Intent.EXTRA_TEXT and whether the add-comment dialog was showing, for
     * onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(Intent.EXTRA_TEXT, pendingComment);
        savedInstanceState.putBoolean(openCommentKey,
                (commentDialog != null) && commentDialog.isShowing());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_joke, menu);
        return joke.id != 0;
    }

    /**
     * Releases the banner view created in onCreate before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Handles the menu actions. Each handled item returns true, and unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sendCommentMenuItem:
                // Commenting is refused while commentsDisabled is set, which includes the time
                // before GetProfile has loaded the comments setting. In that case the toast shows
                // commentsMessage.
                if (!commentsDisabled) {
                    showCommentDialog(pendingComment);
                } else if (!((Activity) activityContext).isFinishing()) {
                    Toast.makeText(getApplicationContext(), commentsMessage, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.editMenuItem:
                showEditDialog(false, joke.id, joke.text);
                return true;
            case R.id.deleteMenuItem:
                showDeleteDialog(false);
                return true;
            case R.id.featureMenuItem:
                showFeatureDialog();
                return true;
            case R.id.shareMenuItem:
                // Shares the joke text as plain text through the system chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSubject = "JOKESTER";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, joke.text);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity and clears the
                // activities stacked above it.
                Intent homeIntent = new Intent(this, HomeActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
