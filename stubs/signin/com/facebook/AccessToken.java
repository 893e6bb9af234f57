// Stand-in for the Facebook SDK's AccessToken: not the real SDK. The current token is the local
// test account while it is signed in (stubs.signin.ContaLocalActivity).
package com.facebook;

import android.content.Context;

import stubs.signin.ContaLocalActivity;

public class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        Context ctx = ContaLocalActivity.app();
        if (!ContaLocalActivity.conectado(ctx, "facebook")) return null;
        String id = ContaLocalActivity.id(ctx);
        return new AccessToken("local:" + id, id);
    }

    public String getUserId() { return userId; }

    public String getToken() { return token; }
}
