/*
 * Fetches the payment page for WebPaymentActivity through the WebviewRequest base class and hands
 * the outcome to the main thread. On success it posts a LoadDataRunnable that renders the HTML in
 * the WebView. On failure it logs the error and posts a ToastFinishRunnable that shows the message
 * and closes the activity. Both runnables read the activity, webView and baseUrl fields kept here.
 */
package com.lorvonor.ui.pay;

import app.TivicloudController;

import android.webkit.WebView;

import com.lorvonor.manager.PaymentManager;
import com.lorvonor.network.WebviewRequest;
import com.lorvonor.utils.Debug;

class PaymentWebLoader extends WebviewRequest {
    final String baseUrl;
    final WebPaymentActivity activity;
    final WebView webView;

    PaymentWebLoader(final WebPaymentActivity activity, final String url,
                     final PaymentManager.PaymentRequest paymentRequest, final WebView webView) {
        super(url, paymentRequest);
        this.activity = activity;
        this.webView = webView;
        // The request URL doubles as the base URL that LoadDataRunnable passes when the HTML is
        // loaded.
        baseUrl = url;
    }

    @Override
    protected void onSuccess(String html) {
        // Callbacks are not assumed to arrive on the UI thread, so rendering is posted through the
        // controller's main-thread runner.
        TivicloudController
                .getInstance()
                .runOnMainThread(new LoadDataRunnable(this, html));
    }

    @Override
    protected void onFailure(int errCode, String errorMessage) {
        Debug.w("WebPaymentActivity", "onSelectFailed errCode = " + errCode + " , errorMessage = " + errorMessage);
        TivicloudController
                .getInstance()
                .runOnMainThread(new ToastFinishRunnable(this, errorMessage));
    }



}
