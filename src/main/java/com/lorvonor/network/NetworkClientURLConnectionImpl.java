/*
 * Sends a request with HttpURLConnection and turns every outcome into a Response.Result for the
 * request's callback. It form-encodes the parameters, posts them or appends them to the URL, and
 * reads the body. Status 200 or 302 is parsed into a result code and data; an encrypted "response"
 * field is decrypted first. Transport errors map to NetworkCode values. If the request is
 * cancelled while in flight, the callback is not called.
 */
package com.lorvonor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.TivicloudController;
import com.lorvonor.utils.Debug;
import app.security.AesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkClientURLConnectionImpl extends NetworkClient {


    protected NetworkClientURLConnectionImpl() {
        // Sets the default SSL socket factory for all HttpsURLConnection instances in the process,
        // and does so again on every construction.
        HttpsURLConnection.setDefaultSSLSocketFactory(SslSocketFactories.getSocketFactory());
    }


    @Override
    protected void perform(BaseRequest request) {
        Response.Result result = null;
        if (isNetworkAvailable()) {
            Debug.d("NetworkClientURLConnectionImpl", "Send Http Request URL : " + request.getUrl());
            try {
                StringBuilder builder = new StringBuilder();
                // Null values are replaced with "" in the request's own map. For example, {a=1,
                // b=null} becomes a=1&b=, after the trailing & is removed.
                Iterator<Map.Entry<String, String>> it = request.getParams().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    if(entry.getValue()==null){
                       entry.setValue("");
                    }
                    builder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(),"UTF-8")).append("&");
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                // Only parameter names are logged, values may hold passwords and tokens
                Debug.d("NetworkClientURLConnectionImpl","builder :" + request.getParams().keySet());
                HttpURLConnection connection = null;
                // POST writes the encoded pairs as the body; any other method appends them after
                // "?" in the URL.
                if (request.getMethod() == "POST") {
                    connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                    // Both the read and connect limits are 10 seconds; hitting either ends in the
                    // SocketTimeoutException branch.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod(request.getMethod());
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(builder.toString().getBytes());
                } else {//GET
                    connection = (HttpURLConnection) new URL(request.getUrl()+"?"+builder.toString()).openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod(request.getMethod());
                }


                // Cancellation is checked before and after opening the input stream. Returning
                // here skips the callback entirely.
                if(request.cancelled) {
                    return;
                }
                // HttpURLConnection throws here for status 400 and above, so those statuses end in
                // the IOException branch, not the status check below.
                InputStream in = connection.getInputStream();

                if(request.cancelled) {
                    return;
                }
                int code = connection.getResponseCode();

                // Each read fills at most 1 MiB of this buffer, and the whole body is collected
                // before anything is parsed.
                byte[] buffer = new byte[1024 * 1024];
                int count;
                // Collected as bytes and read as text once, so a character split between two reads
                // stays whole.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                Debug.d("NetworkClientURLConnectionImpl","Response URL :" + request.getUrl());
                Debug.d("NetworkClientURLConnectionImpl","Code : " + code);
                Debug.d("NetworkClientURLConnectionImpl","Json length : " + body.size());
                // Only 200 and 302 are parsed; any other status that gets this far becomes
                // UNKNOWN_SERVER_ERROR with null data.
                if (code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    // rc stays PARSE_JSON_ERROR when the body has neither "ret" nor "code". A body
                    // that is not JSON at all is wrapped as {"data": body} by the catch, which is
                    // how PlatformConfigRequest and WebviewRequest receive raw text.
                    int rc = NetworkCode.PARSE_JSON_ERROR;
                    JSONObject data = null;
                    // Decrypted payload of an encrypted "response" body
                    JSONObject decryptedData = null;
                    try {
                        JSONObject jsonObject = new JSONObject(body.toString());

                        if(jsonObject.has("response")) {
                            String encryptedResponse=jsonObject.getString("response");
                            // Decryption runs only on API 26 and up. On older systems
                            // decryptedData stays null and the result is PARSE_JSON_ERROR with
                            // null data.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                            decryptedData = new JSONObject(AesUtil.decryptAes(encryptedResponse));
                        }else {

                            if(jsonObject.has("ret")) {
                                rc = jsonObject.getInt("ret");
                            }else if(jsonObject.has("code")) {
                                rc = jsonObject.getInt("code");
                            }
                            // On code 0 only the inner "data" object is kept, which may be null.
                            // On other codes the whole body is kept, so callers can read a
                            // top-level "msg".
                            if(rc==0) {
                                data = jsonObject.optJSONObject("data");
                            }else{
                                data = new JSONObject(body.toString());
                            }
                        }
                    } catch (JSONException e) {
                        data = new JSONObject();
                        try {
                            data.put("data", body.toString());
                        } catch (JSONException e1) {
                            Debug.w("NetworkClientURLConnectionImpl","_connect throw JsonException");
                            Debug.w(e1);
                            data = null;
                        }
                    }

                    Debug.d("deData : "+(decryptedData != null));
                    // A decrypted body without "data", or with a code that is not numeric, throws
                    // here; the outer catch turns that into SERVER_ERROR.
                    if(decryptedData!=null){
                        int decryptedCode = NetworkCode.PARSE_JSON_ERROR;
                        if(decryptedData.has("ret")) {
                            decryptedCode = decryptedData.getInt("ret");
                        }else if(decryptedData.has("code")) {
                            decryptedCode = decryptedData.getInt("code");
                        }

                        result = new Response.Result(decryptedCode, new JSONObject(decryptedData.get("data").toString()));
                    }else result = new Response.Result(rc, data);
                }else result = new Response.Result(NetworkCode.UNKNOWN_SERVER_ERROR, null);
            } catch (ProtocolException e) {
                Debug.w("NetworkClientURLConnectionImpl","_connect throw ProtocolException");
                Debug.w(e);
                result = new Response.Result(NetworkCode.UNKNOWN_HOST_ERROR, null);
            } catch (SocketTimeoutException e) {
                Debug.w("NetworkClientURLConnectionImpl","_connect throw SocketTimeoutException");
                result = new Response.Result(NetworkCode.NETWORK_TIMED_OUT, null);
            } catch (IOException e) {
                Debug.w("NetworkClientURLConnectionImpl","_connect throw IOException");
                Debug.w(e);
                result = new Response.Result(NetworkCode.UNKNOWN_HOST_ERROR, null);
            } catch (Exception e) {
                Debug.w("NetworkClientURLConnectionImpl","_connect throw Exception");
                Debug.w(e);
                result = new Response.Result(NetworkCode.SERVER_ERROR, null);
            }
        } else {
            result = new Response.Result(NetworkCode.NETWORK_NOT_AVAILABLE, null);
        }

        // The callback runs only if the request was not cancelled meanwhile. Its exceptions are
        // logged and do not reach the worker thread.
        if (request.getCallback() != null && !request.cancelled) {
            try {
                request.getCallback().onResponse(result);
            } catch (Exception e) {
                Debug.e("NetworkClientURLConnectionImpl",request.getUrl() + " onResponse throw Exception");
                Debug.e(e);
            }
        }
    }



    /**
     * Returns false when there is no connectivity service or no active network; otherwise it
     * returns whether the active network reports itself available.
     */
    public boolean isNetworkAvailable() {
        //得到网络连接管理器
        ConnectivityManager connectivityManager = (ConnectivityManager) TivicloudController.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        //判断当前网络是否已经连接
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
                return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * No client-level work is done around a request; the request's own onBeforeSend and
     * onAfterSend still run.
     */
    @Override
    protected void onBefore(BaseRequest request) {

    }

    @Override
    protected void onAfter(BaseRequest request) {

    }


}
