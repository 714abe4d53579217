package ru.galvanex.notes;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class drawable {
        public static int ic_notes = 2130968582;
        public static int icon_background = 2130968583;
        public static int icon_foreground = 2130968584;

        private drawable() {}
    }

    public static final class xml {
        public static int update_paths = 2131492864;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }
}
