package com.fenroza.separatedlist;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020049;
    }
    public static final class layout {
        public static final int list_complex=0x7f030028;
        public static final int list_header=0x7f030029;
        public static final int list_item=0x7f03002A;
    }
    public static final class string {
        public static final int app_name=0x7f0B001A;
        public static final int hello=0x7f0B0048;
    }
    public static final class id {
        public static final int list_complex_caption=0x7f0E0047;
        public static final int list_complex_title=0x7f0E0046;
        public static final int list_header_title=0x7f0E0048;
        public static final int list_item_title=0x7f0E0049;
    }
}
