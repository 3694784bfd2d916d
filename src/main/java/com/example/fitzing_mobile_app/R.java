package com.example.fitzing_mobile_app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f0800e0;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001e;
        public static int default_web_client_id = 0x7f120051;
        public static int facebook_app_id = 0x7f120088;
        public static int fb_login_protocol_scheme = 0x7f12008c;
        public static int gcm_defaultSenderId = 0x7f12008e;
        public static int google_api_key = 0x7f12008f;
        public static int google_app_id = 0x7f120090;
        public static int google_crash_reporting_api_key = 0x7f120091;
        public static int google_storage_bucket = 0x7f120092;
        public static int project_id = 0x7f120095;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1300c7;
        public static int NormalTheme = 0x7f1300c8;

        private style() {}
    }
}
