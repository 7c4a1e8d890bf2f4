/*
 * Queries the server with a user id and an order id, together with app, channel, package and
 * language details. When the result code is NetworkCode.PARSE_JSON_ERROR, the reply's "data"
 * string goes to onDataReceived. Other codes go to onError, with the server's "msg" when readable,
 * and a NetworkException is then logged.
 */
package com.lorvonor.network;

import android.app.Activity;
import android.content.pm.PackageManager;

import app.TivicloudController;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelectRequest extends SdkRequest {

    protected abstract void onError(int code, String info);

    /**
     *
     * @param data data属性里的JSON数据
     */
    protected abstract void onDataReceived(String data);

    public SelectRequest(Activity activity, String userId, String sevengaOrderId) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.selectPath);

        String packageName = null;
        String packageVersion = null;
        try {
            packageName = activity.getApplicationContext().getApplicationInfo().packageName;
            // If getPackageInfo throws, packageName is kept and packageVersion is sent as null.
            packageVersion = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName,0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	Debug.e(e);
        }
        // These keys repeat values that SdkRequest already added from the same sources; adding
        // them again overwrites the earlier map entries.
        addParam("app_id", TivicloudController.getInstance().getAppId());
        addParam("channel_id", TivicloudController.getInstance().getChannelId());
        addParam("user_id", userId);
        addParam("sevenga_order_id", sevengaOrderId);
        addParam("package_name", packageName);
        addParam("package_version", packageVersion);
        addParam("lang", TivicloudController.getInstance().getLocale());

        loadingMessage = TivicloudString.network_loading_login;

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int retCode = result.getCode();
                JSONObject data = result.getData();
                String msg = null;

                if (retCode == NetworkCode.PARSE_JSON_ERROR){
                    try {
                        String dataString = data.getString("data");
                        onDataReceived(dataString);
                    } catch (JSONException e) {
                        Debug.w("SelectRequest","JSONException");
                        Debug.w(e);
                        onError(retCode, NetworkUtil.getCommonErrorMessage(retCode, null));
                    }

                } else {
                    // A missing data object or unreadable "msg" keeps msg null, so the error text
                    // comes from the code alone.
                    if (data != null && data.has("msg")){
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    onError(retCode, NetworkUtil.getCommonErrorMessage(retCode, msg));
                    Debug.e(new NetworkException("SelectRequest",msg,retCode));
                }
            }
        });
    }
}
