/*
 * Signs a user in with Google, turns that Google account into a Firebase user, and links the
 * account to the server record of a device. The caller drives sign-in. ensureSignedIn either
 * reports the current Firebase user at once or hands a sign-in intent to the listener. The
 * listener must launch that intent and pass the returned data to handleSignInResult. That data
 * becomes a Firebase credential, and the outcome reaches the listener through onAccountResult,
 * with both values null on any failure. Linking stores the device id in the Settings preferences
 * and posts the values on a background task. When the reply contains "linked", it re-registers the
 * device for notifications and runs the optional callback.
 */
package davis.jokes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import davis.jokes.PushNotifications.JokesterFirebaseMessagingService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleAccountCreation {
    private GoogleAccountCreationListener listener;
    private GoogleSignInClient signInClient;
    private FirebaseAuth firebaseAuth;
    /**
     * Callback for the sign-in flow: onSignInIntent asks the caller to launch the Google chooser,
     * and onAccountResult delivers the Firebase uid and email, or two nulls when any step fails.
     */
    public interface GoogleAccountCreationListener {
        void onSignInIntent(Intent signInIntent);

        void onAccountResult(String id, String email);
    }

    // Constructors
    public GoogleAccountCreation(Context context, GoogleAccountCreationListener listener) {
        this.listener = listener;

        // The client asks for an ID token as well as the email, because firebaseAuthWithGoogle
        // builds its Firebase credential from acct.getIdToken(), which stays null unless requested
        // here.
        this.signInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build());

        // Initialize Firebase auth
        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * Second half of sign-in: it wraps the Google ID token in a Firebase credential, with no
     * access token (hence null), and signs in asynchronously. On success the listener gets the uid
     * and email of firebaseAuth's current user, otherwise two nulls.
     */
    private void firebaseAuthWithGoogle(final Activity context, GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Passing the Activity to addOnCompleteListener scopes the listener to it, so the callback
        // is dropped if that Activity stops before the task completes.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(context, new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        // Read the user from firebaseAuth rather than from the task
                        if (task.isSuccessful()) {
                            // User signed in successfully
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                            listener.onAccountResult(firebaseUser.getUid(), firebaseUser.getEmail());
                        } else {
                            // Sign in failed
                            listener.onAccountResult(null, null);
                        }
                    }
                });
    }

    /**
     * Only reached from ensureSignedIn when no Firebase user exists; the caller must launch the
     * intent for a result and feed that result into handleSignInResult.
     */
    private void startSignInIntent() {
        Intent signInIntent = signInClient.getSignInIntent();
        listener.onSignInIntent(signInIntent);
    }

    /**
     * Reads the cached Firebase user without starting sign-in, so it returns null until a sign-in
     * has completed.
     */
    public String getUserEmail() {
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        if (firebaseUser == null)
            return null;
        else
            return firebaseUser.getEmail();
    }

    /**
     * Expects the data Intent returned by the activity launched from onSignInIntent. getResult
     * throws ApiException when Google sign-in fails or is cancelled, which maps to the same null
     * pair as a failed Firebase sign-in.
     */
    public void handleSignInResult(final Activity context, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // Google signed in successfully, authenticate with firebase
            GoogleSignInAccount account = task.getResult(ApiException.class);
            firebaseAuthWithGoogle(context, account);
        } catch (ApiException e) {
            // Google sign in failed
            listener.onAccountResult(null, null);
        }
    }

    /**
     * The values of the latest link. Each LinkAccount copies them when it is made, so a second
     * link started before the first finishes does not change what the first sends.
     */
    Context context;
    String name, oldId, deviceId, email;

    public void linkAccount(Context context, String name, String oldId, String deviceId, String email) {
        linkAccountWithCallback(context, name, oldId, deviceId, email, null);
    }

    /**
     * The device id is saved locally before the network call, so it stays stored even if the link
     * then fails. commit writes synchronously on the calling thread, and the callback runs only
     * after a successful link.
     */
    public void linkAccountWithCallback(Context context, String name, String oldId, String deviceId, String email, Runnable callback) {
        this.context = context;
        this.name = name;
        this.oldId = oldId;
        this.deviceId = deviceId;
        this.email = email;
        SharedPreferences newSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = newSettings.edit();
        editor.putString("deviceid", deviceId);
        editor.commit();

        // Each call builds a new task, since an AsyncTask instance can execute only once.
        LinkAccount linkAccount = new LinkAccount(callback);
        linkAccount.execute();
    }

    /**
     * Posts the four values in doInBackground, then handles the reply in onPostExecute on the main
     * thread, where the Toast and the notification registration happen.
     */
    private class LinkAccount extends AsyncTask<Void, Void, Void> {
        String response;
        Runnable callback;
        Context context = GoogleAccountCreation.this.context;
        String name = GoogleAccountCreation.this.name, oldId = GoogleAccountCreation.this.oldId,
                deviceId = GoogleAccountCreation.this.deviceId, email = GoogleAccountCreation.this.email;

        LinkAccount(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MySQLAccessor sqlAccessor = new MySQLAccessor();
            ArrayList<NameValuePair> params2;
            params2 = new ArrayList<NameValuePair>();
            params2.add(new BasicNameValuePair("name", name));
            params2.add(new BasicNameValuePair("deviceid", deviceId));
            params2.add(new BasicNameValuePair("oldid", oldId));
            params2.add(new BasicNameValuePair("email", email));
            // The raw reply is kept in a field for onPostExecute to inspect; the Void result
            // carries nothing.
            response = sqlAccessor.postAction(params2, "linkaccount.php");
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Success is a case-insensitive substring match, so any reply containing "linked",
            // e.g. "Account Linked", counts. Anything else shows a Toast and skips the callback.
            if (response.toLowerCase().contains("linked")) {
                // Account successfully updated
                JokesterFirebaseMessagingService notificationService = new JokesterFirebaseMessagingService();
                // The registration is reset and then made again for the linked name and device id,
                // with a fresh service instance for each step.
                notificationService.resetRegistration(context);
                notificationService = new JokesterFirebaseMessagingService();
                // Register the device with the linked account
                notificationService.registerDevice(context, name, deviceId);

                if (callback != null)
                    callback.run();
            } else {
                // Error
                Toast.makeText(context, "Error connecting", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The return value tells the caller whether to wait for an activity result. True means the
     * account arrives later through handleSignInResult. False means onAccountResult has already
     * been called synchronously with the current user.
     */
    public boolean ensureSignedIn() {
        // If the user is not signed in with google, this starts the sign-in intent and the method returns true.
        // Otherwise it returns false.
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        if (firebaseUser == null) {
            startSignInIntent();
            return true;
        } else {
            listener.onAccountResult(firebaseUser.getUid(), firebaseUser.getEmail());
            return false;
        }
    }
}
