/*
 * Asks the server for the share list of the current user, sending game details from a ShareInfo,
 * the host app's package name and version, and a tab selector. The callback passes the raw "data"
 * string of a reply under NetworkCode.PARSE_JSON_ERROR to onDataReceived. Every other reply
 * becomes onError, with a message taken from the server or a generic one.
 */
package com.lorvonor.network;

import android.app.Activity;
import android.content.pm.PackageManager;

import app.TivicloudController;

import com.lorvonor.entity.ShareInfo;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookShareListRequest extends SdkRequest{

    protected abstract void onError(int code, String info);

    /**
     * @param data data属性里的JSON数据
     */
    protected abstract void onDataReceived(String data);

    public FacebookShareListRequest(final Activity activity,final ShareInfo info , String tab){
        String packageName = null;
        String packageVersion = null;
        // If getPackageInfo throws, packageName is already set but packageVersion stays null, and
        // both are still added as parameters.
        try {
            packageName = activity.getApplicationContext().getApplicationInfo().packageName;
            packageVersion = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName,0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(e);
        }
        setUrl(NetworkUtil.getBaseUrl() + "/api/fbshare/get_share_list");
        // getCurrentUser() is dereferenced directly, so a current user must exist before this
        // request is built.
        addParam("user_id", TivicloudController.getInstance().getUserSession().getCurrentUser().getUserId());
        addParam("login_token", TivicloudController.getInstance().getUserSession().getCurrentUser().getToken());
        addParam("game_user_id",info.getGameUserId());
        addParam("game_user_name",info.getGameUsername());
        addParam("game_server_id",info.getServerId());
        addParam("game_server_name",info.getServerName());
        addParam("game_extra",info.getGameExtra());
        addParam("idfa","");
        addParam("package_name", packageName);
        addParam("package_version", packageVersion);
        // An empty tab is sent as "0". tab must not be null, because equals is called on it.
        if(tab.equals("")){
            addParam("tab", "0");
        }else{
            addParam("tab", tab);
        }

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
                    } catch (Exception e) {
                        Debug.w("FacebookShareListRequest","JSONException");
                        Debug.w(e);
                        onError(retCode, NetworkUtil.getCommonErrorMessage(retCode, null));
                    }

                }else{
                    if(data != null && data.has("msg")){
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // msg is null when the reply has no "msg" field or it cannot be read, which
                    // leaves getCommonErrorMessage to choose the text.
                    onError(retCode, NetworkUtil.getCommonErrorMessage(retCode, msg));
                    Debug.e(new NetworkException("FacebookShareListRequest",msg,retCode));
                }
            }


        });

    }


}
