package ir.dalmerix.app;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int title_activity_main = 2131624016;
        public static int custom_url_scheme = 2131623993;
        public static int package_name = 2131624009;
        public static int download_saved_to_gallery = 2131623997;
        public static int download_saved_to_downloads = 2131623996;
        public static int download_failed = 2131623995;
        public static int shell_offline_title = 2131624014;
        public static int shell_offline_body = 2131624011;
        public static int shell_offline_retry = 2131624012;
        public static int shell_offline_retrying = 2131624013;
        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230838;
        public static int splash_icon = 2131230857;
        public static int splash_window = 2131230858;
        public static int shell_button = 2131230856;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099716;
        public static int splash_background = 2131099750;
        public static int splash_progress = 2131099751;
        public static int shell_surface = 2131099747;
        public static int shell_text = 2131099748;
        public static int shell_text_muted = 2131099749;
        public static int shell_accent = 2131099745;
        public static int shell_on_accent = 2131099746;
        private color() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int shell_cover = 2131492908;
        private layout() {
        }
    }

    public static final class id {
        public static int shell_cover = 2131296410;
        public static int shell_cover_splash = 2131296414;
        public static int shell_cover_offline = 2131296411;
        public static int shell_cover_progress = 2131296412;
        public static int shell_cover_title = 2131296415;
        public static int shell_cover_retry = 2131296413;
        private id() {
        }
    }
}
