/*
 * Routes each broadcast by its action to the IBroadcastReceiver given at construction, pulling the
 * message fields out of the intent's extras. Image payloads arrive as Base64 text and are decoded
 * to a Bitmap here. Takeovers are passed on only when they come from another package. A tap on the
 * listening notification stops listening through the service's static instance rather than through
 * the listener.
 */
package com.lordevia.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.lordevia.api.SBConstants;
import com.lordevia.api.receiver.SBAPIReceiverService;

/**
 * Hands the library's broadcasts to the listening service by action.
 */
public class SBBroadcastReceiver extends BroadcastReceiver {

    public interface IBroadcastReceiver {
        void onTextMessageRecieved(String short_message, String full_message, String link_url);

        void onImageMessageReceived(String short_message, String full_message, Bitmap image, String action_url);

        void onPushMessageReceived(String text);

        void onTakeover(Context context);
    }

    private final IBroadcastReceiver mReceiver;

    public SBBroadcastReceiver(IBroadcastReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a null action into "null", which matches no case; switching on a
        // null String would throw NullPointerException.
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case SBConstants.ACTION_TEXT_MESSAGE:
                // The third argument, named link_url, is filled from the image-URL extra.
                mReceiver.onTextMessageRecieved(intent.getStringExtra(SBConstants.EXTRA_SHORT_MSG),
                        intent.getStringExtra(SBConstants.EXTRA_LONG_MSG), intent.getStringExtra(SBConstants.EXTRA_IMG_URL));
                break;
            case SBConstants.ACTION_IMAGE_MESSAGE:
                String image = intent.getStringExtra(SBConstants.EXTRA_IMG_PARCEL);
                Bitmap bitmap = null;
                // With no image extra the bitmap stays null; bytes that BitmapFactory cannot
                // decode also give null.
                if (image != null) {
                    byte[] bytes = Base64.decode(image, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                mReceiver.onImageMessageReceived(intent.getStringExtra(SBConstants.EXTRA_SHORT_MSG),
                        intent.getStringExtra(SBConstants.EXTRA_LONG_MSG), bitmap,
                        intent.getStringExtra(SBConstants.EXTRA_ACTION_URL));
                break;
            case SBConstants.ACTION_FIREBASE_PUSH_MESSAGE:
                mReceiver.onPushMessageReceived(intent.getStringExtra(SBConstants.EXTRA_MESSAGE_BODY));
                break;
            case SBConstants.ACTION_TAKEOVER:
                // A takeover whose origin is this package is ignored, so an app does not take over
                // from itself.
                if (!context.getPackageName().equals(intent.getStringExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN))) {
                    mReceiver.onTakeover(context);
                }
                break;
            case SBConstants.ACTION_FOREGROUND_CLICKED:
                // The listening notification says a tap stops listening; the receiver is registered
                // on the host's activity.
                SBAPIReceiverService.instance.stopListening(SBAPIReceiverService.parentActivity);
                break;
            default:
                break;
        }
    }
}
