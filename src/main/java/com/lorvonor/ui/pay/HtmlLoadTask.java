/*
 * Runnable that puts fetched payment-page HTML into the loader's WebView, using payPageUrl as the
 * base URL for relative links.
 */
package com.lorvonor.ui.pay;

class HtmlLoadTask implements Runnable{
    final PayPageLoader loader;
    final String html;

    HtmlLoadTask(PayPageLoader loader, String html) {
        this.loader = loader;
        this.html = html;
    }

    @Override
    public void run() {
        loader.webView.loadDataWithBaseURL(loader.payActivity.payPageUrl, html, "text/html", "UTF-8", null);
    }
}
