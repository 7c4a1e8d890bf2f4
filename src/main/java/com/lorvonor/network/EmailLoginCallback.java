/*
 * Turns a parsed email-login result into calls on the owning EmailLoginRequest. On success it
 * passes the handler's email and plain password along with the server's login data. On failure a
 * password error gets a localized message, and every failure is logged as a NetworkException.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import net.gardanex.NetworkException;

class EmailLoginCallback implements V1LoginResponseUtil.LoginCallback {

    final EmailLoginResponseHandler handler;

    EmailLoginCallback(EmailLoginResponseHandler handler) {
        this.handler = handler;
    }


    @Override
    public void onSuccess(V1LoginResponseUtil.LoginData loginData) {
        // An address that fails the request's isValidEmail check goes in the loginName slot with
        // an empty userName. A valid one fills userName and leaves loginName empty.
        if (!handler.request.isValidEmail(handler.email)) {
            handler.request.onSuccess("", handler.email, handler.password, loginData.userId, loginData.displayName, loginData.loginToken,  loginData.extraData);
        } else {
            handler.request.onSuccess(handler.email, "", handler.password, loginData.userId, loginData.displayName, loginData.loginToken,  loginData.extraData);
        }

    }

    @Override
    public void onFailed(int code, String msg) {
        // Only USERNAME_PASSWORD_ERROR swaps the server text for the localized one; other codes
        // keep the server message.
        if (code == NetworkCode.USERNAME_PASSWORD_ERROR)
            handler.request.onFailure(code, TivicloudString.network_login_password_incorrect);
        else
            handler.request.onFailure(code, msg);
        Debug.e(new NetworkException("LoginRequest", msg, code));
    }


}
