/*
 * Extends BaseRequest with the parameters every SDK call shares, an optional progress dialog, and
 * the packing of all parameters into one encoded field. The constructor fills device, app and
 * locale fields from TivicloudController before any subclass constructor runs, so a subclass
 * addParam with the same key overrides them. On send, onBeforeSend shows the dialog and replaces
 * the parameter map, and onAfterSend hides the dialog.
 */
package com.lorvonor.network;

import app.TivicloudController;

import com.lorvonor.utils.PackConfig;
import com.lorvonor.utils.TivicloudString;
import com.lorvonor.utils.VerifyUtil;

public abstract class SdkRequest extends BaseRequest {

    /**
     * Key of the single field that onBeforeSend leaves in the map.
     */
    protected String encodedParamName = "a";

    protected boolean showLoading = true;

    /**
     * 是否显示加载提示框
     * @param showLoading
     */
    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * Progress dialog message
     */
    protected String loadingMessage = TivicloudString.network_loading_loading;

    /**
     * VerifyUtil's checks return null for an acceptable value, so null here means valid.
     */
    protected boolean isValidPassword(String password) {
        return VerifyUtil.checkPassword(password) == null;
    }

    protected boolean isValidEmail(String email) {
        return VerifyUtil.checkEmail(email) == null;
    }

    public SdkRequest() {
        addParam("app_id", TivicloudController.getInstance().getAppId());
        addParam("lang", TivicloudController.getInstance().getLocale());
        addParam("channel_id", TivicloudController.getInstance().getChannelId());
        addParam("udid", TivicloudController.getInstance().getSystemInfo().udid);
        addParam("advertising_id", TivicloudController.getInstance().getSystemInfo().advertising_id);
        addParam("app_version", TivicloudController.getInstance().getSystemInfo().app_version);
        addParam("app_versioncode", TivicloudController.getInstance().getSystemInfo().app_versioncode);
        addParam("sdk_version", PackConfig.sdkVersion);
        addParam("os_version", TivicloudController.getInstance().getSystemInfo().os_version);
        addParam("mobile_operator", TivicloudController.getInstance().getSystemInfo().mobile_operator);
        addParam("os_lang", TivicloudController.getInstance().getSystemInfo().os_lang);
        addParam("os_name", TivicloudController.getInstance().getSystemInfo().os_name);
        addParam("connection_type", TivicloudController.getInstance().getSystemInfo().connection_type);
        // Seconds since the epoch, fixed when the request is constructed. For example,
        // 1700000000123 ms becomes "1700000000".
        addParam("timestamp", "" + System.currentTimeMillis() / 1000);
        addParam("encrypt", "0");
    }

    /**
     * 请求发出前: 显示加载提示框, 并把全部参数编码为单个参数
     */
    @Override
    protected void onBeforeSend() {
        super.onBeforeSend();
        if (showLoading){
            TivicloudController.getInstance().showProgress(loadingMessage);
        }
        // Encoding must happen before clear(). Afterwards the map holds only the encoded field, so
        // any parameter added later would be sent beside it, not inside it.
        String encoded = NetworkUtil.encodeRequest(params);
        params.clear();
        params.put(encodedParamName, encoded);
    }

    @Override
    protected void onAfterSend() {
        super.onAfterSend();
        if (showLoading){
            TivicloudController.getInstance().dismissProgress();
        }
    }
}
