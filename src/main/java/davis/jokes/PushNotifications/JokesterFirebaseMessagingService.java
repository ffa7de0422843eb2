/*
 * Registers the user's name and device id with the server's registerdevice.php on a background
 * thread. Back on the main thread, a reply that contains "registered" in any letter case stores
 * the name under "registration" in the "Settings" preferences. A null or other reply leaves the
 * stored value unchanged. resetRegistration removes that key. commit writes synchronously, so the
 * change has been written by the time the call returns.
 */
package davis.jokes.PushNotifications;

import android.content.Context;
import android.os.AsyncTask;

import davis.jokes.MySQLAccessor;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this device with the server for pushes under the user's name, and remembers the
 * registration in the "Settings" preferences.
 */
public class JokesterFirebaseMessagingService {
    private static final String REGISTRATION_KEY = "registration";

    public void resetRegistration(Context context) {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().remove(REGISTRATION_KEY).commit();
    }

    public void registerDevice(final Context context, final String name, final String deviceId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("name", name));
                params.add(new BasicNameValuePair("deviceid", deviceId));
                return new MySQLAccessor().postAction(params, "registerdevice.php");
            }

            @Override
            protected void onPostExecute(String reply) {
                // A null reply, which is what postAction returns when the server can't be reached,
                // is skipped before toLowerCase is called.
                if (reply != null && reply.toLowerCase().contains("registered")) {
                    context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                            .putString(REGISTRATION_KEY, name).commit();
                }
            }
        }.execute();
    }
}
