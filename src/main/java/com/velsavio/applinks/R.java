package com.velsavio.applinks;

public final class R
{
    public static final class id {
        public static final int close_webpage_clickable = 2131361792;
        public static final int webview_with_webpage = 2131361793;
    }

    public static final class drawable {
        public static final int close_webpage_big = 2130837512;
        public static final int close_webpage_small = 2130837513;
    }
}
