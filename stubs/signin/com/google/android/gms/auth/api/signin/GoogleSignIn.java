// Stand-in for Google Sign-In's GoogleSignIn: not the real SDK. The signed-in state of the local
// test account lives in the "Configuracoes" prefs (stubs.signin.ContaLocalActivity).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import stubs.signin.ContaLocalActivity;

public final class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return ContaLocalActivity.conectado(context, "google") ? new GoogleSignInAccount(ContaLocalActivity.id(context)) : null;
    }

    // A result without the account (back pressed, RESULT_CANCELED) is a cancelled sign-in.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = (data != null) ? data.getStringExtra("id") : null;
        return (id != null) ? Tasks.forResult(new GoogleSignInAccount(id)) : Tasks.<GoogleSignInAccount>forException(new ApiException(12501));
    }
}
