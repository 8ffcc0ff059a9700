package com.lordevia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.lordevia.api.receiver.SBAPIReceiverService;

import java.io.ByteArrayOutputStream;

public class SBUtils {

    /**
     * True when every permission the library asks for is granted.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : SBAPIReceiverService.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bitmap's PNG bytes in Base64, or null for no bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
