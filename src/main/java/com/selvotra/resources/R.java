package com.selvotra.resources;

public final class R {
    public static final class string {
        public static final int default_web_client_id = 2131034165;
        public static final int firebase_database_url = 2131034166;
        public static final int gcm_defaultSenderId = 2131034167;
        public static final int google_api_key = 2131034168;
        public static final int google_app_id = 2131034169;
        public static final int google_crash_reporting_api_key = 2131034170;
        public static final int project_id = 2131034171;
    }

    public static final class drawable
    {
        public static final int champions_notification = 2130837589;
    }
}
