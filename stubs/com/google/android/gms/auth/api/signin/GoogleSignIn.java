// Stand-in for Google sign-in. The sign-in intent's result carries the account that the phone
// signed into as the extras "id" and "email"; a result without an account fails with y1.b_2.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import y1.b_2;
import y2.l_2;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static l_2<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return new l_2<>(null, new b_2("Sign-in was cancelled or failed"));
        }
        return new l_2<>(new GoogleSignInAccount(id, data.getStringExtra("email")), null);
    }
}
