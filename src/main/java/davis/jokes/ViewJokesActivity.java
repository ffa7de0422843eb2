/*
 * Shows one section of a joke service as a set of paged lists, chosen by the "current" and
 * "length" extras of the starting intent. Each sub-category has its own ListView inside a
 * ViewFlipper, and categoryIndex says which one is shown. Prev/next buttons, swipes or a chooser
 * dialog move between them, and every move installs a fresh EndlessJokes listener on the list it
 * lands on. That listener starts loadJokes tasks, which post parameters to a server script and
 * append the returned jokes to the list's JokeAdapter. A pull-to-refresh, a duel vote or a new
 * customize setting swaps in an empty adapter so loading starts again from zero. An add-joke
 * dialog sends its draft through AddJoke, and onSaveInstanceState keeps that draft across
 * recreation.
 */
package davis.jokes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance per opened section; its fields are shared by the list listeners, the dialogs and
 * the inner AsyncTasks, all of which read them on the UI thread or in doInBackground.
 */
public class ViewJokesActivity extends Activity {

	/**
	 * Both are built near the end of onCreate; the click listeners registered earlier only read
	 * them when a row is tapped, by which time they are set.
	 */
	private Intent profileIntent, jokeIntent;
	/**
	 * From the titles chosen below: category 0 is clean, 1 dirty, 3 reposts, and so on, while
	 * length 0 is short and 1 is long. For favorites (9), a length above 1 is sent to the server
	 * as a user id.
	 */
	private int category, length;
	/**
	 * Key in the saved-state bundle that records whether the add-joke dialog was open.
	 */
	private final String openAddJokeKey = "OPEN_ADD_JOKE";
	/**
	 * User ids are stored as strings, so lookups convert with Integer.toString(userId).
	 */
	private Set<String> blockedUsers = HomeActivity.defaultBlockedUsers;
	/**
	 * One list per sub-category; an index here matches both categoryIndex and the flipper child
	 * shown.
	 */
	private ListView[] listViews;
	private ImageButton prevButton, nextButton;
	private Button categoryButton;
	/**
	 * Replaced per category in onCreate; its length decides whether the selector bar is hidden and
	 * whether swipes are wired.
	 */
	private String[] categoryNames ={"Best","Best This Week","Best Today","Newest"};
	/**
	 * Starts on "Best This Week" for the default names.
	 */
	private int categoryIndex = 1;
	private AdView adView;
	/**
	 * Kept in a field so onSaveInstanceState can check whether the add-joke dialog is showing.
	 */
	private AlertDialog dialog;
	/**
	 * Draft joke text: updated on every edit, read by AddJoke, cleared once the server reply
	 * contains "added", and saved across recreation.
	 */
	private String jokeText = "";
	/**
	 * Pull-to-refresh container; it is enabled only while the visible list sits at its top, and it
	 * is handed to each EndlessJokes.
	 */
	private CustomSwipeRefreshLayout refreshLayout;
	private Context context;
	private ViewFlipper flipper;
	
	private boolean whiteTheme = true;
	private boolean clickMode = false;
	private boolean quickRate = true;
	private boolean swipeEnabled = true;
	private String deviceId = "";
	private String userName = "guest";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Mode 0 is Context.MODE_PRIVATE; the same "Settings" file also holds the customize
		// filters read by loadJokes.
		SharedPreferences prefs = getSharedPreferences("Settings", 0);
		whiteTheme = prefs.getBoolean("white", true);
		clickMode = prefs.getBoolean("click", false);
		quickRate = prefs.getBoolean("quick", true);
		swipeEnabled = prefs.getBoolean("swipe", true);
		deviceId = prefs.getString("deviceid", "");
		userName = prefs.getString("name", "guest");
		blockedUsers = prefs.getStringSet("blockedUsers", HomeActivity.defaultBlockedUsers);
		
