/*
 * Shared helpers used by the requests: picking the API host, checking whether a page belongs to
 * the platform's own hosts, choosing an error text, and turning a parameter map into the encrypted
 * request body. The URL helpers read GlobalConfig and the controller's debug flag on every call
 * and cache nothing, so a change to either takes effect on the next request.
 */
package com.lorvonor.network;

import android.net.Uri;
import android.util.Base64;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.utils.Debug;
import com.utils.EncryptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
    public static String getBaseUrl() {
        // A non-empty cdnUrl selects the api host even in debug mode, and only its presence
        // matters because its value is not used. Without it, debug mode picks the test host over
        // http, and otherwise the service host is used.
        if (GlobalConfig.cdnUrl != null && !GlobalConfig.cdnUrl.isEmpty()) {
            return "https://api." + GlobalConfig.baseUrl;
        } else {
            if(TivicloudController.debugMode){
                return  "http://test."  + GlobalConfig.baseUrl;
            }else{
                return "https://service." + GlobalConfig.baseUrl;
            }
        }
    }

    public static String getMessageUrl() {
        return "https://message." + GlobalConfig.baseUrl;
    }

    /**
     * True for a page of the platform's own hosts, the scheme, host and port of getBaseUrl or
     * getMessageUrl: only such pages may use the SDK's script bridges.
     */
    public static boolean isPlatformUrl(String url) {
        for (String platformUrl : new String[]{getBaseUrl(), getMessageUrl()}) {
            if (isSameOrigin(Uri.parse(platformUrl), url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when url has the scheme, host and port of origin.
     */
    public static boolean isSameOrigin(Uri origin, String url) {
        if (origin == null || url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(uri.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(uri.getHost())
                && origin.getPort() == uri.getPort();
    }

    /**
     * The server text is preferred. A null or empty msg falls back to the code itself, so (-104,
     * "") gives "-104".
     */
    public static String getCommonErrorMessage(int errorCode, String msg) {
        if (msg != null && !msg.isEmpty()) {
            return msg;
        } else {
            return errorCode + "";
        }
    }

    public static String encodeRequest(Map params) {
        // This mutates the caller's map: in start-service or debug mode, testing=1 is added before
        // serializing.
        if(GlobalConfig.startServiceEnabled || TivicloudController.debugMode){
            params.put("testing","1");
        }
        JSONObject jsonObject = new JSONObject(params);
        String postContent = null;
        try {
            Debug.d("params : " + jsonObject.toString());
            // The steps are: URL-encode the JSON as UTF-8, sign the encoded text with the app key
            // appended, wrap sign and data in a JSON object, encrypt that with nativeAES, and
            // Base64-encode the bytes. postContent is set only at the end, so an
            // UnsupportedEncodingException makes this return null.
            String dataEncode = URLEncoder.encode(jsonObject.toString(), "UTF-8");
            String sign = EncryptUtil.encryptString(dataEncode + TivicloudController.getInstance().getAppKey());
            JSONObject postParam = new JSONObject();
            try {
                postParam.put("sign", sign);
                postParam.put("data", dataEncode);
            } catch (JSONException e) {
                Debug.w("NetworkUtil", "JSONException");
                Debug.w(e);
            }
            byte[] result = EncryptUtil.nativeAES(postParam.toString());
            // Base64.DEFAULT breaks long output into lines, so the returned body may contain
            // newlines.
            byte[] base64Data = Base64.encode(result, Base64.DEFAULT);
            postContent = new String(base64Data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Debug.w("NetworkUtil", "UnsupportedEncodingException");
            Debug.w(e);
        }
        return postContent;
    }
}
