package com.example.googleplaysdk_libproject;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837725;
    }

    public static final class string {
        public static final int not_support_google_iap = 2131099648;
    }
}
