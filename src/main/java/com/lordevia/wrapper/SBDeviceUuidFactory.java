/*
 * The first construction stores a random UUID in private preferences; each later one reads the
 * same value back.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's id: a UUID made once and kept in the app's SharedPreferences.
 */
public class SBDeviceUuidFactory {
    private static final String PREFS_FILE = "sb_device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID mUuid;

    public SBDeviceUuidFactory(Context context) {
        // The class lock keeps two first constructions from each storing a different id.
        synchronized (SBDeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is stored before the lock is released.
                prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
            }
            mUuid = UUID.fromString(id);
        }
    }

    public UUID getDeviceUuid() {
        return mUuid;
    }
}
