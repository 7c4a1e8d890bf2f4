/*
 * Resource ids that the rest of the SDK reads by field name, grouped by resource type in nested
 * classes. Each field name equals the name of a resource in the app, which is how the values are
 * matched when they are filled in. Screens pass these fields to findViewById, setContentView and
 * getString. The tivic_ string fields also supply the texts of TivicloudString.
 */
package com.lorvonor.utils;

/**
 * Resource ids of the SDK, looked up by name. Each nested class is named after a resource type and
 * each field after a resource of that type; ResourceInjector fills the fields from the app's
 * resources when the SDK starts, so they are not final and hold 0 until then.
 */
public class TR implements NotProguard {

    /**
     * String resource ids, read through getString; the tivic_ fields at the end are the sources of
     * TivicloudString's texts.
     */
    public static class string implements NotProguard {
        public static int gg_cancel;
        public static int gg_check_update;
        public static int gg_confirm;
        public static int gg_copy_success;
        public static int gg_customer_service_email;
        public static int gg_email_not_exist;
        /**
         * The test formats this string with an empty argument and matches history rows by prefix,
         * so a stored guest's label starts with it.
         */
        public static int gg_guest_account_label;
        /**
         * The test treats a history row with exactly this text as the guest entry shown while no
         * guest is stored.
         */
        public static int gg_guest_login;
        public static int gg_pay_cancel_tips;
        public static int gg_pay_title;
        public static int gg_paymengt_alertdialog_neutral_button;
        public static int gg_paymengt_alertdialog_positive_button;
        public static int gg_privacy_protocol;
        public static int gg_resend_verify_code;
        public static int gg_send_verify_code;
        public static int gg_service_protocol;
        public static int gg_token_retry_tips;
        public static int gg_unlogin;
        public static int gg_update;
        public static int gg_update_retry;
        public static int gg_user_center_exit_text;
        public static int gg_user_center_title_text;
        public static int gg_verify_code_tip;
        /**
         * One of the few fields here with no gg_ or tivic_ prefix; its name must still equal the
         * resource name exactly for it to be filled.
         */
        public static int server_client_id;
        /**
         * From here down, each tivic_X field feeds the TivicloudString field X, so renaming one
         * means renaming both the resource and that field.
         */
        public static int tivic_exit_cancel;
        public static int tivic_exit_confirm;
        public static int tivic_exit_title;
        public static int tivic_main_activity;
        public static int tivic_network_loading_loading;
        public static int tivic_network_loading_login;
        public static int tivic_network_loading_pay;
        public static int tivic_network_login_password_incorrect;
        /**
         * Pairs with the five splash path strings below; TivicloudString reads them as
         * splash_duration and splash_path_1 to splash_path_5.
         */
        public static int tivic_splash_duration;
        public static int tivic_splash_path_1;
        public static int tivic_splash_path_2;
        public static int tivic_splash_path_3;
        public static int tivic_splash_path_4;
        public static int tivic_splash_path_5;
        public static int tivic_token_app_not_installed_tips;
        public static int tivic_token_app_url_not_authorize;
        public static int tivic_update_check_content_failed;
        /**
         * Unusual names are kept as they are, because the lookup only succeeds when the field name
         * equals the resource name character for character.
         */
        public static int tivic_update_check_content_net_gardanex;
        public static int tivic_update_check_title_failed;
        public static int tivic_update_check_title_net_gardanex;
    }

