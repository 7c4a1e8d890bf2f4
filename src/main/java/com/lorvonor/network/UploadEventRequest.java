/*
 * Reports a sharing event for the current user to the upload_event endpoint. The constructor reads
 * the host app's package name and version through the given activity. It then sends the user's
 * credentials, the game identity from shareInfo, and the caller's upload type and data. The
 * callback calls onUploadSuccess on code 0, and otherwise calls onUploadFailed with the server msg
 * or the code as text. Its path is written inline and carries no version suffix.
 */
package com.lorvonor.network;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.TivicloudController;
import com.lorvonor.entity.ShareInfo;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadEventRequest extends SdkRequest {

    /**
     * 上报fb分享事件
     * @param shareInfo 分享信息
     * @param uploadType 上报类型
     * @param uploadData 上报数据
     */
    public UploadEventRequest(Activity activity, ShareInfo shareInfo, String uploadType, String uploadData) {

        // packageName is assigned before getPackageInfo runs, so a NameNotFoundException leaves
        // only versionName null, which is then sent as package_version.
        String packageName = null;
        String versionName = null;
        try {
            packageName = activity.getApplicationContext().getApplicationInfo().packageName;
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getApplicationInfo().packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(e);
        }

        // The path has no GlobalConfig.versionName suffix, unlike the UrlPaths entries used by the
        // other requests.
        setUrl(NetworkUtil.getBaseUrl() + "/api/fbshare/upload_event");

        // This reads getCurrentUser where the other requests use getActiveUser, and it must return
        // a non-null user here.
        addParam("user_id", TivicloudController.getInstance().getUserSession().getCurrentUser().getUserId());
        addParam("login_token", TivicloudController.getInstance().getUserSession().getCurrentUser().getToken());
        addParam("game_user_id", shareInfo.getGameUserId());
        addParam("game_user_name", shareInfo.getGameUsername());
        addParam("game_server_id", shareInfo.getServerId());
        addParam("game_server_name", shareInfo.getServerName());
        // idfa is always sent as an empty string.
        addParam("idfa", "");
        addParam("package_name", packageName);
        addParam("package_version", versionName);
        addParam("upload_type", uploadType);
        addParam("upload_data", uploadData);
        // The same game extra string is sent under both extra_data and game_extra.
        addParam("extra_data", shareInfo.getGameExtra());
        addParam("game_extra", shareInfo.getGameExtra());

        loadingMessage = TivicloudString.network_loading_login;
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                // The code is logged at error level for every response, including successes.
                Debug.e("resultData","JavascriptInterface  code=" + code);
                JSONObject data = result.getData();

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
                    onUploadFailed(result.getCode(), NetworkUtil.getCommonErrorMessage(result.getCode(), msg));
                    Debug.e(new NetworkException("UploadEventRequest", msg, code));
                } else {
                    onUploadSuccess();
                }
            }
        });
    }

    protected abstract void onUploadSuccess();

    protected abstract void onUploadFailed(int errorCode, String msg);

}
