/*
 * Builds and posts the library's Android notifications: two cached, silent status notifications,
 * per-message promo alerts, a voucher summary in inbox style and a quiet location alert. On
 * Android O and later, each method first registers the channel it posts to. Notifications sent to
 * a channel that does not exist are not shown. The voucher summary runs in two asynchronous
 * Firebase Realtime Database stages. First it reads the device's received vouchers, then it
 * fetches the message for each unredeemed one, and static counters and builders shared by those
 * callbacks decide when to post. Promo alerts use random IDs so they stack, while the summary and
 * location alerts use fixed IDs and replace their earlier copy.
 */
package com.lordevia.api.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class SBNotification {

    /**
     * getNotification posts under this ID, and getNotificationId returns it so other code can
     * address the same posted notification.
     */
    private static final int NOTIFICATION_ID = 2617;
    /**
     * getNotification and getNotificationSender both register and post to this channel ID, so on O
     * and later both notifications belong to one channel.
     */
    private static final String CHANNEL_ID = "SONICBOOM";

    /**
     * getNotificationSender posts under this ID, and getNotificationSenderId returns it.
     */
    private static final int NOTIFICATION_ID2 = 2618;
    private static final String CHANNEL_ID2 = "SONICBOOM2";

    public static Intent intent;
    public static Class mClass;

    /**
     * Filled by the first call of getNotification (notification) and of getNotificationSender
     * (notification2); later calls return that instance without building or posting anything.
     */
    private static Notification notification;
    private static Notification notification2;

    /**
     * On the first call it builds a silent, minimal-importance notification and posts it under
     * NOTIFICATION_ID. Tapping it sends a broadcast with ACTION_FOREGROUND_CLICKED.
     */
    public static Notification getNotification(Context context){
        if(notification == null){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,CHANNEL_ID);

            // Channels exist only from API 26. Older versions ignore the channel ID and use the
            // builder's own settings.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_MIN, with sound, lights and vibration off, keeps this notice silent
                // and out of the status bar.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setDescription(context.getPackageName());
                notificationChannel.setSound(null,null);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The broadcast carries only an action. With request code 0 and FLAG_UPDATE_CURRENT,
            // an existing matching PendingIntent is updated rather than duplicated.
            Intent intent = new Intent();
            intent.setAction(SBConstants.ACTION_FOREGROUND_CLICKED);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = notificationBuilder.setSmallIcon(R.drawable.sample_logo)
                    .setTicker("New Ticker Message")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle("Listening for new promos")
                    .setContentText("Click this notification to stop listening")
                    .setSound(null)
                    .setContentInfo("Content Info")
                    .setContentIntent(pendingIntent)
                    .build();

            // This posts a second build from the same builder under NOTIFICATION_ID. The object
            // cached and returned to callers is the first build.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        return notification;
    }



    /**
     * This follows the same build-once pattern as getNotification but has no tap action. It
     * registers CHANNEL_ID, not a channel of its own.
     */
    public static Notification getNotificationSender(Context context){
        if(notification2 == null){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,CHANNEL_ID);

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Sender", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setDescription(context.getPackageName());
                notificationChannel.setSound(null,null);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            notification2 = notificationBuilder.setSmallIcon(R.drawable.sample_logo)
                    .setTicker("New Ticker Message")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle("Beacon")
                    .setContentText("beacon app is currently running")
                    .setSound(null)
                    .setContentInfo("Content Info")
                    .build();

            // NOTIFICATION_ID2 differs from NOTIFICATION_ID, so this notice sits beside the one
            // from getNotification instead of replacing it.
            notificationManager.notify(NOTIFICATION_ID2, notificationBuilder.build());
        }
        return notification2;
    }

    public static int getNotificationId(){
        return NOTIFICATION_ID;
    }

    public static int getNotificationSenderId(){
        return NOTIFICATION_ID2;
    }

    /**
     * Posts a high-priority promo alert. Tapping it relaunches the app's launcher activity in a
     * fresh task, with the short text, long text and bitmap as extras.
     */
    public static void showNotification(String shortMessage, String longMessage, Bitmap bitmap, Context context){
        Log.i("NextActivity", "showNotification");

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Random random = new Random();
        // A random int ID makes each call add a new notification instead of replacing an earlier
        // one. Two calls would replace each other only if they drew the same value.
        int mNotificationId = random.nextInt();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // showInboxStyleNotification and showLocationNotification share the "myMain" channel.
            // Creating a channel that already exists does not replace its light or vibration
            // settings.
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The pattern is a list of alternating off/on durations in milliseconds: start at
            // once, vibrate 1000, pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);

        // A fresh UUID set as the action makes each Intent distinct under Intent.filterEquals,
        // which compares the action but ignores extras. PendingIntent.getActivity then yields a
        // new PendingIntent per alert rather than one with another alert's extras.
        String xId = UUID.randomUUID().toString();

        // This requires the host app to declare a launcher activity; getLaunchIntentForPackage
        // returns null otherwise, and the chained putExtra throws. CLEAR_TASK with NEW_TASK
        // finishes the existing task before the activity starts.
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage)
                .putExtra(SBConstants.EXTRA_LONG_MSG, longMessage)
                .putExtra(SBConstants.EXTRA_IMG_PARCEL, bitmap)
                .putExtra("x_id", xId)
                .setAction(xId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);



        // FLAG_CANCEL_CURRENT drops any matching PendingIntent before creating this one, and
        // FLAG_ONE_SHOT lets the tap fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }



    /**
     * Posts the same alert as the other overload, but a tap opens actionUri with ACTION_VIEW. This
     * happens only when actionUri contains "http"; otherwise the alert has no tap action. A null
     * actionUri throws at the contains check.
     */
    public static void showNotification(String shortMessage, String longMessage, Bitmap bitmap, Context context, String actionUri){
        Log.i("NextActivity", "showNotification");

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Random random = new Random();
        int mNotificationId = random.nextInt();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);


        // This is a substring test, so an https URI passes, while a custom scheme with no "http"
        // anywhere in the string does not.
        if (actionUri.contains("http")) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(actionUri));

            // Intents with ACTION_VIEW differ by their data URI. With request code 0 and flags 0,
            // each distinct URI gets its own PendingIntent, and a repeated URI reuses the existing
            // one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            mBuilder.setContentIntent(contentIntent);
        }

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * State shared by the asynchronous lookups in showInboxStyleNotification. handledVoucherCount
     * counts vouchers handled, either skipped or answered, and voucherCount counts those with
     * message data. Each call resets them.
     */
    static int handledVoucherCount;
    static int voucherCount;
    /**
     * The list overload recreates this on each call. It starts with a header line and gains one
     * "short-full" line per message found.
     */
    static StringBuilder messages;

    /**
     * Reads the device's node under /sb_user_data, keyed by app ID, device UUID and
     * received_vouchers, once. A non-empty list goes to the list overload.
     * SBAPIReceiverService.firebaseDatabase must already be set.
     */
    public static void showInboxStyleNotification(Context context) {

        SBConfig sbConfig = new SBConfig(context);

        SBAPIReceiverService.firebaseDatabase.getReference( "/sb_user_data")
                .child(sbConfig.getAppId())
                .child(new SBDeviceUuidFactory(context).getDeviceUuid().toString())
                .child("received_vouchers")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Each child node becomes one SBVoucher, in the order Firebase returns the
                        // children.
                        List<SBVoucher> vouchers = new ArrayList<>();
                        for(DataSnapshot dataSnap : dataSnapshot.getChildren()){
                            SBVoucher voucherStatus = dataSnap.getValue(SBVoucher.class);
                            vouchers.add(voucherStatus);
                        }

                        // A missing or empty node posts nothing, and any earlier summary stays as
                        // it was.
                        if(vouchers.size() > 0){
                            showInboxStyleNotification(vouchers, context);
                        }
                    }
                    // A read error or denied permission is dropped silently, so no summary is
                    // posted.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * The lookup callbacks read this static field, adding one line per message found. It holds
     * whichever style the most recent list call created.
     */
    static NotificationCompat.InboxStyle inboxStyle;

    /**
     * Posts a single summary under a fixed ID, so each call replaces the previous one. Only
     * vouchers with redeemDate 0 are looked up. Redeemed ones just advance handledVoucherCount.
     * Example: with 3 vouchers, 1 redeemed and 1 lookup returning data, handledVoucherCount reaches
     * 3, voucherCount is 1, and the title reads "You have 1 vouchers waiting to be redeemed."
     */
    protected static void showInboxStyleNotification(List<SBVoucher> vouchers, Context context) {
        Log.i("NextActivity", "showNotification");

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mNotificationId = 7843912;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        messages = new StringBuilder();

        SBConfig sbConfig = new SBConfig(context);

        // The header counts every voucher in the list, redeemed or not. In the three-voucher
        // example it says 3, while the title later counts only the 1 with data.
        int shownVouchersCount = vouchers.size();

        messages.append("You have "+shownVouchersCount+" new vouchers.\n------------------------------\n");

        // Firebase delivers listener results on the main thread. When this runs on the main
        // thread, as it does when called from the overload above, the whole loop finishes before
        // any lookup result arrives. The redeemed-voucher increments are therefore already
        // counted.
        handledVoucherCount = 0;
        voucherCount = 0;

            inboxStyle = new NotificationCompat.InboxStyle();

            // Unredeemed vouchers are resolved asynchronously; the notification is posted once all have been counted
            for(SBVoucher voucher: vouchers){
                if (voucher.getRedeemDate() == 0) {
                    // One single-value read per unredeemed voucher, at /sb_message_list under the
                    // app ID and the voucher's message ID.
                    SBAPIReceiverService.firebaseDatabase.getReference("/sb_message_list")
                            .child(sbConfig.getAppId())
                            .child(voucher.getMessageId())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // A missing message node gives null. It still counts as
                                    // handled but adds no inbox line.
                                    SBMessageData messageData = dataSnapshot.getValue(SBMessageData.class);

                                    // The count goes up before the null check, so vouchers whose
                                    // message is gone still let the total reach vouchers.size().
                                    handledVoucherCount++;
                                    if (messageData != null) {
                                        messages.append(messageData.getShort_message() + "-" + messageData.getFull_message() + "\n");
                                        inboxStyle.addLine(messageData.getShort_message());
                                        voucherCount++;
                                    }

                                    // Posting waits for every voucher to be accounted for. Nothing
                                    // is posted if all vouchers are redeemed, if every lookup
                                    // returns null, or if any lookup is cancelled, because then
                                    // handledVoucherCount never reaches the list size.
                                    if (handledVoucherCount == vouchers.size() && voucherCount > 0) {
                                        // This counts only vouchers with message data, so it can
                                        // be lower than the header's count.
                                        inboxStyle.setBigContentTitle("You have " + voucherCount + " vouchers waiting to be redeemed.");

                                        if (voucherCount > 0) {
                                            inboxStyle.setSummaryText(voucherCount+" Vouchers");
                                        }

                                        // The builder sets no content text. The per-voucher lines
                                        // exist only in the inbox style's expanded view.
                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(context, "myMain")
                                                        .setSmallIcon(R.drawable.icon)
                                                        .setContentTitle("New Promotions")
                                                        .setTicker("You have new vouchers")
                                                        .setStyle(inboxStyle)
                                                        .setGroup("promo")
                                                        .setAutoCancel(true)
                                                        .setPriority(Notification.PRIORITY_MAX)
                                                        .setDefaults(Notification.DEFAULT_ALL);


                                        // As in showNotification, a random action keeps each
                                        // PendingIntent distinct, so the new extras are not
                                        // replaced by stale ones.
                                        String xId = UUID.randomUUID().toString();

                                        // Tapping passes only a fixed short message and the random
                                        // ID, not any voucher data.
                                        Intent notificationIntent = context.getPackageManager()
                                                .getLaunchIntentForPackage(context.getPackageName())
                                                .putExtra(SBConstants.EXTRA_SHORT_MSG, "Opening Microsite...")
                                                .putExtra("x_id", xId)
                                                .setAction(xId)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);



                                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                                notificationIntent,
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                                        mBuilder.setContentIntent(contentIntent);

                                        // The callback that completes the count does the posting,
                                        // so it happens on whichever lookup result arrives last.
                                        mNotifyMgr.notify(mNotificationId, mBuilder.build());
                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                }else{
                    // A redeemed voucher counts as handled at once and needs no lookup.
                    handledVoucherCount++;
                }
            }

    }



    /**
     * Posts a quiet, low-priority alert with the ic_alert image as its large icon and no tap
     * action. It uses the fixed ID 463281, so each call replaces the previous one.
     */
    public static void showLocationNotification(String shortMessage, String longMessage, Context context){
        Log.i("NextActivity", "showNotification");

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alert);

        int mNotificationId = 463281;

        // The silent light and vibration settings apply only if this call is the first to create
        // "myMain". On O and later the channel's importance, not setPriority, decides how
        // intrusive the alert is.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);

            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setSound(null)
                        .setOnlyAlertOnce(true)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setDefaults(0);


            mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
