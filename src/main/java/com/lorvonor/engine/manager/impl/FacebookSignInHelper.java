/*
 * Runs Facebook login in two modes, chosen by whether a LoginCallback listener is set. Without a
 * listener, a successful Facebook login sends the access token to the backend as a login. It
 * reports through the controller (onLoginSuccess, plus notifyRegisterWithIds on a first login) or
 * through a FAILED UserLoginEvent. With a listener, the token is bound to the active user's
 * account and the outcome goes to the listener, which is cleared before it is called so it fires
 * at most once. init must run before logIn or registerLoginCallback, because both use the
 * CallbackManager it creates; its handler also logs Facebook out on UserLogoutEvent.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;

import app.TivicloudController;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserLoginEvent;
import com.lorvonor.event.UserLogoutEvent;
import com.lorvonor.event.exevent.ActivityResultEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.network.BindFacebookRequest;
import com.lorvonor.network.FacebookLoginRequest;
import com.lorvonor.network.NetworkCode;
import com.lorvonor.utils.Debug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * FacebookSignInHelper - 协调 Facebook 登录与绑定流程。
 * 设置了回调时走绑定流程；若后端返回“已绑定”，则登出 Facebook 并通知回调失败。
 */
public class FacebookSignInHelper implements FacebookCallback<LoginResult> {
    /**
     * onSuccess receives the Facebook user id; onFailure receives the backend error code, or 0
     * for local failures, and the message.
     */
    public interface LoginCallback {
        void onSuccess(String facebookUserId);
        void onFailure(int errorCode, String message);
    }

    private CallbackManager callbackManager;
    /**
     * A non-null value selects the bind flow; setListener sets it, and every success or failure
     * path that reaches it resets it to null.
     */
    private LoginCallback listener;

    public void init() {
        Debug.i("TP-FacebookSignInHelper", "init");
        callbackManager = CallbackManager.Factory.create();

        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(ActivityResultEvent.class)
            @SuppressWarnings("unused")
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i("TP-FacebookSignInHelper", "onActivityResult " + event.getRequestCode());
                // This forwarding is what delivers login results to onSuccess, onCancel and
                // onError, since logIn registers this object on callbackManager.
                callbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
            }

            @Handle(UserLogoutEvent.class)
            @SuppressWarnings("unused")
            private void onUserLogout(UserLogoutEvent event) {
                Debug.w("TP-FacebookSignInHelper", "onUserLogout");
                logOutFacebook();

            }

        });
    }

    // 退出登录
    public void logOutFacebook() {
        // Any exception from the SDK is caught and only logged, so a failed logout does not
        // propagate into the logout handler or the bind error path.
        try {
            // 如果未登录则跳过
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                LoginManager.getInstance().logOut();
            }
        } catch (Exception e) {
            Debug.w("TP-FacebookSignInHelper", "logout facebook after bind conflict");
            Debug.w(e);
        }
    }


    public void handleLoginResult(LoginResult result) {
        // Precondition: after a successful login a current access token must exist, because both
        // values are read from it and not from result.
        final String accessToken = AccessToken.getCurrentAccessToken().getToken();
        final String facebookUserId = AccessToken.getCurrentAccessToken().getUserId();



        Map<String, Object> metadata = new HashMap<>();
        // tp_uid carries the Facebook user id to the backend in both the bind and login flows.
        metadata.put("tp_uid", facebookUserId);

        if (listener != null) {
            // 绑定流程
            if (TivicloudController.getInstance().getUserSession().getActiveUser() == null) {
                finishWithError(0, "no active user");
                return;
            }
            final String userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();

            new BindFacebookRequest(userId, metadata, accessToken) {

                @Override
                protected void onBindSuccess(String token) {
                    Debug.d("TP-FacebookSignInHelper", "bind facebook success");
                    // The binding is recorded in the local session before the listener is told
                    // about it.
                    TivicloudController.getInstance().getUserSession().bindFacebook(facebookUserId);
                    if (listener != null) {
                        // The listener is copied and cleared before it is called, so a callback
                        // that calls setListener for a new attempt keeps its new listener.
                        LoginCallback callback = listener;
                        listener = null;
                        callback.onSuccess(facebookUserId);
                    }
                }

                @Override
                protected void onBindFailed(int errorCode, String message) {
                    Debug.e("TP-FacebookSignInHelper", "bind facebook failed: " + message);
                    finishWithError(errorCode, message);
                }
            }.execute();
            return;
        }

        // Login flow used when no listener is set: the platform name "facebook" and the token go
        // to the backend.
        new FacebookLoginRequest("facebook", accessToken, metadata) {
            @Override
            protected void onSuccess(String userId, String displayName, String loginToken, String thirdPlatformName, String thirdPlatformUserId, Map extraData, boolean firstLogin) {
                // A first login reports through notifyRegisterWithIds as well as onLoginSuccess.
                if (firstLogin) {
                    TivicloudController.getInstance().notifyRegisterWithIds(userId, displayName, thirdPlatformName, thirdPlatformUserId);
                }
                TivicloudController.getInstance().onLoginSuccess(userId, displayName, loginToken, thirdPlatformName, thirdPlatformUserId, extraData);

            }

            @Override
            protected void onFailure(String message) {
                TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.FAILED, null));
            }
        }.execute();
    }

    public void setListener(LoginCallback listener) {
        this.listener = listener;
    }

    // 将本对象注册为 loginManager 的登录回调
    public void registerLoginCallback(LoginManager loginManager) {
        // For callers that start the login through their own LoginManager call; results still
        // arrive only through callbackManager.
        loginManager.registerCallback(callbackManager, this);
    }

    public void logIn(Activity activity) {
        LoginManager loginManager = LoginManager.getInstance();
        // The callback is registered on each call before requesting public_profile; the result
        // comes back through the forwarded activity result.
        loginManager.registerCallback(callbackManager, this);
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        handleLoginResult(loginResult);
    }

    @Override
    public void onCancel() {
        if (listener != null) {
            // The message "cancel" is not toasted by finishWithError, so a cancelled bind fails
            // quietly apart from the listener call.
            finishWithError(0, "cancel");
        } else {
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.USER_CANCEL, null));
        }
    }

    @Override
    public void onError(FacebookException error) {
        if (listener != null) {
            // A null error falls back to the message "error".
            finishWithError(0, error != null ? error.getMessage() : "error");
        } else {
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.FAILED, null));
        }
    }

    // 判断错误是否表示 Facebook 账号已被绑定
    private boolean isAlreadyBoundError(int errorCode, String message) {
        // Example: code 0 with message "Account already bound" lowercases to a string that
        // contains "already" and "bound", so the result is true; the Chinese phrase below is
        // matched as well.
        if (errorCode == NetworkCode.INFORMATION_ALREADY_EXISTS || errorCode == NetworkCode.EMAIL_HAS_BEEN_BOUND) {
            return true;
        }
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        return (lower.contains("already") && (lower.contains("bind") || lower.contains("bound"))) ||
                message.contains("已绑");
    }

    private void finishWithError(int errorCode, String message) {
        if (isAlreadyBoundError(errorCode, message)) {
            // Logging out clears the current Facebook token, so the account that is already bound
            // is not left signed in.
            logOutFacebook();
        }

        // The toast is skipped for null, empty or "cancel" (any case); every other failure,
        // including backend bind errors, is shown to the user.
        if (message != null && !message.isEmpty() && !"cancel".equalsIgnoreCase(message)) {
            TivicloudController.getInstance().showToast(message);
        }
        if (listener != null) {
            LoginCallback callback = listener;
            listener = null;
            callback.onFailure(errorCode, message);
        }
    }
}