    /**
     * View ids inside the SDK's layouts. Until they are filled every field here is 0, so all of
     * them hold the same value and cannot tell views apart.
     */
    public static class id implements NotProguard {
        public static int gg_agree_agreement_tv;
        public static int gg_box_email;
        public static int gg_box_username;
        public static int gg_btn_bind;
        public static int gg_btn_bindemail;
        public static int gg_btn_close;
        public static int gg_btn_close_check;
        public static int gg_btn_close_share;
        public static int gg_btn_confirm;
        public static int gg_btn_contacts_customer_service;
        public static int gg_btn_forget_password;
        public static int gg_btn_google_login;
        public static int gg_btn_login;
        public static int gg_btn_notify_close;
        public static int gg_btn_notify_confirm;
        public static int gg_btn_privacy_protocol;
        public static int gg_btn_register;
        public static int gg_btn_resend_validate_code;
        public static int gg_btn_send_verify_code;
        public static int gg_btn_service_protocol;
        public static int gg_btn_share_refresh;
        public static int gg_btn_verify_email;
        public static int gg_button_agree;
        public static int gg_button_refuse;
        public static int gg_checkbox_password_visible;
        public static int gg_et_bindemail;
        public static int gg_et_confirm_password;
        public static int gg_et_email;
        public static int gg_et_new_password;
        public static int gg_et_password;
        public static int gg_et_share;
        public static int gg_et_username;
        public static int gg_et_verify_code;
        public static int gg_fl_email_history;
        /**
         * The container into which OriginalLoginActivity.showStage places the current login stage,
         * replacing whatever stage it held.
         */
        public static int gg_fl_login_stage;
        /**
         * Clicking this view on the login screen drops down the login history; the test clicks it
         * before reading the list.
         */
        public static int gg_fl_username_history;
        public static int gg_indicator;
        public static int gg_iv_bindemail_alert;
        public static int gg_iv_bindemail_clear;
        public static int gg_iv_close;
        public static int gg_iv_confirm_password_alert;
        public static int gg_iv_confirm_password_clear;
        public static int gg_iv_confirm_password_visible;
        public static int gg_iv_email_alert;
        public static int gg_iv_email_clear;
        public static int gg_iv_email_history;
        public static int gg_iv_facebook_login;
        public static int gg_iv_float_id;
        public static int gg_iv_name_clear;
        public static int gg_iv_password_alert;
        public static int gg_iv_password_clear;
        public static int gg_iv_password_visible;
        public static int gg_iv_protocol_close;
        public static int gg_iv_protocol_return;
        public static int gg_iv_return;
        public static int gg_iv_share_image;
        public static int gg_iv_user_center_close;
        public static int gg_iv_username_alert;
        public static int gg_iv_username_clear;
        public static int gg_iv_username_history;
        /**
         * The list inside the dropped-down history window; App.history looks for it in the window
         * added last.
         */
        public static int gg_lv_usernames;
        public static int gg_progress_dialog_text;
        public static int gg_tv_content;
        public static int gg_tv_customer_service;
        public static int gg_tv_share_appname;
        public static int gg_tv_share_caption;
        public static int gg_tv_share_description;
        public static int gg_tv_sharebtn;
        public static int gg_tv_title;
        /**
         * The label of one history row; the test reads it to find the guest row and clicks it to
         * log in.
         */
        public static int gg_tv_username;
        public static int gg_vp;
        public static int gg_webview_check;
        public static int gg_webview_dialog_privacy;
        public static int gg_webview_notify;
        public static int gg_webview_payment;
        public static int gg_webview_protocol;
        public static int gg_webview_share;
        public static int gg_webview_user_center;
    }

    /**
     * Layout resource ids, used with setContentView or for inflating views.
     */
    public static class layout implements NotProguard {
        public static int gg_bind_email;
        public static int gg_check_activity;
        public static int gg_email_login_stage;
        public static int gg_float_layout;
        public static int gg_forget_password_stage;
        /**
         * OriginalLoginActivity.onCreate uses this layout as its content view, and it holds the
         * gg_fl_login_stage container.
         */
        public static int gg_login_activity;
        public static int gg_login_stage;
        public static int gg_notify_activity;
        public static int gg_notify_stage;
        public static int gg_origin_share_view;
        public static int gg_payment_activity;
        public static int gg_privacy_agreement_dialog;
        public static int gg_progress_dialog;
        public static int gg_protocol_activity;
        public static int gg_register_stage;
        public static int gg_reset_password_stage;
        public static int gg_share_activity;
        public static int gg_user_center_activity;
        public static int gg_username_history_listview_item;
        public static int gg_username_history_popwindow;
        public static int gg_verify_email_stage;
    }

    /**
     * Drawable resource ids; they stay 0 until filled, like every other field here.
     */
    public static class drawable implements NotProguard {
        public static int gg_btn_username_history_close;
        public static int gg_btn_username_history_expand;
        public static int gg_circle_indicator;
        public static int gg_float_icon;
        public static int gg_icon_checkbox;
        public static int gg_icon_checkbox_checked;
        public static int ic_visibility;
        public static int ic_visibility_off;
    }

    /**
     * Color resource ids.
     */
    public static class color implements NotProguard {
        public static int gg_blue;
        public static int gg_pb_black;
    }

    /**
     * Dimension resource ids; each name must equal a dimen resource in the app.
     */
    public static class dimen implements NotProguard {
        public static int gg_fifteen_sp;
        public static int gg_seventy_dp;
        public static int gg_three_dp;
    }

    /**
     * Style resource ids; this type has a single entry.
     */
    public static class style implements NotProguard {
        public static int tivic_transparent_dialog;
    }
}
