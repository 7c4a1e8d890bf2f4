/*
 * Fetches platform messages with a GET on the message URL, sending the platform id and a type.
 * Type 10 also sends the active user's id and token. The reply is only accepted as raw text that
 * the client could not parse on its own, which is read here as JSON. Everything else ends in
 * onFailure.
 */
package com.lorvonor.network;

import app.TivicloudController;
import com.lorvonor.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatformConfigRequest extends SdkRequest {

    public PlatformConfigRequest(int type) {
        this.showLoading = false;
        setMethod("GET");
        setUrl(NetworkUtil.getMessageUrl() + UrlPaths.getEventPath);
        addParam("platform_id", TivicloudController.getInstance().getPlatformId());
        addParam("type", type + "");
        // For type 10 with no active user, the call goes out without user_id and token.
        if (type == 10 && TivicloudController.getInstance().getUserSession().getActiveUser() != null) {
            addParam("user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
            addParam("token", TivicloudController.getInstance().getUserSession().getActiveUser().getToken());
        }

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();

                try {
                    JSONObject data = result.getData();
                    // Success needs a PARSE_JSON_ERROR result whose data holds a "data" text, as
                    // the client builds for a body it could not read. That text must parse as an
                    // object with code 0.
                    if (code == NetworkCode.PARSE_JSON_ERROR) {
                        String dataString = data.getString("data");
                        JSONObject json = new JSONObject(dataString);
                        if(json.getInt("code")==0) {
                            onSuccess(json);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    Debug.w(e);
                } catch (Exception e) {
                    Debug.w(e);
                }
                // Every other path, including a code other than 0 in the text, reaches here with
                // the original code but a SERVER_ERROR message.
                onFailure(code, NetworkUtil.getCommonErrorMessage(NetworkCode.SERVER_ERROR, "SERVER_ERROR"));
            }


        });

    }

    /**
     * The progress dialog is shown only when showLoading is set, and the constructor clears it, so
     * none appears unless it is turned back on.
     */
    @Override
    protected void onBeforeSend() {
        sending = true;
        if (showLoading) {
            TivicloudController.getInstance().showProgress(loadingMessage);
        }
    }

    protected abstract void onSuccess(JSONObject message);

    protected abstract void onFailure(int statusCode, String msg);

}
