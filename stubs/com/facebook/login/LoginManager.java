// Stand-in for the Facebook SDK's LoginManager (com.facebook.login); the real SDK is not available here.
// Login ends as cancelled unless a test set the result with setNextLoginResult. The login intent names no
// activity; it is started for result with the SDK's login request code and carries that result, as the login
// screen would return it. Whoever plays the screen (a test: the started intent back as the result data, with
// RESULT_OK) delivers the activity result; the host forwards it to the CallbackManager, which hands it to the
// callback registered here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_USER_ID = "user_id";

    private static final LoginManager instance = new LoginManager();
    private static String nextAccessToken;
    private static String nextUserId;

    /**
     * For tests: the access token and user id the next login hands back (a null token: the login is
     * cancelled). It is used up by the next logInWithReadPermissions.
     */
    public static synchronized void setNextLoginResult(String accessToken, String userId) {
        nextAccessToken = accessToken;
        nextUserId = userId;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
                        if (resultCode == Activity.RESULT_OK && token != null) {
                            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
                            AccessToken.setCurrentAccessToken(accessToken);
                            callback.onSuccess(new LoginResult(accessToken));
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        synchronized (LoginManager.class) {
            if (nextAccessToken != null) {
                intent.putExtra(EXTRA_ACCESS_TOKEN, nextAccessToken);
                intent.putExtra(EXTRA_USER_ID, nextUserId);
            }
            nextAccessToken = null;
            nextUserId = null;
        }
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }
}
