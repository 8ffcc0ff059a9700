/*
 * Reads the manifest meta-data once when built; each getter gives a key's value as text, or null
 * if the key is absent.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The host app's settings for the library: its manifest meta-data SonicboomCompanyId and
 * SonicboomAppId.
 */
public class SBConfig {
    private final Bundle mMetaData;

    public SBConfig(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty bundle stands in when the lookup failed or the app has no meta-data.
        mMetaData = metaData == null ? new Bundle() : metaData;
    }

    public String getCompanyId() {
        return read("SonicboomCompanyId");
    }

    public String getAppId() {
        return read("SonicboomAppId");
    }

    private String read(String key) {
        Object value = mMetaData.get(key);
        // toString is used because a numeric manifest value such as 7 is stored as an Integer; it
        // comes back as "7".
        return value == null ? null : value.toString();
    }
}
