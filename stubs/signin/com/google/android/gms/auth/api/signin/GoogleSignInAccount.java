// Stand-in for Google Sign-In's GoogleSignInAccount: not the real SDK. The local test account,
// with id token "local:" + id; it never expires.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public String getIdToken() { return "local:" + id; }

    public boolean isExpired() { return false; }
}
