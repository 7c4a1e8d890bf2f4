/*
 * Loads a payment products page by posting to the given URL with user, app, locale, channel,
 * device and orientation data plus the game fields of a payment request. The reply is expected as
 * raw text, not a JSON result, and the client delivers such a body under "data" with
 * PARSE_JSON_ERROR. Only that case calls onSuccess with the text. Every other code calls onFailure
 * and is logged.
 */
package com.lorvonor.network;

import app.TivicloudController;
import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebviewRequest extends SdkRequest {

    public WebviewRequest(String url, PaymentManager.PaymentRequest paymentRequest) {
        setUrl(url);


            // User id and token are added only when a user is active; otherwise the page is
            // requested without them.
            if (TivicloudController.getInstance().getUserSession().getActiveUser() != null) {
                addParam("user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                addParam("login_token", TivicloudController.getInstance().getUserSession().getActiveUser().getToken());
            }
            addParam("app_id",TivicloudController.getInstance().getAppId());
            addParam("lang",TivicloudController.getInstance().getLocale());
            addParam("channel_id",TivicloudController.getInstance().getChannelId());

            addParam("udid", TivicloudController.getInstance().getSystemInfo().udid);
            // Landscape is sent as "2"; any other orientation value is sent as its own number.
            if(TivicloudController.getInstance().getScreenOrientation()==TivicloudRunConfig.SCREEN_ORIENTATION_LANDSCAPE)
            {
                addParam("orientation", "2");
            } else {
                addParam("orientation", "" + TivicloudController.getInstance().getScreenOrientation());
            }

            // paymentRequest must not be null. Its four game fields are always added, and
            // game_extra only when it is non-null.
            addParam("game_server_id", paymentRequest.getServerId());
            addParam("game_server_name", paymentRequest.getServerName());
            addParam("game_user_id", paymentRequest.getGameUserId());
            addParam("game_user_name", paymentRequest.getGameUsername());
            addParam("action", "requestProducts");
        if (paymentRequest.getGameExtra() != null)
            addParam("game_extra", paymentRequest.getGameExtra());
        loadingMessage = TivicloudString.network_loading_login;
        setCallback(new Response() {

            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                // A non-JSON body arrives with PARSE_JSON_ERROR and the raw text in "data". For
                // example, an HTML page lands here and is passed on as the html string.
                if (code == NetworkCode.PARSE_JSON_ERROR) {
                    String dataString = null;
                    try {
                        dataString = data.getString("data");
                        onSuccess(dataString);
                    } catch (JSONException e) {
                        Debug.w("WebviewRequest", "JSONException");
                        Debug.w(e);
                        // If the data lacks a "data" key, the failure is reported with the same
                        // code and no server text.
                        onFailure(code, NetworkUtil.getCommonErrorMessage(code, null));
                    }
                } else {
                    // Any other code, 0 included, counts as a failure here, with a top-level "msg"
                    // used when present.
                    String msg = null;
                    if (data != null && data.has("msg")) {

                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    onFailure(code,NetworkUtil.getCommonErrorMessage(code,msg));
                    Debug.e(new NetworkException("WebviewRequest", msg, code));
                }
            }
        });

    }

    protected abstract void onSuccess(String html);

    protected abstract void onFailure(int statusCode,  String msg);
}
