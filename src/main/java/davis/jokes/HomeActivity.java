/*
 * Builds the start screen in code: a list of every entry above an optional ad banner. A tap on a
 * row opens a joke list, search or coins, or starts linking a Google account. The first
 * lists.length rows open ViewJokesActivity with that row's pair of extras, and the last three rows
 * are picked by their offset past lists.length. Linking is a round trip: onSignInIntent starts
 * sign-in under SIGN_IN_REQUEST, onActivityResult passes only that request's result to
 * handleSignInResult, and onAccountResult links the account with the saved name and device id.
 */
package davis.jokes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.Set;

/**
 * The start screen: a list that opens every joke list, search and coins, and links a Google
 * account.
 */
public class HomeActivity extends Activity implements GoogleAccountCreation.GoogleAccountCreationListener {

    /**
     * The joke last tapped in a list, which ViewJokeActivity shows.
     */
    public static Joke currentJoke;
    /**
     * An empty, immutable set used as the fallback when the "blockedUsers" preference is missing,
     * so by default nobody is blocked.
     */
    public static final Set<String> defaultBlockedUsers = Collections.emptySet();

    /**
     * Labels in display order. The first 18 line up with the rows of lists, and the last three
     * must stay last because onItemClick picks them by position.
     */
    private static final String[] entries = {"Short Clean Jokes", "Long Clean Jokes", "Short Dirty Jokes",
            "Long Dirty Jokes", "Short Reposts", "Long Reposts", "Non-Jokes", "Subscriptions", "Top Jokesters",
            "Coming Soon", "Suggestions", "Favorites", "Short Random Duel", "Long Random Duel", "Featured",
            "Custom", "Help", "Comment Activity", "Search", "Coins", "Link Google account"};
    /**
     * The "current" and "length" extras of each list entry, in the order of entries.
     */
    private static final int[][] lists = {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {3, 0}, {3, 1}, {4, 0}, {5, 0}, {6, 0},
            {7, 0}, {8, 0}, {9, 0}, {10, 0}, {10, 1}, {11, 0}, {13, 0}, {14, 0}, {15, 0}};
    private static final int SIGN_IN_REQUEST = 1;

    private GoogleAccountCreation accountCreation;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views built afterwards use it.
        // A missing "white" setting counts as the light theme.
        if (getSharedPreferences("Settings", 0).getBoolean("white", true))
            setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Worked case: position 4 ("Short Reposts") sends current 3 and length 0. Position
                // 18 equals lists.length and opens search, 19 opens coins, and 20 asks for
                // sign-in.
                if (position < lists.length)
                    startActivity(new Intent(HomeActivity.this, ViewJokesActivity.class)
                            .putExtra("current", lists[position][0]).putExtra("length", lists[position][1]));
                else if (position == lists.length)
                    startActivity(new Intent(HomeActivity.this, SearchActivity.class));
                else if (position == lists.length + 1)
                    startActivity(new Intent(HomeActivity.this, CoinsActivity.class));
                else
                    accountCreation.ensureSignedIn();
            }
        });
        // A height of 0 with weight 1 lets the list take all the space the banner, added after it,
        // leaves free.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        accountCreation = new GoogleAccountCreation(this, this);

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        // The banner is always created, so onDestroy can destroy it, but it is added and loaded
        // only while "Ads:off" is false.
        if (!getSharedPreferences("Ads:off", 0).getBoolean("Ads:off", false)) {
            layout.addView(adView);
            adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, new Bundle()).build());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

    public void onSignInIntent(Intent signInIntent) {
        startActivityForResult(signInIntent, SIGN_IN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN_REQUEST)
            accountCreation.handleSignInResult(this, data);
    }

    /**
     * Links the signed-in Google account to this user: its id becomes the device id.
     */
    public void onAccountResult(String id, String email) {
        // A null id means sign-in produced no account, so the user is told and nothing is linked.
        if (id == null) {
            Toast.makeText(this, "Google sign-in failed", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences settings = getSharedPreferences("Settings", 0);
        accountCreation.linkAccount(this, settings.getString("name", "guest"), settings.getString("deviceid", ""), id, email);
    }
}
