/*
 * Posted to the main thread, where WebView calls must be made, to render fetched payment HTML in
 * the loader's WebView.
 */
package com.lorvonor.ui.pay;

class LoadDataRunnable implements Runnable {
    final PaymentWebLoader loader;
    final String html;

    LoadDataRunnable(PaymentWebLoader loader, String html) {
        this.loader = loader;
        this.html = html;
    }

    @Override
    public void run() {
        // Uses the loader's request URL as the base, so relative links and resources in the HTML
        // resolve against that page; the history URL is left null.
        loader.webView.loadDataWithBaseURL(loader.baseUrl, html, "text/html", "UTF-8", null);
    }
}
