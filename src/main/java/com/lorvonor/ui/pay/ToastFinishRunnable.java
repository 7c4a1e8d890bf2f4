/*
 * Runs on the main thread after a failed page fetch: it shows the error as a long toast, then
 * closes the payment activity.
 */
package com.lorvonor.ui.pay;

import android.widget.Toast;

class ToastFinishRunnable implements Runnable {
    final PaymentWebLoader loader;
    final String message;

    ToastFinishRunnable(PaymentWebLoader loader, String message) {
        this.loader = loader;
        this.message = message;
    }
    @Override
    public void run() {
        Toast.makeText(loader.activity, message, Toast.LENGTH_LONG).show();
        // The toast is tied to the activity context but still shows after finish() because it is
        // shown first.
        loader.activity.finish();
    }
}
