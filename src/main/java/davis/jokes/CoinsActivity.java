/*
 * Shows the user's coin balance and the time until free coins, and offers sharing, ad removal and
 * an info dialog. onCreate reads the user name and device id from the "Settings" preferences, then
 * starts background tasks. Each task posts both values to a server script through MySQLAccessor
 * and writes the reply into a view or a dialog on the UI thread. The ad-removal flag lives in a
 * separate "Ads:off" preference file: onCreate reads it to decide whether to show the banner, and
 * RemoveAds sets it after a successful reply.
 */
package davis.jokes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CoinsActivity extends Activity {

    private AdView adView;
    Context context;
    private TextView coinCountView;
    private TextView freeTimeView;
    private Button shareButton;
    private Button removeAdsButton;
    private Button infoButton;
    /**
     * These defaults hold until onCreate reads the stored values. Every task reads these fields
     * when it runs, so they must be set before any task starts.
     */
    private String deviceId = "";
    private String userName = "guest";

    /**
     * Applies one background colour to all three buttons. It is called only when a stored custom
     * colour exists, and only after onCreate has looked up the buttons.
     */
    private void setButtonColors(int r, int g, int b) {

        shareButton.setBackgroundColor(Color.rgb(r, g, b));
        removeAdsButton.setBackgroundColor(Color.rgb(r, g, b));
        infoButton.setBackgroundColor(Color.rgb(r, g, b));

    }

    /**
     * Switches all three buttons to light gray text, and is applied only when the white theme is
     * off.
     */
    private void setButtonTextColors() {

        shareButton.setTextColor(Color.LTGRAY);
        removeAdsButton.setTextColor(Color.LTGRAY);
        infoButton.setTextColor(Color.LTGRAY);

    }

    public void onCreate(Bundle savedInstanceState) {

        // Mode 0 is MODE_PRIVATE. A missing name falls back to "guest" and a missing device id to
        // an empty string.
        SharedPreferences settings = getSharedPreferences("Settings", 0);
        deviceId = settings.getString("deviceid", "");
        userName = settings.getString("name", "guest");

        boolean whiteTheme = settings.getBoolean("white", true);

        // setTheme runs before super.onCreate and setContentView so that the layout inflates with
        // the light theme. The white theme is the default when nothing is stored.
        if (whiteTheme) {

            setTheme(R.style.AppThemeLight);

        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.coins);
        context = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The banner is created even when ads are off, so onDestroy can always call destroy on it.
        // It is only added to the layout and loaded when the flag is false.
        adView = new AdView(this);


        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");


        SharedPreferences adSettings = getSharedPreferences("Ads:off", 0);
        // This is read from its own preference file, which has the same name as the key. RemoveAds
        // writes the same file and key, so a removal takes effect on the next onCreate.
        boolean adsOff = adSettings.getBoolean("Ads:off", false);

        if (!adsOff) {

            LinearLayout ll = (LinearLayout) findViewById(R.id.coinAdLayout);
            ll.addView(adView);

            try {

                // The extras bundle is empty, so the request carries no extra network settings.
                // Any exception while building or loading the request is ignored, and the activity
                // continues without a banner.
                Bundle extras = new Bundle();
                AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                adView.loadAd(adRequest);

            } catch (Exception e) {
            }

        }

        coinCountView = (TextView) findViewById(R.id.coinCount);
        freeTimeView = (TextView) findViewById(R.id.freeCoinTime);
        shareButton = (Button) findViewById(R.id.shareButton);

        removeAdsButton = (Button) findViewById(R.id.removeAdsButton);

        infoButton = (Button) findViewById(R.id.infoButton);


        // Both tasks run in the background and fill coinCountView and freeTimeView when they
        // finish. The views are only assigned just above, so the tasks must not start before those
        // lookups.
        new GetCoinCount().execute();
        new GetFreeCoinTime().execute();



        int backgroundR = settings.getInt("buttonr", 0);
        int backgroundG = settings.getInt("buttong", 0);
        int backgroundB = settings.getInt("buttonb", 0);


        // All-zero is treated as no stored colour, so pure black cannot be chosen. For example,
        // (0, 128, 0) paints all three buttons green, while (0, 0, 0) leaves the theme colours.
        boolean customColors =
                (backgroundR != 0)
                        || (backgroundG != 0)
                                || (backgroundB != 0);

        if (customColors) {

            setButtonColors(backgroundR, backgroundG, backgroundB);

        }

        if (!whiteTheme) {

            setButtonTextColors();

        }

        // This click only fetches the share message. The share itself happens only if the user
        // confirms in the dialog that GetShareCoinsTime shows.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new GetShareCoinsTime().execute();

            }
        });


        // The button is hidden, so the listener below runs only if something makes the button
        // visible again.
        removeAdsButton.setVisibility(View.GONE);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog
                        .setMessage("Remove ads for 500 coins?"
                                + "\n\nNote: This feature will not persist if you uninstall Jokester,"
                                + " clear the data on Jokester, or transfer phones.");
                // Yes starts RemoveAds, and No only closes the dialog.
                alertDialog.setButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                new RemoveAds().execute();

                            }
                        }
                );

                alertDialog.setButton2(
                        "No",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {


                            }
                        }
                );

                // Dialogs are shown only while the activity is not finishing, because a window
                // cannot be added for an activity that is going away. The other dialogs below use
                // the same guard.
                if (!((Activity) context).isFinishing()) {

                    alertDialog.show();

                }

            }
        });


        infoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage("Coins can be used to add profile pictures, recover profiles from other phones,"
                        + " and feature jokes."
                        + "\n\nCoins are required for profile pictures to prevent immodest pictures from being uploaded.");
                alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {

                    }
                });

                if (!((Activity) context).isFinishing()) {

                    alertDialog.show();

                }

            }

        });

    }

    protected void onDestroy() {
        super.onDestroy();
        // adView is always created in onCreate, so this call is reached whether or not the banner
        // was shown.
        adView.destroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up button returns to HomeActivity. FLAG_ACTIVITY_CLEAR_TOP closes the activities
            // above an existing HomeActivity instead of stacking a new one on top.
            case android.R.id.home:

                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    class GetCoinCount extends AsyncTask<Void, Void, Void> {

        /**
         * The count stays 0 if the request never sets it. A result of -1 leaves the current text
         * unchanged.
         */
        private int coinCount = 0;
        protected Void doInBackground(Void... arg0) {

            MySQLAccessor sr = new MySQLAccessor();

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("name", userName));
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

            // This runs off the UI thread, which is why only onPostExecute touches views.
            coinCount = sr.getCount(nameValuePairs, "coincount.php");

            return null;

        }

        protected void onPostExecute(Void result) {

            if (coinCount != -1 && coinCountView != null) {

                coinCountView.setText(coinCount+" Coins");

            }

        }
    }

    class GetFreeCoinTime extends AsyncTask<Void, Void, Void> {

        /**
         * The reply is shown exactly as the server returns it, with no parsing, and it starts
         * empty.
         */
        private String freeTime = "";

        protected Void doInBackground(Void... arg0) {

            MySQLAccessor sr = new MySQLAccessor();

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("name", userName));
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

            freeTime = sr.postAction(nameValuePairs, "freecointime.php");

            return null;

        }

        protected void onPostExecute(Void result) {

            if (freeTimeView != null) {

                freeTimeView.setText(freeTime);

            }

        }

    }

    class RemoveAds extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute on the UI thread and cleared in the finally block of
         * onPostExecute.
         */
        ProgressDialog progressDialog;
        String result;
        protected Void doInBackground(Void... arg0) {

            MySQLAccessor sr = new MySQLAccessor();

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("name", userName));
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

            result = sr.postAction(nameValuePairs, "removeads.php");

            return null;

        }

        protected void onPreExecute() {

            // Shows an indeterminate progress dialog before the request starts, so the user sees
            // the wait.
            progressDialog = ProgressDialog.show(context, "", "Removing ads...", true);

        }

        protected void onPostExecute(Void result) {

            try {

                if ((progressDialog != null) && progressDialog.isShowing()) {

                    progressDialog.dismiss();

                }

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                // Any reply containing "removed", in any letter case, counts as success. Any other
                // reply is only shown to the user and leaves ads on.
                if (this.result.toLowerCase().contains("removed")) {

                    SharedPreferences adSettings = getSharedPreferences("Ads:off", 0);
                    SharedPreferences.Editor editor = adSettings.edit();
                    editor.putBoolean("Ads:off", true);
                    // commit writes synchronously, so the flag is stored before the restart below
                    // runs onCreate again.
                    editor.commit();


                }

                alertDialog.setMessage(this.result);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                                // Relaunches the app's launch activity with CLEAR_TOP, so onCreate
                                // runs again and reads the ad flag. This happens on OK whatever
                                // the reply was.
                                Toast.makeText(context, "Restarting Jokester...",
                                Toast.LENGTH_LONG).show();
                                PackageManager pm = getBaseContext().getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);


                        }
                });

                if (!((Activity) context).isFinishing()) {

                    alertDialog.show();

                }

            }

            catch (Exception e) {

            }

            finally {

                // The reference is dropped whether or not the block above threw, so the finished
                // task keeps no dialog.
                this.progressDialog = null;

            }

        }

    }

    class GetShareCoinsTime extends AsyncTask<Void, Void, Void> {

        private String shareTime = "";

        protected Void doInBackground(Void... arg0) {

            MySQLAccessor sr = new MySQLAccessor();

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("name", userName));
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

            shareTime = sr.postAction(nameValuePairs, "sharecoinstime.php");

            return null;

        }

        protected void onPostExecute(Void result) {

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setMessage(shareTime);
            // Share starts GetShareCoins, and Cancel only closes the dialog.
            alertDialog.setButton("Share", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        new GetShareCoins().execute();
                    }
            });

            alertDialog.setButton2(
                    "Cancel",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );

            if (!((Activity) context).isFinishing()) {

                alertDialog.show();

            }

        }

    }

    /** Reports the share to the server, then opens the share chooser. */
    class GetShareCoins extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params)    {

            MySQLAccessor sr = new MySQLAccessor();

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("name", userName));
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

            // The server's reply is not read. The share chooser opens in onPostExecute once the
            // request returns, whatever it returned.
            sr.postAction(nameValuePairs, "sharecoins.php");

            return null;

        }

        protected void onPostExecute(Void v) {

            // Builds a plain-text send intent and wraps it in a chooser, so the user picks the
            // target app.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "JOKESTER");
            i.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    "Subscribe to me on Jokester: https://play.google.com/store/apps/details?id=com.example.jokes"
            );

            startActivity(Intent.createChooser(i, "Share via"));

        }

    }

}
