// Stand-in for the AppsFlyer SDK's AppsFlyerRequestListener, in the package the code imports it from
// (com.appsflyer.attribution).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
