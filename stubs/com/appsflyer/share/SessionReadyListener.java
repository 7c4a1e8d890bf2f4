// Stand-in for the AppsFlyer SDK's session-ready listener, in the package the code imports it from
// (com.appsflyer.share).
package com.appsflyer.share;

public interface SessionReadyListener {
    void onSessionReady();
}
