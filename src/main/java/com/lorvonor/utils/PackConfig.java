/*
 * Holds fixed build version constants. init asks the package manager for the app's own
 * ApplicationInfo with meta-data, and prints and logs an error if that lookup fails.
 */
package com.lorvonor.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 打包版本配置
 */
public class PackConfig implements NotProguard {
    public static final String buildVersionName = "4.0.2";
    public static final int buildVersion = 0;
    public static final int buildSerial=3;
    public static final String sdkVersion= "4.0.4";


    public static void init(Application applicationContext)
    {
        try
        {
            applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(),PackageManager.GET_META_DATA);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.e("PackConfig","Package Name Not Found Exception");
        }

    }
}
