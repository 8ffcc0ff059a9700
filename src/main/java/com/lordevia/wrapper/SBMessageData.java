package com.lordevia.wrapper;

import android.graphics.Bitmap;

/**
 * A message as the database stores it; the field names are its keys.
 */
public class SBMessageData {
    private String short_message;
    private String full_message;
    private String image_url;
    private String action_url;
    private transient Bitmap bitmap;

    public String getShort_message() {
        return short_message;
    }

    public String getFull_message() {
        return full_message;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getAction_url() {
        return action_url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
