package com.lordevia.wrapper;

import com.sb.sonicboomlibrary.BuildConfig;

/**
 * The lowest library version the backend still serves.
 */
public class SBVersion {
    private int min_version_code;

    public boolean isVersionSupported() {
        return BuildConfig.VERSION_CODE >= min_version_code;
    }
}
