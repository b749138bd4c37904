package com.example.sharepost;

public final class R {
    private R() {}

    public final static class drawable {
        public static int background = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int logo = 0x7f040008;

        private drawable() {}
    }

    public final static class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
}
