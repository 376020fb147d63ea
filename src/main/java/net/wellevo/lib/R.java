package net.wellevo.lib;

/** Resource ids, kept here so the library sources compile on their own */
public final class R {
    public static final class attr {
    }

    public static final class string {
        public static int app_name=0x7f030000;
    }

    public static final class layout {
        public static int main=0x7f020000;
    }
}
