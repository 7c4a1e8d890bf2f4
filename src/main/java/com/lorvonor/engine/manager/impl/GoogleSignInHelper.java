/*
 * Signs a user in with Google and exchanges the resulting ID token for a backend login. init
 * builds a GoogleSignInClient that requests an ID token for the configured server client id plus
 * the email, and registers an event handler. init must run before signIn, which launches the
 * client's sign-in intent with request code 9002. The handler picks that code out of
 * ActivityResultEvents, reads the account from the result intent and sends a GoogleLoginRequest.
 * Its outcome reaches the controller as onLoginSuccess (preceded by notifyRegisterWithIds on a
 * first login) or as a FAILED UserLoginEvent, and the same handler signs the client out on
 * UserLogoutEvent.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;
import android.content.Intent;

import app.TivicloudController;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
import com.lorvonor.event.Handle;
import com.lorvonor.event.PlatformReleaseEvent;
import com.lorvonor.event.UserLoginEvent;
import com.lorvonor.event.UserLogoutEvent;
import com.lorvonor.event.exevent.ActivityResultEvent;
import com.lorvonor.event.exevent.ActivityStartEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.network.GoogleLoginRequest;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.util.HashMap;
import java.util.Map;

/**
 * GoogleSignIn 封装：负责初始化 Google 登录、处理登录回调并向后端发起 GOOGLE 登录请求。
 */
public class GoogleSignInHelper {

    /**
     * Set by init; the logout handler checks it for null before signing out.
     */
    private GoogleSignInClient signInClient;

    private static String TAG = "GoogleSignInHelper";

    public void signIn(Activity activity ){
        Intent signInIntent = signInClient.getSignInIntent();
        // 9002 must match the check in the ActivityResultEvent handler; if only one of them
        // changes, the sign-in result is never handled.
        startActivityForResult(activity, signInIntent, 9002);
    }

    public void init(Activity activity) {
        Debug.i(TAG, "init");

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(TR.string.server_client_id))
                .requestEmail()
                .build();

        signInClient = GoogleSignIn.getClient(activity,gso);

        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(ActivityResultEvent.class)
            @SuppressWarnings("unused")
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i(TAG, "onActivityResult");
                // Results with other request codes belong to other flows and are ignored here.
                if (event.getRequestCode() == 9002) {
                    // The Task returned from this call is always completed, no need to attach a listener.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(event.getData());
                    handleSignInTask(task);
                }
            }

            @SuppressWarnings("unused")
            @Handle(ActivityStartEvent.class)
            private void onActivityStart(ActivityStartEvent event) {
                Debug.i(TAG, "onActivityStart");
                GoogleSignIn.getLastSignedInAccount(activity);
            }

            @Handle(PlatformReleaseEvent.class)
            @SuppressWarnings("unused")
            private void onPlatformRelease(PlatformReleaseEvent event) {
                Debug.i(TAG, "PlatformReleaseEvent");
            }

            @Handle(UserLogoutEvent.class)
            @SuppressWarnings("unused")
            private void onUserLogout(UserLogoutEvent event) {
                if (signInClient != null) {
                    // 退出登录
                    signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            Debug.i(TAG, "onUserLogout   result :" + task.toString());
                        }
                    });
                }

            }
        });
    }


    private void handleSignInTask(Task<GoogleSignInAccount> task) {
        try {
            // getResult rethrows a failed sign-in, including a user cancel, as ApiException, which
            // the catch below handles.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            String idToken = account.getIdToken();
            Map<String, Object> metadata = new HashMap<>();
            // tp_uid carries the Google account id, as the Facebook flow does with its user id.
            metadata.put("tp_uid", account.getId());
            //普通登录
            new GoogleLoginRequest("google", idToken, metadata) {
                @Override
                protected void onSuccess(String userId, String displayName, String loginToken, String thirdPlatformName, String thirdPlatformUserId, Map extraData, boolean firstLogin) {
                    if (firstLogin) {
                        TivicloudController.getInstance().notifyRegisterWithIds(userId, displayName, thirdPlatformName, thirdPlatformUserId);
                    }
                    TivicloudController.getInstance().onLoginSuccess(userId, displayName, loginToken, thirdPlatformName, thirdPlatformUserId, extraData);

                }

                @Override
                protected void onFailure(String errorMessage) {
                    Debug.w(TAG, "onLoginFailed = " + errorMessage);
                    TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.FAILED, null));
                }
            }.execute();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Debug.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }
    /**
     * A null intent returns without launching anything; otherwise the activity starts it with the
     * given request code.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return; // null Intent can't be launched
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
