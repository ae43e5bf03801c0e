package dev.velvotec.bridge;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int appBarLayout = 2131230801;
        public static int contentLayout = 2131230850;
        public static int formatButton = 2131230922;
        public static int refreshButton = 2131231086;
        public static int statusText = 2131231151;
        public static int toolbar = 2131231192;
        public static int webView = 2131231222;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class color {
        private color() {
        }

        public static int format_button = 2131034205;
        public static int primary = 2131034864;
        public static int primary_container = 2131034865;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int format_button_bottom_margin = 2131099795;
        public static int toolbar_height = 2131100444;
        public static int toolbar_title_size = 2131100445;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165328;
        public static int status_background = 2131165410;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int blocked_navigation = 2131689502;
        public static int format_failed = 2131689525;
        public static int format_hold_tag = 2131689526;
        public static int format_success = 2131689527;
        public static int format_tag = 2131689528;
        public static int nfc_unavailable = 2131689632;
        public static int refresh_blocked_busy = 2131689638;
        public static int refresh_page = 2131689639;
        public static int refreshing = 2131689640;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_VelvoTecBridge_ToolbarTitle = 2131755528;
        public static int Theme_VelvoTecBridge = 2131755637;
        public static int Widget_VelvoTecBridge_Toolbar = 2131756136;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131886080;
    }
}
