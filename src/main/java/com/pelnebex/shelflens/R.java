package com.pelnebex.shelflens;

public final class R {
    private R() {}

    public static final class color {
        public static int blush = 0x7f040020;
        public static int cream = 0x7f04002b;
        public static int gold = 0x7f040034;
        public static int ink = 0x7f040037;
        public static int launcher_background = 0x7f040038;
        public static int muted = 0x7f040045;
        public static int wine = 0x7f04005e;
        public static int wine_dark = 0x7f04005f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060064;
        public static int ic_launcher_monochrome = 0x7f060065;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Polka = 0x7f0d0109;

        private style() {}
    }

    public static final class xml {
        public static int shared_paths = 0x7f0f0000;

        private xml() {}
    }
}
