/*
 * A one-shot task that posts the vote fields to rate.php off the main thread and then toasts
 * whatever text came back. The context passed in must be an Activity, because onPostExecute casts
 * it to check isFinishing.
 */
package davis.jokes;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends a vote on a joke, +1, -1, or 0 to take the vote back, and shows the server's reply.
 */
public class Rate extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final Joke joke;
    private final String userName, deviceId;
    private final int value;
    /**
     * Written in doInBackground and read in onPostExecute. It is null when the server couldn't be
     * reached.
     */
    private String responseText;

    public Rate(Context context, Joke joke, String userName, String deviceId, int value) {
        this.context = context;
        this.joke = joke;
        this.userName = userName;
        this.deviceId = deviceId;
        this.value = value;
    }

    @Override
    protected Void doInBackground(Void... args) {
        MySQLAccessor accessor = new MySQLAccessor();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", userName));
        params.add(new BasicNameValuePair("deviceid", deviceId));
        // The id and length together identify the joke, since long and short jokes are sent with
        // separate lengths (1 for long).
        params.add(new BasicNameValuePair("jokeid", "" + joke.id));
        params.add(new BasicNameValuePair("length", "" + joke.length));
        params.add(new BasicNameValuePair("by", "" + value));
        responseText = accessor.postAction(params, "rate.php");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The cast requires an Activity context. The toast is skipped once the activity is
        // finishing, and it uses the application context so it does not hold on to the activity.
        if (!((Activity) context).isFinishing()) {
            Toast.makeText(context.getApplicationContext(), responseText, Toast.LENGTH_SHORT).show();
        }
    }
}
