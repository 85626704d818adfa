package store.roboairgroup.scripta;

public final class R {
    private R() {}

    public static final class color {
        public static int window_bg = 0x7f020008;
        private color() {}
    }

    public static final class font {
        public static int inter = 0x7f050000;
        public static int jbmono = 0x7f050001;
        private font() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_ScriptaCRM = 0x7f0a000a;
        private style() {}
    }
}
