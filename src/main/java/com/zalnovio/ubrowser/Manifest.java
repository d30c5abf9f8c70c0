package com.zalnovio.ubrowser;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The prefix matches BuildConfig.APPLICATION_ID; both change together if the package
         * changes.
         */
        public static final String C2D_MESSAGE="com.zalnovio.ubrowser.permission.C2D_MESSAGE";
    }
}
