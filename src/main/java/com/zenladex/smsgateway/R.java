package com.zenladex.smsgateway;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034894;
    }

    public static final class drawable {
        private drawable() {}
        public static int edit_text_bg = 2131165338;
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
    }

    public static final class id {
        private id() {}
        public static int btnConnect = 2131230820;
        public static int btnLogout = 2131230821;
        public static int btnLogoutIcon = 2131230822;
        public static int etDeviceToken = 2131230905;
        public static int etPhone = 2131230906;
        public static int lvSmsHistory = 2131230970;
        public static int main = 2131230972;
        public static int radioGroupSims = 2131231088;
        public static int tvStatus = 2131231206;
    }

    public static final class layout {
        private layout() {}
        public static int activity_dashboard = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int firebase_database_url = 2131755079;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755081;
        public static int google_app_id = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int project_id = 2131755193;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_ZenladexSms = 2131820633;
        public static int Theme_ZenladexSms = 2131821090;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
