// Stand-in for Firebase sign-in: the user is read from the credential's id token; c gives the
// signed-in user, or null.
package com.google.firebase.auth;

import org.json.JSONException;
import org.json.JSONObject;

import y2.l_2;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser c() {
        return currentUser;
    }

    public l_2<Object> signInWithCredential(AuthCredential credential) {
        try {
            JSONObject claims = new JSONObject(credential.idToken);
            currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("email", null));
            return new l_2<Object>(currentUser, null);
        } catch (JSONException | NullPointerException e) {
            return new l_2<Object>(null, e);
        }
    }
}
