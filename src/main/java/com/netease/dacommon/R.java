package com.netease.dacommon;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837730;
    }

    public static final class string {
        public static final int app_name = 2131099649;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }
}