		// The theme has to be applied before setContentView inflates the layout, or the light
		// style would not affect it.
		if(whiteTheme){
			setTheme(R.style.AppThemeLight);
		}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        
        context = this;
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        Intent startingIntent = getIntent();
        // Missing extras default to 0/0, which gives the short clean section.
        category = startingIntent.getIntExtra("current", 0);
		length = startingIntent.getIntExtra("length", 0);
		
		// Category and length codes with no branch here, such as 2 or 12, keep the activity's
		// default title.
		if(category==0&&length==0)
        	setTitle("Jokester - Short Clean Jokes");
        else if(category==0&&length==1)
        	setTitle("Jokester - Long Clean Jokes");
        else if(category==1&&length==0)
        	setTitle("Jokester - Short Dirty Jokes");
        else if(category==1&&length==1)
        	setTitle("Jokester - Long Dirty Jokes");
		else if(category==3&&length==0)
        	setTitle("Jokester - Short Reposts");
        else if(category==3&&length==1)
        	setTitle("Jokester - Long Reposts");
        else if(category==4)
        	setTitle("Jokester - Non-Jokes");
        else if(category==5)
        	setTitle("Jokester - Subscriptions");
        else if(category==6)
        	setTitle("Jokester - Top Jokesters");
		else if(category==7)
        	setTitle("Jokester - Coming Soon");
		else if(category==9)
        	setTitle("Jokester - Favorites");
		else if(category==8)
        	setTitle("Jokester - Suggestions");
		else if(category==14)
        	setTitle("Jokester - Help");
		else if(category==10&&length==0)
        	setTitle("Jokester - Short Random Duel");
		else if(category==10&&length==1)
        	setTitle("Jokester - Long Random Duel");
		else if(category==11)
			setTitle("Jokester - Featured");
		else if(category==13)
			setTitle("Jokester - Custom");
		else if(category==15)
			setTitle("Jokester - Comment Activity");
		
