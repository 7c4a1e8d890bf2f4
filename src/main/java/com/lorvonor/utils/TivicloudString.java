package com.lorvonor.utils;

/**
 * Texts of the SDK. ResourceInjector fills each field X with the text of string resource tivic_X
 * (through TR.string.tivic_X), so every field is null until then.
 */
public class TivicloudString implements NotProguard {
    public static String exit_title;
    public static String exit_confirm;
    public static String exit_cancel;

    public static String main_activity;
    public static String splash_duration;
    public static String splash_path_1;
    public static String splash_path_2;
    public static String splash_path_3;
    public static String splash_path_4;
    public static String splash_path_5;

    public static String network_loading_loading;
    public static String network_loading_login;
    public static String network_loading_pay;
    public static String network_login_password_incorrect;

    public static String token_app_not_installed_tips;
    public static String token_app_url_not_authorize;

    public static String update_check_title_failed;
    public static String update_check_content_failed;
    public static String update_check_title_net_gardanex;
    public static String update_check_content_net_gardanex;
}
