/*
 * Builds an email login call to the v1 login path with login type 4, the email and the MD5 of the
 * password, and shows a login loading message.
 */
package com.lorvonor.network;

import com.lorvonor.utils.TivicloudString;
import app.security.Md5Util;

import java.util.Map;

public abstract class EmailLoginRequest extends SdkRequest {

    public EmailLoginRequest(String email, String password) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1LoginPath);
        addParam("login_type", String.valueOf(4));
        addParam("email", email);
        addParam("password", Md5Util.md5(password));
        loadingMessage = TivicloudString.network_loading_login;
        // The handler keeps the unhashed password so that onSuccess can hand it back to the
        // subclass.
        setCallback(new EmailLoginResponseHandler(this, email, password));
    }


    protected abstract void onSuccess(String userName, String loginName, String password, String userId, String displayName, String loginToken, Map otherData);

    protected abstract void onFailure(int errorCode, String message);
}
