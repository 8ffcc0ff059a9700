/*
 * Listens for audio-encoded messages through SBReceiver and turns each recognised message number
 * into a notification for the host app. It looks the number up in a Firebase Realtime Database,
 * applies per-message delivery rules and records a voucher for the device. The host builds an
 * instance with its listeners and activity, then calls startListening; the Android system then
 * runs a second, system-created instance whose onStartCommand sets up Firebase and starts the
 * receiver. Most state is static so that both instances share the context, ids, listeners and
 * database. Recognition callbacks are queued on RegHandler, which rebuilds the text and, at the
 * end of a message, calls getMessage, then validateMessage, then notifyMessageReceived. Text and
 * image results also go out as broadcasts, which SBBroadcastReceiver picks up on the registered
 * activity.
 */
package com.lordevia.api.receiver;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.sb.sonicboomlibrary.BuildConfig;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBBroadcastReceiver;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBForegroundService;
import com.lordevia.wrapper.SBGeofencing;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBMessageRule;
import com.lordevia.wrapper.SBSendEvent;
import com.lordevia.wrapper.SBTimeService;
import com.lordevia.wrapper.SBVersion;
import com.lordevia.wrapper.SBVoucher;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBAPIReceiverService extends Service implements SBReceiver.Listener, SBBroadcastReceiver.IBroadcastReceiver, AudioManager.OnAudioFocusChangeListener {

    /**
     * Created in reInit. onSBReceiver posts to it without a null check, so reInit must run before
     * the receiver delivers its first recognition.
     */
    private Handler mHandler;
    /**
     * Holds the decoding flags and the network check that RegHandler reads and sets while it
     * finishes a message.
     */
    private Decoding mDecoding = new Decoding();
    private SharedPreferences pref;
    private static final String TAG = "SBAPIReceiver";
    /**
     * Codes for RegHandler: MSG_SET_RECG_TEXT carries one character in arg1, and MSG_RECG_END
     * carries the company id in arg1 and the message number in arg2.
     */
    private static final int MSG_SET_RECG_TEXT = 1;
    private static final int MSG_RECG_START = 2;
    private static final int MSG_RECG_END = 3;
    private static final int MSG_PLAY_TEXT = 4;
    /**
     * Cleared by RefreshConnection when it stops the separate SBForegroundService.
     */
    public static boolean servicerunning = false;

    /**
     * Only the array length matters in this class: TOKEN_LEN, which comes to 6 here, is passed to
     * SBReceiver.start.
     */
    private static final int[] TOKENS = { 32, 32, 32, 32, 32, 32 };
    private static final int TOKEN_LEN = TOKENS.length;
    /**
     * Log tag for the foreground service.
     */
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    /**
     * The switch in onStartCommand matches these action strings, and startSBService and the stop
     * methods set them on their intents.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * Collects the recognised characters of the current message. RegHandler resets it to an empty
     * string on MSG_RECG_START and reads it on MSG_RECG_END.
     */
    private String mMsgReceived;
    public boolean isReceivingMessage = false;
    /**
     * The constructors set this to the host activity, and onStartCommand replaces it with the
     * service itself. From then on, broadcasts from getDataReceiver and the package lookups in
     * RegHandler go through the service context.
     */
    public static Context mContext;
    /**
     * mAppId comes from SBConfig and forms the per-app part of the sb_send_event and sb_user_data
     * paths. deviceId is set only in onStartCommand.
     */
    private static String mCompanyId;
    private static String mAppId;
    private static String deviceId;
    public Intent service;
    /**
     * Kept so that the ACTION_STOP_FOREGROUND_SERVICE branch can unregister sbr from the activity
     * it was registered on.
     */
    public static Activity parentActivity;
    static FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Static so that the system-created service instance can reach the listener handed to the
     * host-created instance.
     */
    private static SBMessageListener messageListener;
    /**
     * Set by Start and cleared by Stop. This class does not read it.
     */
    public static boolean isListening = false;
    private static SBConfig sbConfig;
    /**
     * Created once per process in initRtdb from the named secondary FirebaseApp. Every database
     * path in this class is built from it.
     */
    public static FirebaseDatabase firebaseDatabase;
    private static DatabaseReference myRef;
    /**
     * Set by startSBService and cleared by both stop methods, which do nothing while it is false.
     */
    public static boolean isRunning = false;
    /**
     * Read from the manifest meta-data key SonicboomAppId in initRtdb. Unlike mAppId, it keys the
     * message payloads under sb_message_temp and the rules under sb_message_rules.
     */
    private static String myAppId = "";

    /**
     * Writes a static field, so the value applies to every instance. notifyMessageReceived treats
     * it as milliseconds when it decides whether an already-held voucher may notify again.
     */
    public void setNotificationInterval(int notificationInterval) {
        this.notificationInterval = notificationInterval;
    }

    /**
     * Static and read by startListening and stopListening, so it must be set before startListening
     * to choose the geofencing path.
     */
    public void setGeofencing(boolean useGeofencing) {
        this.useGeofencing = useGeofencing;
    }

    public void setDownloadFullResImage(boolean downloadFullResImage) {
        this.downloadFullResImage = downloadFullResImage;
    }

    private static SBAPIDebug sbapiDebug;
    private static SBBroadcastReceiver sbr;

    /**
     * Optional profile fields. notifyMessageReceived merges them into the user_data record the
     * first time that record is written.
     */
    private static HashMap<String, String> user;

    /**
     * Each call replaces the whole map, and null arguments are left out. Calling again with a
     * field set to null therefore drops the value an earlier call gave it. Age is stored as text,
     * so 30 becomes "30".
     */
    public void setUserData(String gender, Integer age, String occupation, String email, String phone, String username) {
        this.user = new HashMap<>();
        if (gender != null) {
            this.user.put("Gender", gender);
        }
        if (age != null) {
            this.user.put("Age", String.valueOf(age));
        }
        if (occupation != null) {
            this.user.put("Occupation", occupation);
        }
        if (email != null) {
            user.put("Email", email);
        }
        if (phone != null) {
            user.put("Phone", phone);
        }
        if (username != null) {
            user.put("Username", username);
        }
    }

    /**
     * Only logs the focus change. A code not listed here logs an empty string.
     */
    public void onAudioFocusChange(int focusChange) {
        String msg = "";

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                msg = "gain";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                msg = "gain trans";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                msg = "gain trans exc";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                msg = "gain trans may duck";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                msg = "loss";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                msg = "loss trans";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                msg = "loss trans can duck";
                break;
            default:
                break;
        }

        Log.i(TAG, msg);
    }

    /**
     * Requests lasting focus on the music stream, with this service as the listener that receives
     * focus changes.
     */
    private void initAudioListener(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Developer mode is off, so fetchRemoteConfig keeps its one-hour cache. Defaults come from the
     * remoteconfigdefaults XML resource until a fetch is activated.
     */
    private void initRemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remoteconfigdefaults);
    }

    /**
     * Bound to the named secondary app in initRtdb, not to the default FirebaseApp.
     */
    private static FirebaseAuth mAuth;
    static FirebaseUser firebaseUser;
    /**
     * Builds FirebaseOptions from string resources and creates the named FirebaseApp only if no
     * app with that name exists yet; initialising the same name twice would throw. It then signs
     * in with resource credentials, and the database is created only on the first call. Sign-in is
     * asynchronous and runs on every call, so firebaseUser may still be unset when the method
     * returns.
     */
    public static void initRtdb(Context context) {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.b))
                .setApiKey(context.getString(R.string.c))
                .setDatabaseUrl(context.getString(R.string.d))
                .build();
        boolean hasBeenInitialized = false;
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        // Goes through every registered app and sets the flag when any name matches the resource
        // name.
        for(FirebaseApp app: firebaseApps) {
            if(app.getName().equals(context.getString(R.string.e))) {
                hasBeenInitialized = true;
            }
        }
        if(!hasBeenInitialized) {
            FirebaseApp.initializeApp(context, options, context.getString(R.string.e));
        }

        FirebaseApp secondApp = FirebaseApp.getInstance(context.getString(R.string.e));
        mAuth = FirebaseAuth.getInstance(secondApp);
        // If sign-in fails, the nested listener tries to create an account with the same
        // credentials. A failure there is only logged.
        mAuth.signInWithEmailAndPassword(context.getString(R.string.f), context.getString(R.string.g))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithEmail:success");
                            firebaseUser = mAuth.getCurrentUser();
                        } else {
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                            mAuth.createUserWithEmailAndPassword(context.getString(R.string.f), context.getString(R.string.g))
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                Log.d(TAG, "createUserWithEmail:success");
                                                firebaseUser = mAuth.getCurrentUser();
                                            } else {
                                                Log.w(TAG, "createUserWithEmail:failure", task.getException());
                                            }
                                        }
                                    });
                        }
                    }
                });
        // The null check makes this block run once per process, so myAppId and myRef are set only
        // on the first call.
        if (firebaseDatabase == null) {
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Throws no checked exception when the key is absent: getString then yields null,
                // and myAppId becomes null.
                myAppId = ai.metaData.getString("SonicboomAppId");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            firebaseDatabase = FirebaseDatabase.getInstance(secondApp);
            // Root of the message payloads, stored under myAppId and then the message number, as
            // getMessage reads them.
            myRef = firebaseDatabase.getReference("/sb_message_temp");
        }
    }

    /**
     * Posts to the main looper because the dialog has to be built and shown on the UI thread, and
     * context must be able to host an AppCompat dialog. Confirming removes the device's whole
     * received_vouchers node. After that, the duplicate check in notifyMessageReceived and the
     * count for rule type 1 start again from zero.
     */
    private void resetVouchers(final Context context) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Are you sure?")
                        .setIcon(R.drawable.ic_alert)
                        .setCancelable(false)
                        .setMessage("This will delete all received vouchers.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                DatabaseReference ref = firebaseDatabase.getReference("/sb_user_data/" + mAppId + "/" + deviceId + "/received_vouchers");
                                ref.removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                        Toast.makeText(context, "Successfully deleted all vouchers", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }


    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @Deprecated
    public void onTextMessageRecieved(String short_message, String full_message, String link_url) {
    }

    /**
     * Passes the image result straight to imageListener, when one was supplied through a
     * constructor.
     */
    @Override
    public void onImageMessageReceived(String short_message, String full_message, Bitmap image, String action_url) {
        if (imageListener != null) {
            imageListener.onImageDownloaded(short_message, full_message, image, action_url);
        }
    }

    @Override
    public void onPushMessageReceived(String text) {

    }

    @Override
    public void onTakeover(Context context) {

    }

    /**
     * Turns null arguments into empty strings so that every extra on the ACTION_TEXT_MESSAGE
     * broadcast is a string. RegHandler uses type 0 for raw recognised text and type 1 for direct
     * or resolved messages. A non-empty link_url also starts a DownloadImageTask, whose result
     * later goes out as a separate ACTION_IMAGE_MESSAGE broadcast.
     */
    public void getDataReceiver(int messageType, String messageRecieved, String short_message, String full_message, String link_url) {
        messageRecieved = (messageRecieved == null) ? "" : messageRecieved;
        short_message = (short_message == null) ? "" : short_message;
        full_message = (full_message == null) ? "" : full_message;
        link_url = (link_url == null) ? "" : link_url;
        Intent intent = new Intent(SBConstants.ACTION_TEXT_MESSAGE);
        intent.putExtra(SBConstants.EXTRA_FLAG_MSG, messageType);
        intent.putExtra(SBConstants.EXTRA_RCV_MSG, messageRecieved);
        intent.putExtra(SBConstants.EXTRA_SHORT_MSG, short_message);
        intent.putExtra(SBConstants.EXTRA_LONG_MSG, full_message);
        intent.putExtra(SBConstants.EXTRA_IMG_URL, link_url);
        try {
            mContext.sendBroadcast(intent);
            // RegHandler always passes an empty link, so an image download starts only when
            // downloadContent supplies one.
            if (!link_url.isEmpty()) {
                DownloadImageTask downloader = new DownloadImageTask(short_message, full_message);
                downloader.execute(link_url);
            }
        } catch(Exception e) {
            Log.e("Failed Broadcast", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Notify delegate that an audio message is received
     *
     * @param outputCount
     * @param messageId
     * @param messageData
     * @param allow_duplicate
     */
    protected void notifyMessageReceived (final String outputCount, final String messageId, final SBMessageData messageData, final boolean allow_duplicate) {
        // key and sbSendEvent are instance fields that the nested callbacks share. They are reset
        // here so that an event from an earlier message is never reused.
        key = null;
        sbSendEvent = null;
        // Three references: the app's send events, the device's received vouchers and the device's
        // stored user profile, keyed by mAppId and deviceId.
        final DatabaseReference sendEvents = firebaseDatabase.getReference("/sb_send_event/" + mAppId);
        final DatabaseReference receivedVoucher = firebaseDatabase.getReference("/sb_user_data/" + mAppId + "/" + deviceId + "/received_vouchers");
        final DatabaseReference userDataRef = firebaseDatabase.getReference("/sb_user_data/" + mAppId + "/" + deviceId + "/user_data");
        // Finds the send events whose sender_code equals the sender code decoded with the message,
        // here passed in as outputCount.
        sendEvents.orderByChild("sender_code").equalTo(outputCount).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    // Keeps the child with the largest timestamp. For children A at 100 and B at
                    // 250, key becomes B's key. Timestamps of zero or less are never picked, which
                    // leaves key null.
                    long tempCompare = 0;
                    for (DataSnapshot child_temp: dataSnapshot.getChildren()) {
                        SBSendEvent sendEvent = child_temp.getValue(SBSendEvent.class);
                        long timestamp = sendEvent.getTimestamp();
                        if (timestamp > tempCompare) {
                            key = child_temp.getKey();
                            sbSendEvent = sendEvent;
                            tempCompare = timestamp;
                        }
                    }
                    // Nothing happens when no send event had a positive timestamp.
                    if (key != null) {
                        // Looks for vouchers this device already holds for the same message id.
                        receivedVoucher.orderByChild("messageId").equalTo(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Delivers when the device has no voucher for this message yet, or
                                // when the caller allows duplicates, as rule type 1 does.
                                if (!dataSnapshot.exists() || allow_duplicate) {

                                    // Increments the receive count in memory, then writes the
                                    // whole event object back under its key.
                                    sbSendEvent.addReceiveCount();
                                    sendEvents.child(key).setValue(sbSendEvent);

                                    // Device fields that form the first user_data record for this
                                    // device.
                                    HashMap<String, String> userData = new HashMap<>();
                                    userData.put("DeviceId", deviceId);
                                    userData.put("Brand", Build.BRAND);
                                    userData.put("Device", Build.DEVICE);
                                    userData.put("Model", Build.MODEL);
                                    userData.put("User", Build.USER);
                                    userData.put("Display", Build.DISPLAY);
                                    // putAll runs after the device fields, so a user key equal to
                                    // one of them would replace it.
                                    if (user != null) {
                                        userData.putAll(user);
                                    }
                                    // Writes user_data only when none exists yet, so later changes
                                    // made through setUserData are not stored for this device.
                                    userDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (!dataSnapshot.exists()) {
                                                userDataRef.setValue(userData);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });

                                    // push() makes a new unique child each time. With duplicates
                                    // allowed, every delivery adds one more voucher, and rule type
                                    // 1 counts these.
                                    SBVoucher voucher = new SBVoucher(System.currentTimeMillis(), key, messageId);
                                    receivedVoucher.push().setValue(voucher, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                            // The listener runs inside the voucher write's
                                            // completion callback, so it fires only after the
                                            // database has answered the write.
                                            messageListener.onMessageReceived(messageData.getShort_message(), messageData.getFull_message(),
                                                    messageData.getImage_url(), messageData.getBitmap(), messageData.getAction_url());

                                            SBDownloadWorker.getImageData(messageData.getShort_message(), messageData.getFull_message(), messageData.getImage_url(), messageData.getAction_url());
                                        }
                                    });
                                } else {
                                    // Already received: notify again only once the notification interval has passed
                                    SBVoucher voucher = null;
                                    // Only the first matching voucher is read. Its key is needed
                                    // to write the updated receive date back.
                                    String voucherKey = "";
                                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                                    if (iterator.hasNext()) {
                                        DataSnapshot snapshot = iterator.next();
                                        voucher = snapshot.getValue(SBVoucher.class);
                                        voucherKey = snapshot.getKey();
                                    }
                                    // Example with the default 60000 ms interval and a voucher
                                    // received at 1,000,000: at 1,070,000 the value 1,010,000 is
                                    // greater, so the message notifies again; at 1,050,000 the
                                    // value 990,000 is not, so it stays silent.
                                    if (voucher != null && System.currentTimeMillis() - notificationInterval > voucher.getReceiveDate()) {
                                        voucher.setReceiveDate(System.currentTimeMillis());
                                        // Stores the new receive date so that the next interval is
                                        // measured from this notification.
                                        dataSnapshot.getRef().child(voucherKey).setValue(voucher);
                                        messageListener.onMessageReceived(messageData.getShort_message(), messageData.getFull_message(),
                                                messageData.getImage_url(), messageData.getBitmap(), messageData.getAction_url());

                                        SBDownloadWorker.getImageData(messageData.getShort_message(), messageData.getFull_message(), messageData.getImage_url(), messageData.getAction_url());
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * If an audio message is received
     * notify the delegate with the message
     *
     * @param messageId
     * @param outputCount
     */
    protected void getMessage (final String messageId, final String outputCount) {
        // Reads the payload at sb_message_temp, then myAppId, then the message number. myRef is
        // set in initRtdb, so this needs initRtdb to have run. A missing payload or a missing
        // listener ends the chain here.
        myRef.child(myAppId).child(messageId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        SBMessageData messageData = dataSnapshot.getValue(SBMessageData.class);
                        if (messageData != null && messageListener != null) {
                            validateMessage(messageId, outputCount, messageData);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Check the rules of the message
     * to determine if the notification
     * will be shown to the user.
     *
     * @param messageId
     * @param outputCount
     * @param messageData
     */
    private void validateMessage (final String messageId, final String outputCount, final SBMessageData messageData) {
        // A message with no rule is delivered with duplicates off. Rule types 1 and 4 add limits,
        // and any other type behaves like having no rule.
        final DatabaseReference ruleRef = firebaseDatabase.getReference("/sb_message_rules");
        final DatabaseReference vouchersRef = firebaseDatabase.getReference("/sb_user_data/" + mAppId + "/" + deviceId + "/received_vouchers");
        ruleRef.child(myAppId).child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    notifyMessageReceived(outputCount, messageId, messageData, false);
                } else {
                    final SBMessageRule rules = dataSnapshot.getValue(SBMessageRule.class);
                    // Type 1 caps how many vouchers one device may hold for the message. With
                    // value "3", counts 0, 1 and 2 deliver with duplicates allowed, and each
                    // delivery adds a voucher, so the third delivery is the last.
                    if (rules.getRule_type().equals("1")) {
                        vouchersRef.orderByChild("messageId").equalTo(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getChildrenCount() < Long.parseLong(rules.getValue())) {
                                    notifyMessageReceived(outputCount, messageId, messageData, true);
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    } else if (rules.getRule_type().equals("4")) {
                        String[] vals = rules.getValue().split(",");
                        if (Integer.parseInt(vals[0]) < Integer.parseInt(vals[1])) {
                            vals[0] = String.valueOf(Integer.parseInt(vals[0]) + 1);
                            rules.setValue(vals[0] + "," + vals[1]);
                            ruleRef.child(myAppId).child(messageId).setValue(rules);
                            notifyMessageReceived(outputCount, messageId, messageData, false);
                        }
                    } else {
                        notifyMessageReceived(outputCount, messageId, messageData, false);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the /version node and calls onForceUpdate when the version is reported unsupported.
     * onStartCommand calls this only when a debug delegate is set, and sbapiDebug is used here
     * without a check.
     */
    private void checkVersion() {
        DatabaseReference version = firebaseDatabase.getReference("/version");
        version.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                SBVersion sbVersion = dataSnapshot.getValue(SBVersion.class);
                if (!sbVersion.isVersionSupported()) {
                    sbapiDebug.onForceUpdate();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the version code of the library's own BuildConfig, the one imported from the
     * sonicboomlibrary package.
     */
    int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Uses a one-hour cache unless developer mode is on, in which case every fetch goes to the
     * service. The listener is tied to the activity, so its callback is dropped once the activity
     * stops. Fetched values take effect only after activateFetched.
     */
    private void fetchRemoteConfig(Activity activity) {
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            firebaseRemoteConfig.activateFetched();
                        }
                    }
                });
    }

    private void crashlyticsTest() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Constructor of the SBAPIReceiverService
     * @param messageListener Callbacks for when a message is received
     */
    public SBAPIReceiverService(SBMessageListener messageListener, Activity activity) {
        // Sets only static state and instance. It does not start the service, which the host
        // starts later through startListening.
        this.messageListener = messageListener;
        this.mContext = activity;
        this.sbConfig = new SBConfig(activity);
        this.parentActivity = activity;
        this.mCompanyId = sbConfig.getCompanyId();
        this.mAppId = sbConfig.getAppId();
        instance = this;
    }

    /**
     * Constructor of SBAPIReceiverService
     * @param messageListener Callbacks for when sentences are recognized
     * @param activity An activity to show GUIs
     */
    public SBAPIReceiverService(SBMessageListener messageListener, SBImageListener imageListener, Activity activity) {
        // Same as the two-argument constructor, and also sets the listener that
        // onImageMessageReceived forwards image results to.
        this.messageListener = messageListener;
        this.imageListener = imageListener;
        this.mContext = activity;
        this.sbConfig = new SBConfig(activity);
        this.parentActivity = activity;
        this.mCompanyId = sbConfig.getCompanyId();
        this.mAppId = sbConfig.getAppId();
        instance = this;
    }

    private static SBImageListener imageListener;

    /**
     * Stops geofencing directly, without the isRunning check that stopListening makes.
     */
    public void stopGeofencing(Activity activity) {
        SBGeofencing.stopGeofencing(activity);
    }

    /**
     * Constructor of the SBAPIReceiverService
     * @param messageListener Callbacks for when sentences are recognized
     * @param context An activity to render UI
     */
    public SBAPIReceiverService(SBAPIDebug debug, SBMessageListener messageListener, Activity context) {
        // Adds the debug delegate, which turns on the version check and the recognition callbacks.
        this.messageListener = messageListener;
        this.sbapiDebug = debug;
        this.mContext = context;
        this.sbConfig = new SBConfig(context);
        this.parentActivity = context;
        this.mCompanyId = sbConfig.getCompanyId();
        this.mAppId = sbConfig.getAppId();
        instance = this;
    }

    private static Boolean downloadFullResImage = false;

    /**
     * Constructor of the SBAPIReceiverService
     * @param messageListener Callbacks for when sentences are recognized
     * @param context An activity to render UI
     */
    public SBAPIReceiverService(SBAPIDebug debug, SBMessageListener messageListener, SBImageListener imageListener, Activity context) {
        // Sets all three callbacks: debug, message and image.
        this.messageListener = messageListener;
        this.sbapiDebug = debug;
        this.imageListener = imageListener;
        this.mContext = context;
        this.sbConfig = new SBConfig(context);
        this.parentActivity = context;
        this.mCompanyId = sbConfig.getCompanyId();
        this.mAppId = sbConfig.getAppId();
        instance = this;
    }

    /**
     * Android creates services through a no-argument constructor. This is the instance that runs
     * onStartCommand, and it relies on the statics set by the other constructors.
     */
    public SBAPIReceiverService() {
    }

    /**
     * Replaced by startListening and again by init, so the stop methods act on the receiver
     * created last.
     */
    private static SBReceiver mSBReceiver;

    /**
     * Checks four permissions in order and stops at the first one that is not granted and has no
     * rationale pending. Whichever check triggers, it requests the same PERMISSIONS array with
     * request code ALL, at most once per call.
     */
    static public void getPermissionV2(Activity activity) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
            && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.INTERNET)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
        }
    }

    /**
     * Asks for PERMISSIONS through TedPermission, which shows the rationale and denied dialogs. On
     * grant it calls reInit on the static instance, so instance must already be set by a
     * constructor or by onStartCommand. On denial nothing happens and the receiver is never
     * started.
     */
    public static void getPermission(Context context) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                instance.reInit();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        TedPermission.with(context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Permission required")
                .setRationaleMessage("Please accept the following permissions so the application can function correctly")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("OK")
                .setPermissions(PERMISSIONS)
                .check();
    }

    /**
     * Shared between the nested callbacks of notifyMessageReceived: the latest matching send event
     * and its database key.
     */
    SBSendEvent sbSendEvent = null;
    String key;
    public static final int ALL = 1;
    /**
     * Default repeat window of 60000 ms, that is one minute, between notifications for a voucher
     * this device already holds.
     */
    static int notificationInterval = 60000;
    static boolean useGeofencing = false;
    public static final String[] PERMISSIONS;

    static {
        // Loads the native library AVsonicboom when the class is first initialised. PERMISSIONS
        // lists the three permissions that getPermission requests and that getPermissionV2 passes
        // to its request.
        System.loadLibrary("AVsonicboom");
        PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Start receiving audio messages.
     */
    public void startListening(final Activity context) {
        // The receiver is first set up with initWithoutRecording, using the SBConfig ids. In
        // geofencing mode this method sets up Firebase and starts geofencing, but it neither
        // starts the service nor sets isRunning.
        SBConfig sbConfig = new SBConfig(context);
        mSBReceiver = new SBReceiver();
        mSBReceiver.initWithoutRecording(context, sbConfig.getCompanyId(), sbConfig.getAppId());
        if (useGeofencing) {
            FirebaseApp.initializeApp(context);
            initRtdb(context);
            SBGeofencing.startGeofencing(context);
        } else {
            startSBService(context);
        }
    }

    public void stopListening(Activity context) {
        // Nothing happens unless startSBService ran. After a start through the geofencing path,
        // this method therefore does nothing.
        if (isRunning) {
            if (useGeofencing) {
                SBGeofencing.stopGeofencing(context);
            }
            mSBReceiver.stop();

            // Uses stopService, which does not deliver this intent to onStartCommand; the action
            // string is not read on this path.
            Intent stopIntent = new Intent(context, SBAPIReceiverService.class);
            stopIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
            context.stopService(stopIntent);
            isRunning = false;
            unregisterReceiver(context);
        }
    }

    String token;

    public static SBAPIReceiverService instance;

    /**
     * Android O and later require startForegroundService, after which onStartCommand must call
     * startForeground, as it does. The cast in registerReceiver means context must be an Activity.
     */
    public void startSBService(Context context) {
        Intent startIntent = new Intent(context, SBAPIReceiverService.class);
        startIntent.setAction(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
        isRunning = true;

        registerReceiver((Activity) context);
    }

    /**
     * Same steps as stopListening except the geofencing stop. It too does nothing unless isRunning
     * is set.
     */
    public void stopSBService(Context context) {
        if (isRunning) {
            mSBReceiver.stop();

            Intent stopIntent = new Intent(context, SBAPIReceiverService.class);
            stopIntent.setAction(SBAPIReceiverService.ACTION_STOP_FOREGROUND_SERVICE);
            context.stopService(stopIntent);
            isRunning = false;
            unregisterReceiver((Activity) context);
        }
    }

    public void registerReceiver(Activity activity) {
        try {
            // A new receiver replaces sbr on each call. Unregistering therefore only reaches the
            // receiver registered last.
            sbr = new SBBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(SBConstants.ACTION_TEXT_MESSAGE);
            filter.addAction(SBConstants.ACTION_IMAGE_MESSAGE);
            filter.addAction(SBConstants.ACTION_FIREBASE_PUSH_MESSAGE);
            filter.addAction(SBConstants.ACTION_ACTIVITY_RECOGNISED);
            filter.addAction(SBConstants.ACTION_TAKEOVER);
            filter.addAction(SBConstants.ACTION_GEOFENCE);
            filter.addAction(SBConstants.ACTION_FOREGROUND_CLICKED);
            // Registers on the activity for seven actions, including the text, image and takeover
            // broadcasts this service sends. A failure is logged and swallowed.
            activity.registerReceiver(sbr, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterReceiver(Activity activity) {
        // Android throws IllegalArgumentException if sbr is not currently registered on this
        // activity.
        activity.unregisterReceiver(sbr);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Trying", "To START");
        if (intent != null) {
            String action = intent.getAction();
            // The START branch runs the full setup on the system-created instance. STOP
            // unregisters the receiver from parentActivity and ends the service.
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    // The new default handler logs the error and then passes it to the previous
                    // handler, so the usual crash handling still runs.
                    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable throwable) {
                            Log.e(TAG, String.valueOf(throwable.getMessage()));
                            throwable.printStackTrace();
                            if (previousHandler != null) {
                                previousHandler.uncaughtException(thread, throwable);
                            }
                        }
                    });

                    // From here on, the service itself is the context that broadcasts and database
                    // work use.
                    sbConfig = new SBConfig(this);
                    mContext = this;
                    // deviceId is set only here, so the per-device database paths need this branch
                    // to have run first.
                    deviceId = new SBDeviceUuidFactory(this).getDeviceUuid().toString();
                    // Tells other listeners for ACTION_TAKEOVER which package started receiving.
                    // This class handles that action with an empty onTakeover.
                    Intent intentTakeover = new Intent(SBConstants.ACTION_TAKEOVER);
                    intentTakeover.putExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN, getPackageName());
                    sendBroadcast(intentTakeover);
                    // Must follow startForegroundService promptly, or Android stops the service.
                    // This happens before init starts the receiver.
                    startForeground(SBNotification.getNotificationId(), SBNotification.getNotification(getApplicationContext()));
                    init(sbConfig.getCompanyId(), sbConfig.getAppId(), mContext);
                    Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");

                    // The default FirebaseApp serves messaging and Remote Config. initRtdb sets up
                    // the separate named app for the database.
                    FirebaseApp.initializeApp(this);
                    registerFirebaseTopic("test" , this);
                    initRemoteConfig();
                    initRtdb(this);
                    if (sbapiDebug != null) {
                        // Runs only with a debug delegate, because checkVersion reports through
                        // sbapiDebug.
                        checkVersion();
                    }
                    initAudioListener(this);
                    instance = this;
                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    parentActivity.unregisterReceiver(sbr);
                    stopForegroundService();
                    instance = null;
                    break;
                default:
                    break;
            }
        }

        // START_STICKY lets Android recreate the service with a null intent. The null check above
        // then skips setup.
        return START_STICKY;
    }

    /**
     * Stop the foreground service.
     */
    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");
        // Stop foreground service and remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // Stop the foreground service.
        stopSelf();
    }

    private String getFirebaseToken() {
        token = "";
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        token = task.getResult().getToken();
                    }
                });
        return token;
    }


    /**
     * Stops SBForegroundService only if it is running in the foreground. It sends
     * STOPFOREGROUND_ACTION through startService and clears both running flags.
     */
    private void RefreshConnection(Context context) {
        service = new Intent(mContext.getApplicationContext(), SBForegroundService.class);
        if (isServiceRunningInForeground(mContext, SBForegroundService.class)) {
            service.setAction(SBConstants.ACTION.STOPFOREGROUND_ACTION);
            SBForegroundService.IS_SERVICE_RUNNING = false;
            servicerunning = false;
            mContext.startService(service);
        }
    }

    /**
     * Stores the ids, including SBTimeService.mKey, then either asks for permissions, with reInit
     * running on grant, or calls reInit directly. A fresh SBReceiver replaces the one created in
     * startListening.
     */
    private void init(String companyId, String appId, Context context) {
        mSBReceiver = new SBReceiver();
        mCompanyId = companyId;
        mAppId = appId;
        SBTimeService.mKey = companyId;

        if (!SBUtils.hasPermissions(this)) {
            getPermission(context);
        } else {
            reInit();
        }
        Log.d(TAG, "reINIT");
    }

    private void reInit() {
        // The order matters: init, then the listener, then the handler, all before Start, because
        // recognition callbacks may arrive as soon as the receiver starts.
        mSBReceiver.init(this);
        mSBReceiver.setListener(this);
        isReceivingMessage = false;
        mHandler = new RegHandler(this);
        if (mDecoding != null) {

            // Decoding.isNetworkAvailable uses this context to reach ConnectivityManager, so it
            // must be set before any message ends.
            mDecoding.context = mContext; // you must add this line code
            mDecoding.mCompanyIdDec = mCompanyId;
        }
        // Reads the ids again from sbConfig, the same source init's arguments came from in
        // onStartCommand.
        Start(sbConfig.getCompanyId(), sbConfig.getAppId());
    }

    private void Uninit() {
        mSBReceiver.uninit();
    }

    private void Start(String companyId, String appId) {
        Log.d(TAG, "START");
        isListening = true;
        // Passes TOKEN_LEN, which is 6, as the token count.
        mSBReceiver.start(companyId, appId, TOKEN_LEN);
    }

    private void Stop() {
        isListening = false;
        Log.d(TAG, "START");
        mSBReceiver.stop();
    }

    /**
     * Queues everything on mHandler so the message is rebuilt in order on the handler's thread.
     * "AB" becomes START, 'A', 'B', then END carrying companyId and messageNum, with the sender
     * code in a bundle.
     */
    @Override
    public void onSBReceiver(final int companyId, final int messageNum, final String message, final String validationCode) {
        mHandler.sendEmptyMessage(MSG_RECG_START);
        if (sbapiDebug != null) {
            // The debug delegate gets the raw recognition on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sbapiDebug.onMessageRecognized(companyId, messageNum, message, validationCode);
                }
            });
        }

        for (int i = 0; i < message.length(); i++) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECG_TEXT, message.charAt(i), 0));
        }

        Bundle bundle = new Bundle();
        bundle.putString("senderCode", validationCode);

        Message msg = mHandler.obtainMessage(MSG_RECG_END, companyId, messageNum);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * True only when RECORD_AUDIO is granted for mContext.
     */
    private boolean isRecordAudioAllowed() {
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * A static nested class that keeps an explicit reference to the service. It changes the
     * service's message buffer and Decoding flags and starts the database lookup.
     */
    private static class RegHandler extends Handler {
        private SBAPIReceiverService mSbApiReceiver;
        private StringBuilder mTextBuilder = new StringBuilder();
        private String mBaseUrl = "http://203.0.113.10/API/v1/";
        private float currentTime = 0;

        public RegHandler(SBAPIReceiverService act) {
            mSbApiReceiver = act;
        }

        /**
         * Joins with "#": ("", "b") gives "b", and ("a", "b") gives "a#b".
         */
        protected String append(String existing_data, String new_data) {
            String latestData = "";
            if (
                    "".equals(existing_data)
                    ) {
                latestData = new_data;
            } else {
                latestData = existing_data + "#" + new_data;
            }
            return  latestData;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_RECG_TEXT:
                    // The character arrives in arg1, as onSBReceiver packed it.
                    char ch = (char) msg.arg1;
                    mSbApiReceiver.mMsgReceived = mSbApiReceiver.mMsgReceived + ch;
                    SBLogHelper.d(TAG, "---recognition : " + ch);
                    break;

                case MSG_RECG_START:
                    // Clears both buffers so that characters from an earlier message never carry
                    // over.
                    mTextBuilder.delete(0, mTextBuilder.length());
                    mSbApiReceiver.mMsgReceived = "";
                    SBLogHelper.d(TAG, "---start receiving data");
                    break;

                case MSG_RECG_END:
                    // An END with no collected characters is ignored.
                    if (!mSbApiReceiver.mMsgReceived.isEmpty()) {
                        int companyId = msg.arg1;
                        int message = msg.arg2;
                        Bundle bundle = msg.getData();
                        String senderCode = bundle.getString("senderCode");
                        SBLogHelper.d(TAG, "companyId : " + companyId + ", msg num : " + message);
                        mSbApiReceiver.mDecoding.isOnline = mSbApiReceiver.mDecoding.isNetworkAvailable();
                        mSbApiReceiver.mDecoding.companyId = companyId + "";
                        // A message whose text contains "sonicboom - ", in any letter case, is
                        // treated as direct and needs no database lookup.
                        boolean isDirectMessage = mSbApiReceiver.mMsgReceived.toLowerCase().contains("sonicboom - ");
                        SBLogHelper.d(TAG, "mMsgReceived : " + mSbApiReceiver.mMsgReceived);
                        // The raw text is always broadcast first, as type 0, before either branch
                        // below runs.
                        mSbApiReceiver.getDataReceiver(0, mSbApiReceiver.mMsgReceived, mSbApiReceiver.mMsgReceived, "", "");
                        if (!mSbApiReceiver.mMsgReceived.isEmpty()) {
                            String msgDisplay = "No Internet Connection";
                            String longMessage = "Connect to internet for more details!";

                            if (isDirectMessage) {
                                msgDisplay = "Direct Message";
                                longMessage = "";
                                mSbApiReceiver.mDecoding.isReady = true;
                                // A direct message is broadcast again as type 1, with the text as
                                // both the raw and the short message.
                                mSbApiReceiver.getDataReceiver(1, mSbApiReceiver.mMsgReceived, mSbApiReceiver.mMsgReceived, longMessage, "");
                            }

                            // Any company id of -1 or above takes the lookup path. Online and
                            // offline both call getMessage; only the online branch also reports to
                            // the debug delegate and sets messageReceived.
                            if (companyId >= -1 && !isDirectMessage) {
                                if (mSbApiReceiver.mDecoding.isOnline) {
                                    msgDisplay = "Getting message from server...";
                                    longMessage = "";
                                    mSbApiReceiver.mDecoding.messageNumber = message;
                                    ApplicationInfo ai = null;
                                    try {
                                        ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    String mid = String.valueOf(mSbApiReceiver.mDecoding.messageNumber);
                                    if (sbapiDebug != null) {
                                        // The debug delegate receives -1 as the company id and the
                                        // status text in place of the message.
                                        sbapiDebug.onMessageRecognized(-1, message, msgDisplay, senderCode);
                                    }

                                    mSbApiReceiver.getMessage(mid, senderCode);
                                    mSbApiReceiver.mDecoding.isReady = true;
                                    mSbApiReceiver.mDecoding.messageReceived = true;
                                } else {
                                    mSbApiReceiver.mDecoding.messageNumber = message;
                                    mSbApiReceiver.getMessage(String.valueOf(mSbApiReceiver.mDecoding.messageNumber), senderCode);
                                    mSbApiReceiver.mDecoding.isReady = true;
                                }

                            }
                        }
                    }
                    break;

                case MSG_PLAY_TEXT:
                    SBLogHelper.d(TAG, "---text");
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * An inner class, so its download code can call the service's getDataReceiver and read
     * mMsgReceived directly.
     */
    protected class Decoding {


        public boolean messageReceived = false;

        public int messageNumber;

        public boolean isReady;
        public boolean isOnline;
        public String validationCode;
        public String companyId;
        public Context context;
        public String mCompanyIdDec;

        public Decoding () {
        }

        public void DlTask(String url) {
            // Runs downloadContent off the main thread.
            new DownloadTask().execute(url);
        }

        private class DownloadTask extends AsyncTask<String, Void, String> {

            String returnMessage;

            /**
             * An IOException yields an error string. No onPostExecute is defined, so the returned
             * string is not used.
             */
            @Override
            protected String doInBackground(String... params) {

                // params comes from the execute() call: params[0] is the url.
                try {
                    return downloadContent(params[0]);
                } catch (IOException e) {
                    return "Unable to retrieve data. URL may be invalid.";
                }
            }
        }

        protected void DlDataTask(String url, String message) {
            // params[0] is the URL and params[1] the request body.
            new SendDeviceDetails().execute(url, message);
        }

        private class SendDeviceDetails extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {

                String data = "";

                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                    // Read timeout of 1,800,000 ms, that is 30 minutes, and connect timeout of
                    // 120,000 ms, that is 2 minutes.
                    httpURLConnection.setReadTimeout(1800000);
                    httpURLConnection.setConnectTimeout(120000);
                    httpURLConnection.setRequestMethod("POST");

                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                    // writeBytes keeps only the low byte of each character, so only single-byte
                    // characters are sent unchanged.
                    wr.writeBytes(params[1]);
                    wr.flush();
                    wr.close();

                    InputStream in = httpURLConnection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in);

                    // Reads one character at a time until -1 and appends each to data.
                    int inputStreamData = inputStreamReader.read();
                    while (inputStreamData != -1) {
                        char current = (char) inputStreamData;
                        inputStreamData = inputStreamReader.read();
                        data += current;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // After an exception, returns whatever was read before it, or an empty string.
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                SBLogHelper.d("sbapi", result);
            }
        }

        /**
         * Sends a POST with no body and reads the whole response as UTF-8. The first object of the
         * JSON array supplies the short message, full message and image URL, which go out as a
         * type 1 broadcast. An unparseable response is logged and dropped.
         */
        private String downloadContent(String myurl) throws IOException {
            InputStream is = null;
            // Read the retrieved web page content 10000 characters at a time.
            int len = 10000;
            String contentAsString = "";
            try {
                Log.d("bbbtext url ", myurl + "");
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1800000);
                conn.setConnectTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Starts the query
                conn.connect();
                // Asking for the response code makes the request complete before the stream is
                // read.
                conn.getResponseCode();
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String thisContentAsString = convertInputStreamToString(is, len);
                try {
                    JSONArray jsonArray = new JSONArray(thisContentAsString);
                    JSONObject obj = jsonArray.getJSONObject(0);
                    String titleMessage = obj.getString("msg_short_message");
                    String bodyMessage = obj.getString("msg_full_message");
                    String senderCode = obj.getString("msg_extra_data");
                    String linkUrl = obj.getString("msg_image_url");
                    getDataReceiver(1, mMsgReceived, titleMessage, bodyMessage, linkUrl);
                    mDecoding.messageReceived = true;
                    // Sets the Decoding flag; the service has no field of this name.
                    isReady = true;
                } catch (Throwable t) {
                    Log.e("Error", "Unreadable message response", t);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            return contentAsString;
        }

        /**
         * Reads in chunks of up to len characters. With len 10000, a 25,000-character reply takes
         * at least three reads, because a read may return fewer characters than asked.
         */
        private String convertInputStreamToString(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            StringBuilder content = new StringBuilder();
            for (int read; (read = reader.read(buffer)) != -1; ) {
                content.append(buffer, 0, read);
            }
            return content.toString();
        }

        private boolean isNetworkAvailable() {
            // Needs context, which reInit sets. False when there is no active network or it is not
            // connected.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    protected interface SBAPIReceiverCallBack {
        void getDataReceiver (int flagmessage, String messagereceived, String  shortmessage, String longmessage, String imgurl);
    }

    /**
     * Called from notifyMessageReceived after the voucher bookkeeping, with the fields of the
     * stored message payload.
     */
    public interface SBMessageListener {
        void onMessageReceived(String shortMessage, String longMessage, String image_url, Bitmap bitmap, String actionUrl);
    }

    /**
     * Receives the image result of onImageMessageReceived.
     */
    public interface SBImageListener {
        void onImageDownloaded(String shortMessage, String longMessage, Bitmap bitmap, String actionUrl);
    }

    /**
     * onMessageRecognized reports each raw recognition and the lookup status, and onForceUpdate
     * reports an unsupported version.
     */
    public interface SBAPIDebug {
        void onMessageRecognized(int companyId, int message, String messageDisplayed, String senderCode);
        void onForceUpdate();
    }

    /**
     * Downloads the image off the main thread and broadcasts it on the main thread. A failed
     * download or decode is replaced by the notfound drawable, so the broadcast always carries an
     * image, encoded as Base64 by SBUtils.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        String shortMessage;
        String longMessage;

        public DownloadImageTask(String shortMessage, String longMessage) {
            this.shortMessage = shortMessage;
            this.longMessage = longMessage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bmp = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
            Intent intent = new Intent(SBConstants.ACTION_IMAGE_MESSAGE);
            if (result == null) {
                result = BitmapFactory.decodeResource(getResources(), R.drawable.notfound);
            }
            intent.putExtra(SBConstants.EXTRA_IMG_PARCEL, SBUtils.bitmapToBase64(result));
            intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
            intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
            try {
                sendBroadcast(intent);
            } catch(Exception e) {
                Log.e("Failed Broadcast", e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Subscribes this installation to the topic and only logs the outcome.
     */
    private void registerFirebaseTopic(String topic, Context context) {
        // Subscribe to the given topic
        Log.d(TAG, "Subscribing to " + topic + " topic");
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String msg = "Subscribed";
                if (!task.isSuccessful()) {
                    msg = "Failed to subscribe";
                }
                Log.d(TAG, msg);
            }
        });
    }

    /**
     * Scales the image to fit inside the box while keeping its aspect ratio. For 400x200 into
     * 100x100, ratioBitmap is 2 and ratioMax is 1, so the height becomes 100/2 = 50, giving
     * 100x50. A bound of zero or less returns the image unchanged.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    /**
     * True only when a running service has the class's name and is marked foreground. A running
     * service that is not in the foreground gives false.
     */
    private static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
