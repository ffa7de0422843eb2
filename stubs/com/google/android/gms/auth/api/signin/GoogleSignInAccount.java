// Stand-in for a signed-in Google account: its id token holds the account's claims as JSON.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String id, String email) {
        try {
            idToken = new JSONObject().put("sub", id).put("email", email).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getIdToken() {
        return idToken;
    }
}
