package com.lanrilix.android.googlefit;

public final class R {
    private R() {
    }

    public static final class style {
        public static int Theme_Transparent = 2131886591;
        public static int AppTheme = 2131886090;

        private style() {
        }
    }

    public static final class string {
        public static int access_google_fit_failed = 2131820572;
        public static int access_keychain_failed = 2131820573;
        public static int default_web_client_id = 2131820635;
        public static int firebase_database_url = 2131820648;
        public static int gcm_defaultSenderId = 2131820649;
        public static int get_distance_status_failed = 2131820651;
        public static int google_api_key = 2131820652;
        public static int google_app_id = 2131820653;
        public static int google_crash_reporting_api_key = 2131820654;
        public static int google_storage_bucket = 2131820655;
        public static int internet_connection_failed = 2131820865;
        public static int permission_denied = 2131820931;
        public static int project_id = 2131820933;
        public static int something_went_wrong = 2131820938;

        private string() {}
    }
}