		prevButton = (ImageButton) findViewById(R.id.prevButton);
		categoryButton = (Button) findViewById(R.id.categoryButton);
		nextButton = (ImageButton) findViewById(R.id.nextButton);
		refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refreshLayout);
		
		flipper = (ViewFlipper)findViewById(R.id.ViewFlipper01);
		
		// Button colors are stored as three components; when all three are zero the buttons keep
		// their theme colors.
		int r = prefs.getInt("buttonr", 0);
		int g = prefs.getInt("buttong", 0);
		int b = prefs.getInt("buttonb", 0);
		
		if(r!=0||g!=0||b!=0){
			setButtonColors(r,g,b);
		}
        
        if(!whiteTheme){
        	categoryButton.setTextColor(Color.LTGRAY);
        }
        
        // For favorites, length 0 or 1 opens on "Favorites", while a larger value (a user id, e.g.
        // 42) opens on "Commented", index 1.
        if(category==9){
        	categoryNames = new String[]{"Favorites","Commented","Rated"};
        	if(length<=1)
            	categoryIndex = 0;
            else
            	categoryIndex = 1;
        }else if(category==5){
        	categoryNames = new String[]{"Subscriptions"};
            categoryIndex =0;
        }else if(category==6){
        	categoryNames = new String[]{"Best","Best This Week","Best Today"};
        	categoryIndex = 1;
        }else if(category==7){
        	categoryNames = new String[]{"Coming Soon"};
        	categoryIndex = 0;
		}else if(category==14){
        	categoryNames = new String[]{"Help"};
        	categoryIndex = 0;
        }else if(category==10){
        	categoryNames = new String[]{"Clean","Dirty"};
        	categoryIndex =0;
        	// In duels a tap casts a vote, so the adapter's click mode is forced off whatever the
        	// setting says.
        	clickMode = false;
		}else if(category==11){
			categoryNames = new String[]{"Featured"};
			categoryIndex = 0;
		}else if(category==13){
			categoryNames = new String[]{"Custom","Recent"};
			categoryIndex = 0;
		}else if(category==15){
			categoryNames = new String[]{"Recent"};
			categoryIndex = 0;
		}
        
        // With one sub-category there is nothing to switch between, so the prev/category/next bar
        // is removed.
        if(categoryNames.length<=1){
        	findViewById(R.id.categoryLayout).setVisibility(View.GONE);
        }
		
        // Four lists are enough because every categoryNames array above has at most four entries,
        // so categoryIndex always stays in range.
        listViews = new ListView[]{
        		(ListView) findViewById(R.id.listView1),
        		(ListView) findViewById(R.id.listView2),
        		(ListView) findViewById(R.id.listView3),
        		(ListView) findViewById(R.id.listView4)
        };
        
        // Each list gets its own empty adapter and its own listeners; `listView` is final so the
        // anonymous listeners can refer to their own list.
        for(final ListView listView: listViews){
	        listView.setBackgroundColor(whiteTheme?Color.WHITE:Color.BLACK);
			listView.setAdapter(new JokeAdapter(context, clickMode));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A position equal to getTotalSize() is taken as the row after the jokes. In
					// Custom it opens the customize dialog, matching the "click to customize" text
					// set by loadJokes.
					if(position==((JokeAdapter)listView.getAdapter()).getTotalSize()){
						if(category==13){
							showCustomizeDialog();
						}
					}else if(category == 6){
						Joke j = (Joke) (listView.getAdapter().getItem(position));
						profileIntent.putExtra("profile", j.userId);        		
			        	if(blockedUsers.contains(Integer.toString(j.userId))){
			        		return;
			        	}else{
							startActivity(profileIntent);
			        	}
					}else if(category == 10){
						Rate r = new Rate(context,(Joke) (listView.getAdapter().getItem(position)),userName,deviceId,1);
						r.execute();listViews[categoryIndex].setAdapter(new JokeAdapter(context, clickMode));
			        	listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
					}else{
						// The tapped joke is handed to ViewJokeActivity through the static
						// HomeActivity.currentJoke, so it must be set before startActivity.
						HomeActivity.currentJoke = (Joke) (listView.getAdapter().getItem(position));
						if(blockedUsers.contains(Integer.toString(HomeActivity.currentJoke.userId))){
			        		return;
			        	}
						startActivity(jokeIntent);
					}
				}
			});
			
			// Because a duel tap votes, a long press is what opens the joke there.
			if(category==10)
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if(position==((JokeAdapter)listView.getAdapter()).getTotalSize())
							return false;
						HomeActivity.currentJoke = (Joke) (listView.getAdapter().getItem(position));
	
						if(blockedUsers.contains(Integer.toString(HomeActivity.currentJoke.userId))){
			        		return true;
			        	}
						
						startActivity(jokeIntent);
						
						return true;
					}
				});
			else if(quickRate)
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if(position==((JokeAdapter)listView.getAdapter()).getTotalSize())
							return false;
						if(category != 6 && parent.isPressed()){
							Joke j = (Joke) (listView.getAdapter().getItem(position));
							
							if(blockedUsers.contains(Integer.toString(j.userId))){
								return false;
							}
							
							Rate r = new Rate(context,j,userName,deviceId,1);
							r.execute();
							return true;
						}
						return false;
					}
				});
			
			// Swiping right goes to the previous sub-category and left to the next, wrapping at
			// both ends.
			if(swipeEnabled&&categoryNames.length>1)
				listView.setOnTouchListener(new OnSwipeTouchListener() {
					public void onSwipeRight() {
						previousCategory();
					}
					public void onSwipeLeft() {
						nextCategory();
					}
				});
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view, int scrollState) {

					
				}

				// Refresh is allowed only when the first row is visible with its top at or below
				// the list's top edge, so an upward scroll inside the list does not start a
				// reload.
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
					refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
				}

			});
        }

        // Shows the starting sub-category before any loading begins.
        categoryButton.setText(categoryNames[categoryIndex]);
        flipper.setDisplayedChild(categoryIndex);
        
        // Only the visible list gets a loader now; the others get one when they are switched to.
        listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
        
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh(){
        		// A new empty adapter makes the next loadJokes send index 0, and any task still in
        		// flight finds a different adapter and discards its result.
        		listViews[categoryIndex].setAdapter(new JokeAdapter(context, clickMode));
	        	listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
        	}
        });
        
        jokeIntent = new Intent().setClass(this, ViewJokeActivity.class);
        profileIntent = new Intent().setClass(this, ViewProfileActivity.class);
        
        prevButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				previousCategory();
			}
        });
        nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				nextCategory();
			}
        });
        categoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog keeps the array that was current when it was built.
				final String[] categoryStrings = categoryNames;
		    	AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
		        builder2.setTitle("Category");
		        builder2.setItems(categoryStrings, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	categoryIndex = item;
		            	categoryButton.setText(categoryStrings[categoryIndex]);
		            	flipper.setDisplayedChild(categoryIndex);
	        			listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
		            }
		        });
		    	AlertDialog dialog = builder2.create();
				if(!((Activity) context).isFinishing())
					dialog.show();
			}
        });
        
        // The banner is always created because onDestroy calls destroy on it even when ads are
        // turned off.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
		
        // The ads flag lives in its own preferences file, separate from "Settings".
        SharedPreferences data = getSharedPreferences("Ads:off", 0);
        boolean adsOff = data.getBoolean("Ads:off", false);
		
		if(!adsOff){
			((LinearLayout) findViewById(R.id.mainLayout)).addView(adView);  
			
			// Any exception while requesting an ad is swallowed, and the screen works without it.
			try{
				Bundle extras = new Bundle();
				adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
			}catch(Exception e){
			}
		}


        // After recreation the draft is restored and the dialog reopened if it was showing. On a
        // fresh start, a text/plain share fills the draft with the shared text and opens the
        // dialog.
        if (savedInstanceState != null) {
            jokeText = savedInstanceState.getString(Intent.EXTRA_TEXT);
            if (savedInstanceState.getBoolean(openAddJokeKey)) {
                showAddJokeDialog();
            }
        } else {
            Intent intent = getIntent();
            String type = intent.getType();
            if (type != null) {
                if ("text/plain".equals(type)) {
                    jokeText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    showAddJokeDialog();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuRes;
        // Custom has its own menu so the customize item can be reached there.
        if (category==13) {
            menuRes = R.menu.menu_view_customize;
        } else {
            menuRes = R.menu.menu_view;
        }
        getMenuInflater().inflate(menuRes, menu);
        // For these sections the menu is inflated but not shown, since onCreateOptionsMenu returns
        // false.
        boolean hideMenu = category == 9 || category == 5 || category == 6 || category == 10 || category == 11 || category == 14 || category == 7 || category == 15;

        return !hideMenu; // returns true if this menu is displayed
    }
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	// FLAG_ACTIVITY_CLEAR_TOP brings back an existing HomeActivity and finishes the
	        	// activities above it.
	        	Intent intent2 = new Intent(this, HomeActivity.class);
	    		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent2);
	            return true;
	        case R.id.addjoke:
		    	showAddJokeDialog();
	        	return true;
	        case R.id.customize:
	        	showCustomizeDialog();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Posts the draft with name, device id and category, shows a progress dialog meanwhile, then
	 * shows the server's reply text.
	 */
	class AddJoke extends AsyncTask<Void, Void, Void> {
		String result;
		ProgressDialog progressDialog;
		
		protected Void doInBackground(Void... args) {
			MySQLAccessor accessor = new MySQLAccessor();
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("name", userName));
			data.add(new BasicNameValuePair("deviceid", deviceId));
			data.add(new BasicNameValuePair("joke", jokeText));
			data.add(new BasicNameValuePair("cat", ""+category));
			// The reply string is shown as the message; if it is null, toLowerCase throws inside
			// the try below and no reply dialog appears.
			result = accessor.postAction(data, "addjoke.php");
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
			// Cancelling this dialog only hides it; the upload keeps running.
			progressDialog = ProgressDialog.show(context, "", "Sending...", true);
			progressDialog.setCancelable(true);
	    }
		
		@Override
		protected void onPostExecute(Void voids) {
			try{
				//Close the previous progress dialog.
				if(progressDialog!=null)
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				AlertDialog dialog = (new AlertDialog.Builder(context)).create();
				dialog.setMessage(result);
				// The reply is matched without regard to case, so "Joke Added" also clears the
				// draft.
				if(result.toLowerCase().contains("added"))
					jokeText = "";
				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}); 
				if(!((Activity) context).isFinishing())
					dialog.show();
			}catch(Exception e){
				
			}finally{
				// Runs whatever happened above, so a later call starts with no dialog reference.
				progressDialog=null;
			}
		}
	}
	
	/**
	 * Fetches one page for the sub-category that was current when the task was built and appends
	 * it to that list's adapter.
	 */
	class loadJokes extends AsyncTask<Void, Void, Void> {
		ArrayList<Joke> jokes;
		/**
		 * A field initializer, so it captures the tab at construction; switching tabs during the
		 * load still sends the result to the list that asked.
		 */
		int categoryAtStart = categoryIndex;
		/**
		 * Number of jokes already held, sent as the "index" offset; with 20 loaded, the request
		 * asks from 20 on.
		 */
		int previousCount;
		JokeAdapter adapter;
		
		protected Void doInBackground(Void... args) {
			
			MySQLAccessor accessor = new MySQLAccessor();
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("index",""+previousCount));
			data.add(new BasicNameValuePair("racist","0"));
			
			String action;
			
			// Each section maps to its own server script and parameters, with "sec" usually
			// carrying the tab index.
			if(category==9){
				data.add(new BasicNameValuePair("name", userName));
				data.add(new BasicNameValuePair("deviceid", deviceId));
				data.add(new BasicNameValuePair("sec", ""+categoryAtStart));
				// A length above 1 is a user id, so another user's favorites are requested.
				if(length>1)
					data.add(new BasicNameValuePair("userid", ""+length));
				action = "getfavorites.php";
			}else if(category==5){
				data.add(new BasicNameValuePair("name", userName));
				data.add(new BasicNameValuePair("deviceid", deviceId));
				action = "getfollowerjokes.php";
			}else if(category==6){
				data.add(new BasicNameValuePair("sec", ""+categoryAtStart));
				action = "gettopusers.php";
			}else if(category==7){
				action = "getsoon.php";
			}else if(category==10){
				// For duels the tab index is the category: 0 is Clean, 1 is Dirty.
				data.add(new BasicNameValuePair("cat", ""+categoryAtStart));
				data.add(new BasicNameValuePair("length", ""+length));
				action = "duel.php";
			}else if(category==11){
				action = "getfeatured.php";
			}else if(category==15){
				data.add(new BasicNameValuePair("name", userName));
				data.add(new BasicNameValuePair("deviceid", deviceId));
				action = "getcommentactivity.php";
			}else if(category==13){
				SharedPreferences prefs = getSharedPreferences("Settings", 0);
				
				data.add(new BasicNameValuePair("sec", ""+categoryAtStart));
				data.add(new BasicNameValuePair("cs", ""+prefs.getInt("cs", 0)));
				data.add(new BasicNameValuePair("cl", ""+prefs.getInt("cl", 0)));
				data.add(new BasicNameValuePair("ds", ""+prefs.getInt("ds", 0)));
				data.add(new BasicNameValuePair("dl", ""+prefs.getInt("dl", 0)));
				data.add(new BasicNameValuePair("rs", ""+prefs.getInt("rs", 0)));
				data.add(new BasicNameValuePair("rl", ""+prefs.getInt("rl", 0)));
				data.add(new BasicNameValuePair("ns", ""+prefs.getInt("ns", 0)));
				data.add(new BasicNameValuePair("nl", ""+prefs.getInt("nl", 0)));
				data.add(new BasicNameValuePair("ss", ""+prefs.getInt("ss", 0)));
				data.add(new BasicNameValuePair("sl", ""+prefs.getInt("sl", 0)));
				
				// Time window in hours: 1 day and 6 hours gives 1*24+6 = 30.
				int hours = prefs.getInt("days", 0)*24+prefs.getInt("hours", 0);
				
				data.add(new BasicNameValuePair("time", ""+hours));
				
				action = "getcustom.php";
        	}else if(category==8||category==4){
        		data.add(new BasicNameValuePair("sec", ""+categoryAtStart));
        		data.add(new BasicNameValuePair("cat", ""+category));
        		action = "getjokesall.php";
        	}else{
				data.add(new BasicNameValuePair("sec", ""+categoryAtStart));
				data.add(new BasicNameValuePair("cat", ""+category));
				data.add(new BasicNameValuePair("length", ""+length));
				action = "getjokes.php";
			}
			// Blocked users are passed along, and a null list is read below as a connection
			// failure.
			jokes = accessor.getJokes(data, action, blockedUsers);
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
			// Runs on the UI thread before the request, capturing the adapter identity and count
			// that doInBackground and onPostExecute rely on.
			adapter = (JokeAdapter)listViews[categoryAtStart].getAdapter();
			previousCount = adapter.getJokeCount();
	    }
		
		@Override
		protected void onPostExecute(Void voids) {
			// The spinner is stopped even if this result is then dropped.
			refreshLayout.setRefreshing(false);
			// A refresh or duel vote has given the list a fresh adapter; these jokes belong to the
			// old one.
			if(listViews[categoryAtStart].getAdapter()!=adapter) return;
			if(jokes==null){//check if connected to the internet
				((JokeAdapter)listViews[categoryAtStart].getAdapter()).setLoadingText("Error Connecting");
				((JokeAdapter)listViews[categoryAtStart].getAdapter()).notifyDataSetChanged();
				return;
			}else{
				// The scroll position is saved before appending and restored after it, so new rows
				// do not make the list jump.
				int index = listViews[categoryAtStart].getFirstVisiblePosition();
				View v = listViews[categoryAtStart].getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				for(Joke j: jokes){
					// A joke is appended when its index is past the count held (holding 20, index
					// 21 is added and 15 skipped), when it is -1, or when it is 0 outside duels.
					// In duels, index 0 entries are never added.
					if(((JokeAdapter)listViews[categoryAtStart].getAdapter()).getJokeCount()<j.index||j.index==-1||(j.index==0&&category!=10)){
						((JokeAdapter)listViews[categoryAtStart].getAdapter()).addJoke(j);
						((JokeAdapter)listViews[categoryAtStart].getAdapter()).notifyDataSetChanged();
					}
				}
				listViews[categoryAtStart].setSelectionFromTop(index, top);
			}
			
			// If new jokes arrived (or a duel list is still empty), a fresh loader is installed so
			// scrolling can ask for more. Otherwise the list is treated as finished and gets a
			// footer message for its section.
			if((previousCount!=((JokeAdapter)listViews[categoryAtStart].getAdapter()).getJokeCount()&&category!=10)||(((JokeAdapter)listViews[categoryAtStart].getAdapter()).getJokeCount()==0&&category==10)){
				((JokeAdapter)listViews[categoryAtStart].getAdapter()).setLoadingText("Loading...");
				listViews[categoryAtStart].setOnScrollListener(new EndlessJokes());
			}else if(category==13){
				((JokeAdapter)listViews[categoryAtStart].getAdapter()).setLoadingText("click to customize");
        	}else if(category==5){
				((JokeAdapter)listViews[categoryAtStart].getAdapter()).setLoadingText("subscribe to users to see jokes here");
        	}else{
				((JokeAdapter)listViews[categoryAtStart].getAdapter()).setLoadingText("");
			}
			((JokeAdapter)listViews[categoryAtStart].getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Scroll listener that ties EndlessScrollListener to this activity's refresh layout and starts
	 * a new loadJokes for each load-more event. A new instance is installed whenever a list
	 * becomes current or is reset.
	 */
	class EndlessJokes extends EndlessScrollListener{
		EndlessJokes(){
			super(refreshLayout);
		}
		@Override
		public void onLoadMore() {
			new loadJokes().execute();
		}
    }
	
	private void showAddJokeDialog() {
		// Stored in the field so the open state can be saved.
		dialog = (new AlertDialog.Builder(this)).create();
		dialog.setMessage("Joke:");
		final EditText input = new EditText(this);
		input.setText(jokeText);
		input.setMinLines(3);
		// Every edit is copied into jokeText, which AddJoke reads in the background and which is
		// saved on recreation.
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				jokeText = input.getText().toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Puts the cursor after the restored draft.
		input.setSelection(input.getText().length());
		dialog.setView(input);
		dialog.setButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel just dismisses the dialog and leaves the draft in jokeText for next time.
				new AddJoke().execute();
			}
		});
		dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		if(!((Activity) context).isFinishing())
			dialog.show();
	}

	/**
	 * Loads the saved filter flags and time window into a form. "Set" writes them back as 0/1
	 * flags and whole numbers, then resets every list so all tabs load with the new filter.
	 */
	private void showCustomizeDialog(){
		AlertDialog.Builder newNewJokeAlert = new AlertDialog.Builder(this);
		newNewJokeAlert.setTitle("Customize");
		newNewJokeAlert.setMessage("Select what categories you want to see:");

		
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.customize_view, null);
		newNewJokeAlert.setView(view);

		final CheckBox csBox = (CheckBox) view.findViewById(R.id.checkBox1);
		final CheckBox clBox = (CheckBox) view.findViewById(R.id.checkBox2);
		final CheckBox dsBox = (CheckBox) view.findViewById(R.id.checkBox3);
		final CheckBox dlBox = (CheckBox) view.findViewById(R.id.checkBox4);
		final CheckBox nsBox = (CheckBox) view.findViewById(R.id.checkBox7);
		final CheckBox nlBox = (CheckBox) view.findViewById(R.id.checkBox8);
		final CheckBox ssBox = (CheckBox) view.findViewById(R.id.checkBox9);
		final CheckBox slBox = (CheckBox) view.findViewById(R.id.checkBox10);
		
		final EditText daysField = (EditText) view.findViewById(R.id.editText);
		final EditText hoursField = (EditText) view.findViewById(R.id.editText2);
		
		// The same keys are read by loadJokes when it builds the Custom request.
		final SharedPreferences prefs = getSharedPreferences("Settings", 0);
		if(prefs.getInt("cs", 0)==1)csBox.setChecked(true);
		if(prefs.getInt("cl", 0)==1)clBox.setChecked(true);
		if(prefs.getInt("ds", 0)==1)dsBox.setChecked(true);
		if(prefs.getInt("dl", 0)==1)dlBox.setChecked(true);
		if(prefs.getInt("ns", 0)==1)nsBox.setChecked(true);
		if(prefs.getInt("nl", 0)==1)nlBox.setChecked(true);
		if(prefs.getInt("ss", 0)==1)ssBox.setChecked(true);
		if(prefs.getInt("sl", 0)==1)slBox.setChecked(true);
		daysField.setText(""+prefs.getInt("days", 1));
		hoursField.setText(""+prefs.getInt("hours", 0));
		
		newNewJokeAlert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor editor = prefs.edit();
				if(csBox.isChecked())editor.putInt("cs", 1);
				else editor.putInt("cs", 0);
				if(clBox.isChecked())editor.putInt("cl", 1);
				else editor.putInt("cl", 0);
				if(dsBox.isChecked())editor.putInt("ds", 1);
				else editor.putInt("ds", 0);
				if(dlBox.isChecked())editor.putInt("dl", 1);
				else editor.putInt("dl", 0);
				if(nsBox.isChecked())editor.putInt("ns", 1);
				else editor.putInt("ns", 0);
				if(nlBox.isChecked())editor.putInt("nl", 1);
				else editor.putInt("nl", 0);
				if(ssBox.isChecked())editor.putInt("ss", 1);
				else editor.putInt("ss", 0);
				if(slBox.isChecked())editor.putInt("sl", 1);
				else editor.putInt("sl", 0);
				// An empty field stores 0 and more than five characters stores 99999; otherwise
				// the text is parsed, so "48" stores 48 and "123456" stores 99999.
				if(daysField.getText().toString().length() == 0)editor.putInt("days", 0);
				else if(daysField.getText().toString().length() > 5)
					editor.putInt("days", 99999);
				else
					editor.putInt("days", Integer.parseInt(daysField.getText().toString()));
				if(hoursField.getText().toString().length() == 0)editor.putInt("hours", 0);
				else if(hoursField.getText().toString().length() > 5)
					editor.putInt("hours", 99999);
				else
					editor.putInt("hours", Integer.parseInt(hoursField.getText().toString()));
				// commit writes synchronously, so the loads started just below already see the new
				// values.
				editor.commit();
				

		        // Every tab depends on the filter, so all lists get empty adapters and new
		        // loaders.
		        for(final ListView listView: listViews){
			        listView.setAdapter(new JokeAdapter(context, clickMode));
			        listView.setOnScrollListener(new EndlessJokes());
		        }
			}
		});

		newNewJokeAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		Dialog dialog = newNewJokeAlert.create();
		if(!((Activity) context).isFinishing())
			dialog.show();
	}
	
	private void nextCategory(){
		// Wraps forward: with four names, index 3 goes to 0.
		categoryIndex = (categoryIndex+1)%categoryNames.length;
		categoryButton.setText(categoryNames[categoryIndex]);
		flipper.setOutAnimation(Animations.nextOutAnimation()); 
		flipper.setInAnimation(Animations.nextInAnimation()); 
		flipper.setDisplayedChild(categoryIndex);
		// The list now shown gets a fresh loader so it can start or continue fetching.
		listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
	}
	private void previousCategory(){
		// Adding the length before the modulo keeps the value non-negative: with three names,
		// index 0 goes to (−1+3)%3 = 2.
		categoryIndex = ((categoryIndex-1)+categoryNames.length)%categoryNames.length;
		categoryButton.setText(categoryNames[categoryIndex]);
		flipper.setOutAnimation(Animations.previousOutAnimation()); 
		flipper.setInAnimation(Animations.previousInAnimation()); 
		flipper.setDisplayedChild(categoryIndex);
		listViews[categoryIndex].setOnScrollListener(new EndlessJokes());
	}
	
	/**
	 * The same saved color is applied to all three navigation buttons.
	 */
	private void setButtonColors(int r, int g, int b){
		prevButton.setBackgroundColor(Color.rgb(r, g, b));
    	categoryButton.setBackgroundColor(Color.rgb(r, g, b));
    	nextButton.setBackgroundColor(Color.rgb(r, g, b));
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Intent.EXTRA_TEXT, jokeText);
        // Saved so onCreate can reopen the add-joke dialog after recreation.
        outState.putBoolean(openAddJokeKey, dialog != null && dialog.isShowing());
	}
}
