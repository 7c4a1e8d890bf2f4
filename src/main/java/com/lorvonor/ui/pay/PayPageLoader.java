/*
 * SelectRequest subclass for PayActivity. Received HTML is posted to the main thread as an
 * HtmlLoadTask, because WebView methods must be called there. Errors are ignored, so a failed
 * fetch leaves the page blank.
 */
package com.lorvonor.ui.pay;

import app.TivicloudController;

import android.webkit.WebView;

import com.lorvonor.network.SelectRequest;

class PayPageLoader extends SelectRequest {

    final PayActivity payActivity;
    final WebView webView;

    PayPageLoader(PayActivity payActivity, String userId, String orderId, WebView webView) {
        super(payActivity, userId, orderId);
        this.payActivity = payActivity;
        this.webView = webView;
    }

    @Override
    protected void onError(int errCode, String errMsg) {

    }

    @Override
    protected void onDataReceived(String html) {
        TivicloudController.getInstance().runOnMainThread(new HtmlLoadTask(this, html));
    }
}
