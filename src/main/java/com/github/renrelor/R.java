package com.github.renrelor;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f060033;
        public static int colorPrimary = 0x7f060034;
        public static int colorPrimaryDark = 0x7f060035;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_pause = 0x7f0800da;
        public static int ic_play_arrow = 0x7f0800db;
        public static int ic_skip_next_off = 0x7f0800dc;
        public static int ic_skip_next_on = 0x7f0800dd;
        public static int ic_skip_prev_off = 0x7f0800de;
        public static int ic_skip_prev_on = 0x7f0800df;

        private drawable() {}
    }

    public static final class id {
        public static int button = 0x7f0a0053;
        public static int progress = 0x7f0a00f5;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f130005;

        private style() {}
    }
}
