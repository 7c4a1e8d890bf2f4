package custom.app.res;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_lang_name = 2131689506;

        public static final int facebook_app_id = 2131689571;

        public static final int facebook_client_token = 2131689572;

        public static final int fb_login_protocol_scheme = 2131689576;

        public static final int gcm_defaultSenderId = 2131689579;

        public static final int google_api_key = 2131689650;

        public static final int google_app_id = 2131689651;

        public static final int google_crash_reporting_api_key = 2131689652;

        public static final int google_storage_bucket = 2131689653;

        public static final int project_id = 2131689668;

        public static final int server_client_id = 2131689677;

        public static final int tivic_main_activity = 2131689691;

        public static final int tivic_splash_duration = 2131689717;

        public static final int tivic_splash_path_1 = 2131689718;

        public static final int tivic_splash_path_2 = 2131689719;

        public static final int tivic_splash_path_3 = 2131689720;

        public static final int tivic_splash_path_4 = 2131689721;

        public static final int tivic_splash_path_5 = 2131689722;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2131886086;
    }
}
