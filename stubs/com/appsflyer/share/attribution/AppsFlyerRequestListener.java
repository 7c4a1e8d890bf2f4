// Stand-in for the AppsFlyer SDK's AppsFlyerRequestListener, in the package the code imports it from
// (com.appsflyer.share.attribution).
package com.appsflyer.share.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
