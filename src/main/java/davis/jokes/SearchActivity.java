/*
 * Searches a server for jokes or users and shows the results in two lists, one per category, held
 * in a ViewFlipper. onCreate reads the "Settings" preferences once; they decide the theme, the
 * button color, the click, long-press and swipe behaviour, and the blocked-user set. Arrow
 * buttons, swipes and a picker dialog all change the shared categoryIndex and attach an
 * EndlessJokes listener to the list being shown. That listener runs a loadJokes task, which
 * captures the category and query, posts them with the list's item count as an offset, and merges
 * the results back on the UI thread.
 */
package davis.jokes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchActivity extends Activity {
	/**
	 * The order must match listViewIDs and the flipper's children: index 0 is jokes and index 1 is
	 * users, and the click handlers test categoryIndex == 1 for users.
	 */
	private String[] categories = { "Jokes", "Users" };
	/**
	 * Read by every handler; each loadJokes copies it when constructed, so a later category switch
	 * does not redirect a running task.
	 */
	private int categoryIndex = 0;

	private ImageButton prevButton, nextButton;
	private Button categoryButton;
	private EditText searchInput;
	private ViewFlipper viewFlipper;
	private ListView[] listViews;
	private Context context;

	private boolean whiteTheme = true;
	private boolean clickEnabled = false;
	private boolean quickRateEnabled = true;
	private boolean swipeEnabled = true;
	private String deviceId = "";
	private String userName = "guest";
	/**
	 * Holds user ids as decimal strings, compared against Integer.toString(userId); onCreate
	 * replaces it from preferences.
	 */
	private Set<String> blockedUsers = HomeActivity.defaultBlockedUsers;
	private Intent viewJokeIntent, viewProfileIntent;

	private AdView adView;

	private void showNextCategory() {
		// Wraps around: with two categories, index 1 becomes (1 + 1) % 2 = 0.
		categoryIndex = (categoryIndex + 1) % categories.length;
		categoryButton.setText(categories[categoryIndex]);
		viewFlipper.setOutAnimation(getOutLeftAnimation());
		viewFlipper.setInAnimation(getInRightAnimation());
		viewFlipper.setDisplayedChild(categoryIndex);
		// A fresh EndlessJokes is attached so that paging on the newly shown list starts a
		// loadJokes for the current category.
		listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
	}

	private void showPreviousCategory() {
		// Adding categories.length keeps the operand non-negative: from 0, (0 - 1 + 2) % 2 = 1.
		categoryIndex = (categoryIndex - 1 + categories.length) % categories.length;
		categoryButton.setText(categories[categoryIndex]);
		viewFlipper.setOutAnimation(getOutRightAnimation());
		viewFlipper.setInAnimation(getInLeftAnimation());
		viewFlipper.setDisplayedChild(categoryIndex);
		listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
	}

	private void setButtonColor(int r, int g, int b){
		prevButton.setBackgroundColor(Color.rgb(r, g, b));
		categoryButton.setBackgroundColor(Color.rgb(r, g, b));
		nextButton.setBackgroundColor(Color.rgb(r, g, b));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be chosen here because setTheme must run before setContentView inflates
		// the layout.
		SharedPreferences sp = getSharedPreferences("Settings", 0);
		whiteTheme = sp.getBoolean("white", true);
		clickEnabled = sp.getBoolean("click", false);
		quickRateEnabled = sp.getBoolean("quick", true);
		swipeEnabled = sp.getBoolean("swipe", true);
		deviceId = sp.getString("deviceid", "");
		userName = sp.getString("name", "guest");
		blockedUsers = sp.getStringSet("blockedUsers", HomeActivity.defaultBlockedUsers);
		if (whiteTheme)
			setTheme(R.style.LightTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		context = this;

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		setTitle("Jokester - Search");

		prevButton = (ImageButton) findViewById(R.id.ibSearchPrevious);
		categoryButton = (Button) findViewById(R.id.btnSearchCategory);
		nextButton = (ImageButton) findViewById(R.id.ibSearchNext);
		viewFlipper = (ViewFlipper) findViewById(R.id.vfSearchCategories);
		searchInput = (EditText) findViewById(R.id.etSearchInput);
		
		int r = sp.getInt("buttonr", 0);
		int g = sp.getInt("buttong", 0);
		int b = sp.getInt("buttonb", 0);
		// All three channels at zero count as no custom color, so the buttons keep the layout's
		// default.
		if(r != 0 || g != 0 || b != 0) setButtonColor(r, g, b);
		
		if (!whiteTheme)
			categoryButton.setTextColor(Color.LTGRAY);

		int[] listViewIDs = { R.id.lvJokesSearch, R.id.lvUsersSearch };

		listViews = new ListView[listViewIDs.length];
		for (int i = 0; i < listViewIDs.length; i++) {
			// Declared final so the anonymous listeners below can capture this particular list.
			final ListView listView = (ListView) this.findViewById(listViewIDs[i]);
			listViews[i] = listView;
			listView.setBackgroundColor(whiteTheme ? Color.WHITE : Color.BLACK);
			final JokeAdapter jokeAdapter = new JokeAdapter(context, clickEnabled);
			jokeAdapter.setLoadingText("Hit enter to search...");
			listView.setAdapter(jokeAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
					// The adapter's last position is the footer row that shows the loading text,
					// not a result, so it is ignored.
					if (position == listView.getAdapter().getCount() - 1) return;
					if (categoryIndex == 1) {
						Joke profile = (Joke) listView.getAdapter().getItem(position);
						// The extra is put on the shared intent first, but the profile opens only
						// when its user id is not blocked.
						viewProfileIntent.putExtra("profile", profile.userId);
						if (!blockedUsers.contains(Integer.toString(profile.userId))) startActivity(viewProfileIntent);
					} else {
						// The chosen joke reaches ViewJokeActivity through the static
						// HomeActivity.currentJoke, not through an intent extra.
						HomeActivity.currentJoke = (Joke) listView.getAdapter().getItem(position);
						if (!blockedUsers.contains(Integer.toString(HomeActivity.currentJoke.userId))) startActivity(viewJokeIntent);
					}
				}
			});
			if (quickRateEnabled) {
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
						// Returning false leaves user rows and the footer unconsumed; only joke
						// rows get a quick rate.
						if (categoryIndex == 1 || index == listView.getAdapter().getCount() - 1) return false;
						Joke joke = (Joke) listView.getAdapter().getItem(index);
						// Sends a rating of 1 in the background, but only while the list still
						// reports being pressed.
						if (parent.isPressed()) new Rate(context, joke, userName, deviceId, 1).execute();
						return true;
					}
				});
			}
			if (swipeEnabled) {
				// A horizontal swipe on any list moves between categories just as the arrow
				// buttons do.
				listView.setOnTouchListener(new OnSwipeTouchListener() {
					@Override
					public void onSwipeLeft() {
						showNextCategory();
					}

					@Override
					public void onSwipeRight() {
						showPreviousCategory();
					}
				});
			}
		}

		// Shows the starting category; without a scroll listener the list could never load its
		// first page.
		categoryButton.setText(categories[categoryIndex]);
		viewFlipper.setDisplayedChild(categoryIndex);
		listViews[categoryIndex].setOnScrollListener(new EndlessJokes());

		viewJokeIntent = new Intent().setClass(this, ViewJokeActivity.class);
		viewProfileIntent = new Intent().setClass(this, ViewProfileActivity.class);

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A non-empty query gives every list a new, empty adapter and listener.
					// Running tasks then see a different adapter and drop their results.
					if (searchInput.getText().toString().length() > 0) {
						for (ListView list : listViews) {
							list.setAdapter(new JokeAdapter(context, clickEnabled));
							list.setOnScrollListener(new EndlessJokes());
						}
					} else {
						// An empty query only resets the prompt on the existing adapters and
						// starts no request.
						for (ListView list : listViews)
							((JokeAdapter) list.getAdapter()).setLoadingText("Hit enter to search...");
					}
					return true;
				}
				return false;
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showNextCategory();
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showPreviousCategory();
			}
		});

		categoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Shadows the field as a CharSequence[], the type that setItems takes.
				final CharSequence[] categories = SearchActivity.this.categories;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Category");
				builder.setItems(categories, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Picking from the dialog jumps straight to the category, without the
						// slide animations.
						categoryIndex = item;
						categoryButton.setText(categories[categoryIndex]);
						viewFlipper.setDisplayedChild(categoryIndex);
						listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
					}
				});
				AlertDialog categoryDialog = builder.create();
				// Guards against showing a dialog for an activity that is finishing.
				if (!((Activity) context).isFinishing()) categoryDialog.show();
			}
		});

		// The AdView is created even when ads are off, so onDestroy can always call destroy on it.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("a150db6483163d2");
		// Ads are skipped when the "Ads:off" flag is set in its own preferences file.
		SharedPreferences noAd = getSharedPreferences("Ads:off", 0);
		if (!noAd.getBoolean("Ads:off", false)) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.llAdSearch);
			adLayout.addView(adView);
			try {
				Bundle extras = new Bundle();
				AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
				adView.loadAd(adRequest);
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP reuses an existing HomeActivity and removes the activities above it
				// from the stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Every trigger of onLoadMore starts an independent loadJokes task.
	 */
	class EndlessJokes extends EndlessScrollListener {
		@Override
		public void onLoadMore() {
			new loadJokes().execute();
		}
	}

	/**
	 * Each of these slides horizontally by one parent width in 200 ms. Next pairs outLeft with
	 * inRight; previous pairs outRight with inLeft.
	 */
	protected Animation getInLeftAnimation() {
		Animation inLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inLeft.setDuration(200);
		inLeft.setInterpolator(new AccelerateInterpolator());
		return inLeft;
	}

	protected Animation getInRightAnimation() {
		Animation inRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inRight.setDuration(200);
		inRight.setInterpolator(new AccelerateInterpolator());
		return inRight;
	}

	protected Animation getOutLeftAnimation() {
		Animation outLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outLeft.setDuration(200);
		outLeft.setInterpolator(new AccelerateInterpolator());
		return outLeft;
	}

	protected Animation getOutRightAnimation() {
		Animation outRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outRight.setDuration(200);
		outRight.setInterpolator(new AccelerateInterpolator());
		return outRight;
	}

	/**
	 * Fetches one page of results for the category and query captured at construction, then merges
	 * them into the list that was shown at that time.
	 */
	class loadJokes extends AsyncTask<Void, Void, Void> {
		int section;
		String searchText;
		ArrayList<Joke> results;
		int previousCount;
		JokeAdapter adapter;

		/**
		 * Built on the UI thread, so the category and search text are captured there rather than
		 * read later from the background thread.
		 */
		public  loadJokes(){
			this.section = categoryIndex;
			this.searchText = searchInput.getText().toString();
		}
		@Override
		protected void onPreExecute() {
			// Taken on the UI thread before the request, sent as the offset, and compared after
			// merging to tell whether anything was added.
			adapter = (JokeAdapter) listViews[section].getAdapter();
			previousCount = adapter.getCount();
		}

		@Override
		protected Void doInBackground(Void... params) {
			MySQLAccessor sql = new MySQLAccessor();
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The count includes the footer row, so count - 1 is the number of results already
			// shown: an empty list sends 0, and ten results send 10.
			postParams.add(new BasicNameValuePair("index", "" + (previousCount - 1)));
			postParams.add(new BasicNameValuePair("input", searchText));
			postParams.add(new BasicNameValuePair("sec", "" + section));
			// With an empty query no request is made and results stays null; onPostExecute returns
			// before it checks for null.
			if (searchText.length() > 0) results = sql.getJokes(postParams, "search.php", blockedUsers);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A newer search has given the list a fresh adapter; these results belong to the old one.
			if (listViews[section].getAdapter() != adapter) return;
			if (searchText.length() <= 0) return;
			if(results == null) {
				((JokeAdapter) listViews[section].getAdapter()).setLoadingText("Error Connecting");
				((JokeAdapter) listViews[section].getAdapter()).notifyDataSetChanged();
				return;
			} else {
				// The scroll position is saved so that the list does not jump when
				// notifyDataSetChanged runs after rows are appended.
				int position = listViews[section].getFirstVisiblePosition(); // save position of first visible item
				View immediateChild = listViews[section].getChildAt(0);
				int top = immediateChild != null ? immediateChild.getTop() : 0; // save distance from top of first visible item
				for (Joke newItem : results) {
					// An item is added only if its index is larger than count - 1 or it equals 0,
					// which skips rows the list already holds. The count grows with each add, so
					// the threshold rises within the loop.
					if ((listViews[section].getAdapter().getCount() - 1 < newItem.index) || (newItem.index == 0)) {
						((JokeAdapter) listViews[section].getAdapter()).addJoke(newItem);
						((JokeAdapter) listViews[section].getAdapter()).notifyDataSetChanged();
					}
				}
				listViews[section].setSelectionFromTop(position, top);
			}
			// If the list grew, more results may exist, so the text becomes "Loading..." and a new
			// listener re-arms paging. If nothing was added, the search is finished and the footer
			// reads "End Results".
			if (previousCount != listViews[section].getAdapter().getCount()) {
				((JokeAdapter) listViews[section].getAdapter()).setLoadingText("Loading...");
				listViews[section].setOnScrollListener(new EndlessJokes());
			} else {
				((JokeAdapter) listViews[section].getAdapter()).setLoadingText("End Results");
			}
			((JokeAdapter) listViews[section].getAdapter()).notifyDataSetChanged();
		}
	}
}
