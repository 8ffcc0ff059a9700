/*
 * Host screen that creates the library's receiver in onCreate, starts listening with itself as the
 * activity, and prints each callback it gets to standard output. The image callback is the last
 * one a run waits for: it sets imageArrived, which ExampleHost.run polls from the test thread to
 * decide when to stop listening.
 */
package com.lordevia.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lordevia.api.receiver.SBAPIReceiverService;

/**
 * The host app's screen: it starts the library and prints every callback it gets.
 */
public class ExampleActivity extends Activity implements SBAPIReceiverService.SBAPIDebug,
        SBAPIReceiverService.SBMessageListener, SBAPIReceiverService.SBImageListener {
    public SBAPIReceiverService receiver;
    /**
     * Volatile so that a write from whichever thread runs the image callback is seen by the
     * polling loop in ExampleHost.
     */
    public volatile boolean imageArrived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity passes itself for all four arguments; it is an Activity and implements all
        // three listener interfaces.
        receiver = new SBAPIReceiverService(this, this, this, this);
        receiver.startListening(this);
    }

    @Override
    public void onMessageRecognized(int companyId, int message, String messageDisplayed, String senderCode) {
        System.out.println("recognised: company " + companyId + ", message " + message + ", \"" + messageDisplayed
                + "\", sender " + senderCode);
    }

    @Override
    public void onForceUpdate() {
        System.out.println("force update: this library version is no longer supported");
    }

    @Override
    public void onMessageReceived(String shortMessage, String longMessage, String imageUrl, Bitmap bitmap, String actionUrl) {
        System.out.println("message: " + shortMessage + " / " + longMessage + " (image " + imageUrl + ", action " + actionUrl + ")");
    }

    @Override
    public void onImageDownloaded(String shortMessage, String longMessage, Bitmap bitmap, String actionUrl) {
        System.out.println("image: " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight())
                + " for " + shortMessage);
        imageArrived = true;
    }
}
