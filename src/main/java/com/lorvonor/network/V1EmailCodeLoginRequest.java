/*
 * Logs in or registers by email and verification code at the v1 login endpoint. The response is
 * parsed by V1LoginResponseUtil, and this class adapts its callback. On success it records a
 * REGISTER tracking event for new users before calling onLoginSuccess. On failure it calls
 * onLoginFailed and logs a NetworkException.
 */
package com.lorvonor.network;

import app.TivicloudController;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;

import net.gardanex.NetworkException;

import java.util.Map;

/**
 * Email验证码登录请求
 *
 */
public abstract class V1EmailCodeLoginRequest extends SdkRequest {

    protected abstract void onLoginSuccess(String userId, String displayName,
                                           String loginToken, Map extraData, boolean isNewRegister);

    protected abstract void onLoginFailed(int errorCode, String errorMessage);

    public V1EmailCodeLoginRequest(String email, String verifyCode) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1LoginPath);
        
        //登录类型 1=>Email
        addParam("login_type", String.valueOf(1));
        addParam("email", email);
        addParam("verify_code", verifyCode);
        
        loadingMessage = TivicloudString.network_loading_login;
        setCallback(new Response() {
            @Override
            public void onResponse(final Result result) {
                V1LoginResponseUtil.parseLoginResponse(result, new V1LoginResponseUtil.LoginCallback() {
                    @Override
                    public void onSuccess(V1LoginResponseUtil.LoginData loginData) {
                        // isNewUser is true only for is_new_user equal to 2. The event is tracked
                        // before the hook runs, so it is recorded even if onLoginSuccess throws.
                        if (loginData.isNewUser) {
                            TivicloudController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent("REGISTER")
                                    .addParam("userId", loginData.userId));
                        }
                        // The third-party platform fields of LoginData are not passed on to this
                        // hook.
                        onLoginSuccess(loginData.userId, loginData.displayName, loginData.loginToken, 
                                      loginData.extraData, loginData.isNewUser);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        onLoginFailed(errorCode, errorMessage);
                        Debug.e(new NetworkException("V1EmailCodeLoginRequest", errorMessage, errorCode));
                    }
                });
            }
        });
    }
}
