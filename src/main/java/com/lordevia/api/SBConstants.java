/*
 * Holds constants shared across the library: broadcast action names and the extra keys that go
 * with them, two gender labels, and nested groups of service action strings and a notification id.
 * SBDownloadWorker sends the text and image actions and reads several of these extra keys, so a
 * sender and its receivers must use the same strings.
 */
package com.lordevia.api;

public class SBConstants
{

    /**
     * SBDownloadWorker broadcasts ACTION_TEXT_MESSAGE for downloaded text and ACTION_IMAGE_MESSAGE
     * for a fetched image, each limited to the app's own package.
     */
    public static final String ACTION_TEXT_MESSAGE = "com.lordevia.textmessage";
    public static final String ACTION_IMAGE_MESSAGE = "com.lordevia.imagemessage";
    public static final String ACTION_FIREBASE_PUSH_MESSAGE = "com.lordevia.firebasemessage";
    public static final String ACTION_ACTIVITY_RECOGNISED = "com.lordevia.activityrecognition";
    public static final String ACTION_GEOFENCE = "com.lordevia.ACTION_RECEIVE_GEOFENCE";
    public static final String ACTION_FOREGROUND_CLICKED = "com.lordevia.ACTION_FOREGROUND_CLICKED";
    public static final String ACTION_TAKEOVER = "com.lordevia.takeover";

    /**
     * For an image message, EXTRA_IMG_PARCEL holds the value SBUtils.bitmapToBase64 makes from the
     * bitmap.
     */
    public static final String EXTRA_MESSAGE_BODY = "messagebody";
    public static final String EXTRA_FLAG_MSG = "flagmessage";
    public static final String EXTRA_RCV_MSG = "rcvmessage";
    public static final String EXTRA_SHORT_MSG = "shortmessage";
    public static final String EXTRA_LONG_MSG = "longmessage";
    public static final String EXTRA_IMG_URL = "imageurl";
    public static final String EXTRA_ACTION_URL = "actionurl";
    public static final String EXTRA_IMG_PARCEL = "image";
    public static final String EXTRA_ACYIVITY = "activity";
    public static final String EXTRA_CONFIDENCE = "confidence";
    public static final String EXTRA_TAKEOVER_ORIGIN = "origin";

    public static final String MALE = "Male";
    public static final String FEMALE = "Female";

    public interface ACTION
    {
        public static String STARTFOREGROUND_ACTION = "com.lordevia.sinservice.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.lordevia.sinservice.action.stopforeground";
        public static String PLAY_ACTION = "com.lordevia.sinservice.action.play";
    }

    public interface NOTIFICATION_ID
    {
        public static int FOREGROUND_SERVICE = 101;
    }

}
