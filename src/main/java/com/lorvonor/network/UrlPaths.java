/*
 * Relative endpoint paths that the requests append to NetworkUtil.getBaseUrl. The older paths end
 * with a slash and are followed by GlobalConfig.versionName. The v1 paths used in this package are
 * appended as they stand, with no version.
 */
package com.lorvonor.network;

public abstract class UrlPaths {
    /**
     * The fields are package-private and not final, so only this package can read them, but they
     * can be reassigned at runtime.
     */
    static String serverPath = "/overseauser/server/";
    static String loginPath = "/overseauser/login2/";
    static String registerPath = "/overseauser/register3/";
    static String googleLoginPath = "/overseauser/glogin/";
    static String logoutPath = "/overseauser/logout/";

    static String checkPath = "/overseaport/check/";
    static String selectPath = "/overseaport/select";
    static String updateGamePath = "/overseaport/updateg/";
    static String createOrderPath = "/overseaport/createg/";

    static String reportEventPath = "/message/api/report-event/";
    static String getEventPath = "/message/api/get-event";

    static String bindAccountPath = "/overseauser/bind2/";
    static String bindFacebookPath = "/overseauser/bdfb/";

    // V1接口
    static String v1LoginPath = "/api/usercenter/v1/login";

    static String v1EmailCodePath = "/api/usercenter/v1/get_email_code";
    static String v1PwdModifyPath = "/api/usercenter/v1/pwd_modify";
    static String v1ExchangePath = "/h5api/ucenter/v1/auth/exchange";
}
