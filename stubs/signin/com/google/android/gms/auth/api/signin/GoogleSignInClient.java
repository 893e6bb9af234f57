// Stand-in for Google Sign-In's GoogleSignInClient: not the real SDK. Signs in the local test
// account through stubs.signin.ContaLocalActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import stubs.signin.ContaLocalActivity;

/**
 * Signs the local test account in or out through shared prefs, with no network call.
 */
public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return (account != null) ? Tasks.forResult(account) : Tasks.<GoogleSignInAccount>forException(new ApiException(4));
    }

    public Intent getSignInIntent() {
        return ContaLocalActivity.intent(context, "google");
    }

    public Task<Void> signOut() {
        ContaLocalActivity.desconectar(context, "google");
        return Tasks.forResult(null);
    }
}
