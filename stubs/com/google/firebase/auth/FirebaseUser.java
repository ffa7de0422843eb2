// Stand-in for a Firebase user: s gives its uid, l its email.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String s() {
        return uid;
    }

    public String l() {
        return email;
    }
}
