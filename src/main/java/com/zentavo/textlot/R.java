package com.zentavo.textlot;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        public static int title_activity_main = 2131624007;
        public static int channel_calls = 2131623973;
        public static int channel_messages = 2131623974;
        public static int channel_notices = 2131623975;
        public static int brand_id = 2131623965;
        public static int custom_url_scheme = 2131623994;
        public static int gcm_defaultSenderId = 2131623996;
        public static int google_api_key = 2131623997;
        public static int google_app_id = 2131623998;
        public static int google_crash_reporting_api_key = 2131623999;
        public static int google_storage_bucket = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int server_url = 2131624005;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class raw {
        public static int ring_tone = 2131558403;
        public static int msg_tone = 2131558401;
        public static int notice_tone = 2131558402;

        private raw() {}
    }

    public static final class drawable {
        /** Adaptive-icon background. */
        public static int ic_launcher_background = 2131165300;
        /** Small status-bar notification glyph. */
        public static int ic_stat_notify = 2131165301;
        /** Answer / Decline glyphs for call notifications. */
        public static int ic_call_answer = 2131165294;
        public static int ic_call_decline = 2131165298;
        public static int splash = 2131165316;
        public static int splash_icon = 2131165317;
        public static int splash_logo = 2131165318;

        private drawable() {}
    }

    public static final class color {
        public static int splash_bg = 2131034209;
        public static int brand_color = 2131034145;
        public static int ic_launcher_background = 2131034180;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int CallTheme = 2131689643;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
