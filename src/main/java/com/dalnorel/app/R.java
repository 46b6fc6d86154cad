package com.dalnorel.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f05005b;
    }

    public static final class id {
        private id() {}
        public static int player = 0x7f070079;
        public static int root = 0x7f07007d;
        public static int web = 0x7f070095;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f090000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0000;
    }
}
