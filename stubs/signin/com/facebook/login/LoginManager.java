// Stand-in for the Facebook SDK's LoginManager: not the real SDK. A login opens
// stubs.signin.ContaLocalActivity for a result; the result reaches the registered callback
// through CallbackManager.onActivityResult, as with the SDK.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.signin.ContaLocalActivity;

/**
 * Opens the local account screen for a login and hands its result to the callback registered per
 * CallbackManager (cancel, success with the current token, or error); unlike the SDK, the
 * requested permissions are ignored.
 */
public class LoginManager {

    public static final int REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() { return instance; }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(ContaLocalActivity.intent(activity, "facebook"), REQUEST_CODE);
    }

    public void logOut() {
        ContaLocalActivity.desconectar(ContaLocalActivity.app(), "facebook");
    }

    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = callbacks.get(callbackManager);
        }
        if (requestCode != REQUEST_CODE || callback == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (resultCode == Activity.RESULT_OK && token != null)
            callback.onSuccess(new LoginResult(token));
        else
            callback.onError(new FacebookException("Login falhou (resultado " + resultCode + ")"));
        return true;
    }
}
