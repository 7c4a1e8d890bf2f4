/*
 * Applies a server-sent JSON configuration to process-wide static settings. The constructor reads
 * top-level facebook_page_url, cs_info and guest_bind_email. It then looks for an entry keyed by
 * this app's package name and version code, which can switch off Facebook or guest registration.
 * The instance holds nothing itself, so callers read the outcome through the static getters after
 * construction.
 */
package com.lorvonor.utils;

import app.TivicloudController;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig implements NotProguard{

    /**
     * These defaults stay in force until a configuration sets them; the public setters let other
     * code change them as well.
     */
    public static int guestBindEmail = 0;
    public static Boolean closeFBUserRegister = false;
    public static Boolean closeGuestRegister = false;

    private static String facebookPageUrl="";
    private static String csInfo="";

    public ServerConfig(JSONObject json){
        // Computed before any parsing, which requires the current context from
        // TivicloudController.
        String packCode = getPackVersionCode();
        try {
            // A null json leaves every setting unchanged.
            if (json != null) {

                if(json.has("facebook_page_url")){
                    setFacebookPageUrl( json.getString("facebook_page_url") );
                }
                if(json.has("cs_info")){
                    setCsInfo( json.getString("cs_info") );
                }
                if(json.has("guest_bind_email")){
                    // getInt throws when the value is not numeric, which aborts the rest of the
                    // parse: settings already applied stay, and the later ones are skipped.
                    setGuestBindEmail( json.getInt("guest_bind_email") );
                }

                // The key has the form package_versionCode, for example "com.example.game_12" for
                // version code 12.
                if(json.has(packCode)){
                    // The value is fetched with getString and parsed again, so the entry may be a
                    // nested object or a string holding one.
                    JSONObject packJson = new JSONObject(json.getString(packCode));
                    if(packJson.has("close_fb_user_register")){
                        // Only a value of 1 sets the flag; 0 or any other value leaves the current
                        // setting, so a flag set to true by an earlier configuration stays true.
                        if( packJson.getInt("close_fb_user_register") == 1 ){
                            setCloseFBUserRegister(true);
                        }
                    }

                    if(packJson.has("close_guest_register")){
                        if( packJson.getInt("close_guest_register") == 1 ){
                            setCloseGuestRegister(true);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private String getPackVersionCode(){
        Context context = TivicloudController.getInstance().getCurrentContext();
        String packName = context.getApplicationInfo().packageName;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.w("CheckRequest", "Cannot get PackageInfo.");
            Debug.w(e);
        }

        // Builds the per-build key used above from the package name and the integer versionCode.
        return packName+"_"+pInfo.versionCode;
    }


    public static int getGuestBindEmail() {
        return guestBindEmail;
    }

    public static Boolean getCloseFBUserRegister() {
        return closeFBUserRegister;
    }

    public static Boolean getCloseGuestRegister() {
        return closeGuestRegister;
    }

    public static String getFacebookPageUrl() {
        return facebookPageUrl;
    }

    public static String getCsInfo() {
        return csInfo;
    }

    public static void setGuestBindEmail(int guestBindEmail) {
        ServerConfig.guestBindEmail = guestBindEmail;
    }

    public static void setCloseFBUserRegister(Boolean closeFBUserRegister) {
        ServerConfig.closeFBUserRegister = closeFBUserRegister;
    }

    public static void setCloseGuestRegister(Boolean closeGuestRegister) {
        ServerConfig.closeGuestRegister = closeGuestRegister;
    }

    public static void setFacebookPageUrl(String facebookPageUrl) {
        ServerConfig.facebookPageUrl = facebookPageUrl;
    }

    public static void setCsInfo(String csInfo) {
        ServerConfig.csInfo = csInfo;
    }

}
