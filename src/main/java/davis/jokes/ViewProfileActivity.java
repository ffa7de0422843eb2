/*
 * Shows one user's profile and a paged list of that user's jokes. onCreate reads the settings and,
 * unless the user is blocked, starts GetProfile and installs an EndlessJokes listener. Each
 * onLoadMore runs LoadJokes, which appends the rows it does not already hold and installs a fresh
 * EndlessJokes only when rows were added. A blocked user gets a placeholder "blocked" profile with
 * no network calls and an empty loading text. The profile field starts null and is set either by
 * that placeholder or by a successful GetProfile, so taps before then open jokes without
 * "myprofile".
 */
package davis.jokes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
 * Shows the user of the "profile" extra, a user id: name, avatar and bio, then the user's jokes,
 * paged like the other lists. A joke opens by id, with "myprofile" set on one's own profile.
 */
public class ViewProfileActivity extends Activity {

    private int userId;
    private Profile profile;
    private ListView jokeList;
    private Context context;
    private AdView adView;
    private String deviceId = "";
    private String userName = "guest";
    /**
     * The empty default is replaced in onCreate by the stored "blockedUsers" set. LoadJokes passes
     * this set so that rows by blocked users come back masked.
     */
    private Set<String> blockedUsers = HomeActivity.defaultBlockedUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All settings are read before super.onCreate, because the theme must be chosen before the
        // views are created.
        SharedPreferences prefs = getSharedPreferences("Settings", 0);
        boolean whiteTheme = prefs.getBoolean("white", true);
        deviceId = prefs.getString("deviceid", "");
        userName = prefs.getString("name", "guest");
        blockedUsers = prefs.getStringSet("blockedUsers", HomeActivity.defaultBlockedUsers);
        if (whiteTheme)
            setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_profile);
        context = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        setTitle("Jokester - Profile");

        // A missing "profile" extra gives id 0.
        userId = getIntent().getIntExtra("profile", 0);
        jokeList = (ListView) findViewById(R.id.profileJokes);
        jokeList.setBackgroundColor(whiteTheme ? Color.WHITE : Color.BLACK);
        jokeList.setAdapter(new JokeAdapter(this, prefs.getBoolean("click", false)));
        jokeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JokeAdapter adapter = (JokeAdapter) jokeList.getAdapter();
                // A tap at the position equal to getTotalSize() is ignored, and no joke is looked
                // up for it.
                if (position == adapter.getTotalSize())
                    return;
                Joke joke = adapter.getItem(position);
                Intent intent = new Intent(context, ViewJokeActivity.class)
                        .putExtra("joke_id", joke.id).putExtra("joke_length", joke.length);
                // profile is null until the load finishes, or stays null if it fails. In that case
                // no "myprofile" flag is sent.
                if (profile != null && profile.own == 1)
                    intent.putExtra("myprofile", 1);
                startActivity(intent);
            }
        });

        // Blocked ids are stored as decimal strings, so the int id is converted before the check.
        // No EndlessJokes is installed on this branch, so LoadJokes never runs.
        if (blockedUsers.contains(Integer.toString(userId))) {
            profile = new Profile(0, 0, 0, "blocked", "", false, "", 0, 0, "");
            showProfile();
            ((JokeAdapter) jokeList.getAdapter()).setLoadingText("");
        } else {
            new GetProfile().execute();
            jokeList.setOnScrollListener(new EndlessJokes());
        }

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        if (!getSharedPreferences("Ads:off", 0).getBoolean("Ads:off", false)) {
            ((LinearLayout) findViewById(R.id.adContainer)).addView(adView);
            adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, new Bundle()).build());
        }
    }

    private void showProfile() {
        ((TextView) findViewById(R.id.profileName)).setText(profile.name);
        ((TextView) findViewById(R.id.profileBioText)).setText(profile.description);
        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        // Without an avatar, neither the image nor the click handler is set, so the avatar view
        // keeps whatever the layout gives it.
        if (profile.hasAvatar == 1) {
            Picasso.get().load(profile.avatarUrl).placeholder(R.drawable.default_avatar).into(avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utils.showImage(context, profile.avatarUrl);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP returns to an existing HomeActivity in the task and closes the activities
            // above it.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class GetProfile extends AsyncTask<Void, Void, Profile> {
        @Override
        protected Profile doInBackground(Void... args) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            // Along with the profile id, the asking user's name and device id are sent so the
            // server can fill in own and subscribed for this viewer.
            params.add(new BasicNameValuePair("id", "" + userId));
            params.add(new BasicNameValuePair("name", userName));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            return new MySQLAccessor().getProfile(params, "getprofile.php");
        }

        @Override
        protected void onPostExecute(Profile result) {
            // On failure, the name field shows the error and profile keeps its previous value.
            if (result == null) {
                ((TextView) findViewById(R.id.profileName)).setText("Error Connecting");
                return;
            }
            profile = result;
            showProfile();
        }
    }

    /**
     * Fetches the next page of the user's jokes and appends the ones the list doesn't hold yet.
     */
    class LoadJokes extends AsyncTask<Void, Void, ArrayList<Joke>> {
        /**
         * These field initialisers run when the task is constructed on the main thread.
         * previousCount is therefore the row count before the request, which is then sent as the
         * index to continue from.
         */
        JokeAdapter adapter = (JokeAdapter) jokeList.getAdapter();
        int previousCount = adapter.getJokeCount();

        @Override
        protected ArrayList<Joke> doInBackground(Void... args) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", "" + userId));
            params.add(new BasicNameValuePair("index", "" + previousCount));
            return new MySQLAccessor().getJokes(params, "getuserjokes.php", blockedUsers);
        }

        @Override
        protected void onPostExecute(ArrayList<Joke> jokes) {
            if (jokes == null) {
                adapter.setLoadingText("Error Connecting");
            } else {
                // Each added row raises the count by one, so only rows whose 1-based index is past
                // the count are added. For example, with 10 rows held, a reply of indexes 9 to 15
                // drops 9 and 10 and adds 11 to 15, leaving 15.
                for (Joke j : jokes)
                    if (adapter.getJokeCount() < j.index)
                        adapter.addJoke(j);
                // A new listener is installed only when the page added rows. An empty page clears
                // the loading text. A failed load keeps the old listener and shows "Error
                // Connecting".
                if (adapter.getJokeCount() != previousCount) {
                    adapter.setLoadingText("Loading...");
                    jokeList.setOnScrollListener(new EndlessJokes());
                } else {
                    adapter.setLoadingText("");
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    class EndlessJokes extends EndlessScrollListener {
        @Override
        public void onLoadMore() {
            new LoadJokes().execute();
        }
    }
}
