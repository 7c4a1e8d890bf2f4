/*
 * Runs a request through a fixed sequence of hooks: client onBefore, request onBeforeSend,
 * perform, request onAfterSend, then client onAfter. Subclasses supply perform and the two client
 * hooks. By default the sequence runs on a new worker thread, with a second watchdog thread that
 * interrupts the worker if it is still running after 15 seconds. With threading off, the same
 * sequence runs on the caller's thread.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;

public abstract class NetworkClient {
    /**
     * True by default, so execute returns at once and callbacks run on the worker thread.
     */
    protected boolean threaded = true;

    protected NetworkClient() {

    }

    public void setThreaded(boolean threaded) {
        this.threaded = threaded;
    }

    public void execute(final BaseRequest request) {
        if (threaded) {

            final Thread worker = new Thread() {
                @Override
                public void run() {
                    NetworkClient.this.onBefore(request);
                    request.onBeforeSend();
                    NetworkClient.this.perform(request);
                    request.onAfterSend();
                    NetworkClient.this.onAfter(request);
                }
            };
            // The watchdog sleeps 15000 ms and then interrupts the worker only if it is still
            // alive. If the watchdog itself is interrupted, it logs this and still goes on to that
            // check.
            final Thread watchdog = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(15000);
                    } catch (InterruptedException e) {
                        Debug.w("NetworkClient", "Network Daemon Thread has been interrupted.");
                        Debug.w(e);
                    }
                    if (worker.isAlive()) {
                        Debug.i("NetworkClient", "Connect Thread run 10s , try interrupt it.");
                        worker.interrupt();
                    }
                }
            };
            // The watchdog is started before the worker, so its 15 seconds begin no later than the
            // request.
            watchdog.start();
            worker.start();

        } else {
            // Without threading there is no watchdog, so a slow request blocks the caller until
            // perform returns.
            this.onBefore(request);
            request.onBeforeSend();
            this.perform(request);
            request.onAfterSend();
            this.onAfter(request);
        }
    }

    protected abstract void perform(BaseRequest request);

    protected abstract void onBefore(BaseRequest request);

    protected abstract void onAfter(BaseRequest request);
}
