/*
 * Collects the device and app values in the constructor, using the given Activity's package
 * manager and system services. The udid is filled only by loadOrGeneratePersistenceUdid, which
 * reuses the value saved in UuidPrefs, and checkGoogleService reports whether Google Play services
 * is installed.
 */
package com.lorvonor.engine.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.security.UuidPrefs;
import com.lorvonor.utils.Debug;

import java.util.Locale;
import java.util.UUID;

/**
 * Device and app values that every request sends, read once when the SDK starts.
 */
public class SystemInfo {
    private static final String TAG = "SystemInfo";

    /**
     * Stays null until loadOrGeneratePersistenceUdid is called.
     */
    public String udid;
    // No advertising id library is part of the SDK, so it is sent empty
    public String advertising_id = "";
    public String app_version;
    public String app_versioncode;
    public String os_version;
    public String mobile_operator;
    public String os_lang;
    public String os_name = "android";
    public String connection_type;

    /**
     * If the package lookup fails, app_version and app_versioncode stay null and only a warning is
     * logged.
     */
    public SystemInfo(Activity activity) {
        os_version = Build.VERSION.RELEASE;
        os_lang = Locale.getDefault().getLanguage();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            app_version = info.versionName;
            app_versioncode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.w(TAG, e);
        }
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty string when the device has no telephony service.
        mobile_operator = telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // "none" when there is no active network; otherwise the type name the system reports, such
        // as "WIFI" or "MOBILE".
        connection_type = networkInfo == null ? "none" : networkInfo.getTypeName();
    }

    /**
     * The udid is made once and kept in UuidPrefs, so the device sends the same one on every start.
     */
    public String loadOrGeneratePersistenceUdid(Activity activity) {
        String uuid = UuidPrefs.getUuid(activity);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            UuidPrefs.saveUuid(activity, uuid);
        }
        udid = uuid;
        return udid;
    }

    /**
     * Only checks that the package is installed, not its version or whether it is enabled; the
     * result is not stored.
     */
    public boolean checkGoogleService(Activity activity) {
        boolean available;
        try {
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            available = true;
        } catch (PackageManager.NameNotFoundException e) {
            available = false;
        }
        Debug.i(TAG, "Google Play services " + (available ? "found" : "not found"));
        return available;
    }
}
