package online.quavelin.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_primary = 2131034112;
        public static int brand_surface = 2131034113;
        public static int brand_text = 2131034114;

        private color() {
        }
    }

    public static final class drawable {
        public static int error_panel = 2130837505;
        public static int pull_indicator = 2130837507;
        public static int ic_launcher = 2130837506;
        public static int book_app_icon = 2130837504;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_QuaveLin = 2130968576;

        private style() {
        }
    }
}
