package com.norvaza.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_blueprint_logo = 2131099670;
        public static int ic_launcher_background = 2131099677;
        public static int ic_launcher_foreground = 2131099678;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int Theme_BluePrint = 2131558410;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131689473;
    }
}
