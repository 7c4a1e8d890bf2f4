/*
 * Reports one numbered event to the message server, tagged with the platform id and, when a user
 * is active, that user's id and token. The built-in callback reduces each reply to either
 * onSuccess with the parsed payload or onError, both of which subclasses implement.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import app.TivicloudController;

import com.lorvonor.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventRequest extends SdkRequest{

    protected abstract void onError(int code, String info);
    protected abstract void onSuccess(JSONObject data);
    public EventRequest(int eventId) {
    	showLoading = false;	
        setMethod("POST");
        setUrl(NetworkUtil.getMessageUrl() + UrlPaths.reportEventPath + GlobalConfig.versionName);
        addParam("platform_id", TivicloudController.getInstance().getPlatformId());
        addParam("event_id", "" + eventId);
        if (TivicloudController.getInstance().getUserSession().getActiveUser() != null) {
            addParam("user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
            addParam("token", TivicloudController.getInstance().getUserSession().getActiveUser().getToken());
        }
        setCallback(new Response(){

            @Override
            public void onResponse(Result result) {
                int retCode = result.getCode();
                try {
                	JSONObject data = result.getData();
                	
                    // Only this code can lead to success: the reply's "data" field must be a JSON
                    // string whose own "code" is 0. For example, data = "{\"code\":0}" calls
                    // onSuccess with that object.
                    if (retCode == NetworkCode.PARSE_JSON_ERROR){
                        String dataString = data.getString("data");
                        JSONObject json = new JSONObject(dataString);
                        if (json.getInt("code") == 0) {
                            onSuccess(json);
                            return;
                        }
                    }
                } catch (JSONException e) {
                	Debug.w(e);
                } catch (Exception e){
                    Debug.w(e);
                }
                // Every other outcome, including an exception caught above, ends here and reports
                // the original code with the generic server-error text.
                onError(retCode, NetworkUtil.getCommonErrorMessage(NetworkCode.SERVER_ERROR, "SERVER_ERROR"));
            }
        });
    }
    
    @Override
    protected void onBeforeSend() {
        // Does not call super.onBeforeSend(), so the parameters go out as added, without
        // SdkRequest packing them into one encoded field.
        sending = true;
        
        if (showLoading) {
        	TivicloudController.getInstance().showProgress(loadingMessage);
        }
    }
}
