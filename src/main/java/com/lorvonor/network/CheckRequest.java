/*
 * Fetches the server-side configuration for this app, identified by its package name, version name
 * and version code from the package manager. Every response, success or not, is first passed to a
 * new ServerConfig built from its data. An exception there is only logged, so the code check still
 * runs. Code 0 then calls onCheckSuccess with the code and data, and any other code calls
 * onCheckFailed with the server msg or the code as text.
 */
package com.lorvonor.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.ServerConfig;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckRequest extends SdkRequest {

    public CheckRequest() {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.serverPath + GlobalConfig.versionName);
        Context context = TivicloudController.getInstance().getCurrentContext();
        String packageName = context.getApplicationInfo().packageName;
        PackageInfo packageInfo = null;
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.w("CheckRequest", "Cannot get PackageInfo.");
            Debug.w(e);
        }

        addParam("package_name", packageName);
        addParam("version_name", packageInfo.versionName);
        // The int versionCode is turned into a string by concatenating it with an empty string,
        // for example 42 becomes "42".
        addParam("version_code", packageInfo.versionCode + "");
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                try {
                    // The constructed object is not stored here. Construction is attempted on
                    // error codes too, and with whatever data the result holds.
                    new ServerConfig(data);
                } catch (Exception e) {
                    Debug.e(new NetworkException("CheckVersionRequest", e.getLocalizedMessage(), code));
                }

                if (code != 0) {
                    String msg = null;
                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    onCheckFailed(code, NetworkUtil.getCommonErrorMessage(code, msg));
                    Debug.e(new NetworkException("CheckRequest", msg, code));
                } else {
                    onCheckSuccess(code, data);
                }
            }
        });
    }

    protected abstract void onCheckFailed(int code, String msg);

    protected abstract void onCheckSuccess(int code, JSONObject data);
}
