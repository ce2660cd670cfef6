package com.renvero.remotecontrol.controller;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;

        public static int ic_launcher_foreground = 0x7f040007;

        public static int ic_launcher_monochrome = 0x7f040008;

        public static int renvero_logo = 0x7f040009;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_RenveroController = 0x7f0b0009;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {}
    }
}
