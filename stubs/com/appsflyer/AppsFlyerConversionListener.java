// Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener (com.appsflyer): a type only; the stand-in has
// no attribution data to report.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
