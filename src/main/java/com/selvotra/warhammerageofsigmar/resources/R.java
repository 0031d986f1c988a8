package com.selvotra.warhammerageofsigmar.resources;

public final class R
{
    public static final class drawable
    {
        public static final int app_icon = 2130837588;
        public static final int ic_background = 2130837611;
        public static final int ic_foreground = 2130837612;
    }
}
