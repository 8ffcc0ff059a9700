/*
 * Drives the receiver library end to end under Robolectric. Tones encoded from text frames are
 * played to the microphone, while a local message server and a database seeded from example data
 * answer the backend calls. The test class is itself the listener and records every callback as a
 * tagged string in events. Each test then waits on those strings, or on database reads, and checks
 * notifications, broadcasts, threads and stored counts. setUp must run before any listen call,
 * because every helper shares the library, server URL and per-device voucher path it builds.
 */
package com.lordevia.api.receiver;

import static com.lordevia.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonParser;
import com.lordevia.api.SBConstants;
import com.lordevia.example.ExampleHost;
import com.lordevia.example.ToneFrames;
import com.lordevia.stubs.MessageServer;
import com.lordevia.wrapper.SBBroadcastReceiver;
import com.lordevia.wrapper.SBDeviceUuidFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements all three listener interfaces so one object gets every callback; each callback only
 * appends a tagged string, so assertions do not depend on which thread delivered it.
 */
@RunWith(RobolectricTestRunner.class)
public class SBAPIReceiverServiceTest implements SBAPIReceiverService.SBAPIDebug,
        SBAPIReceiverService.SBMessageListener, SBAPIReceiverService.SBImageListener {
    /**
     * The message callback string expected for message 1 of company 7, in the onMessageReceived
     * format: short text and long text joined by a bar. Tests add the image URL prefix when
     * counting.
     */
    private static final String MESSAGE = "message:Coffee: two for one|Show this voucher at the counter today.";

    /**
     * Callbacks arrive from the library's own threads, hence the synchronized list. It is never
     * cleared, so counts within one test add up across listen calls.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private Activity activity;
    private SBAPIReceiverService library;
    private MessageServer server;
    private String vouchers;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ExampleHost.installHost(app);
        // Port 0 lets start pick a free port; the returned port goes into the backend URL so
        // lookups reach this server.
        server = new MessageServer(new File("example/messages.json"), new File("example/images"));
        ExampleHost.seedBackend(app, new File("example/data.json"), "http://localhost:" + server.start(0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        library = new SBAPIReceiverService(this, this, this, activity);
        // Sets a 60 s window between notifications of the same message. The repeat test relies on
        // a voucher received now falling inside it and one received at time 1 falling outside.
        library.setNotificationInterval(60000);
        // Vouchers live under this device's UUID, so the path must be built from the same factory
        // value.
        vouchers = "/sb_user_data/demo-app/" + new SBDeviceUuidFactory(app).getDeviceUuid() + "/received_vouchers";
    }

    @After
    public void tearDown() {
        // Listening stops first, so the recognition threads end before the server they may still
        // be calling is shut down.
        library.stopListening(activity);
        server.stop();
    }

    @Override
    public void onMessageRecognized(int companyId, int message, String messageDisplayed, String senderCode) {
        events.add("recognised:" + companyId + "," + message + "," + messageDisplayed + "," + senderCode);
    }

    @Override
    public void onForceUpdate() {
        events.add("forceUpdate");
    }

    @Override
    public void onMessageReceived(String shortMessage, String longMessage, String imageUrl, Bitmap bitmap, String actionUrl) {
        events.add("message:" + shortMessage + "|" + longMessage + "|" + imageUrl + "|" + actionUrl);
    }

    @Override
    public void onImageDownloaded(String shortMessage, String longMessage, Bitmap bitmap, String actionUrl) {
        events.add("image:" + bitmap.getWidth() + "x" + bitmap.getHeight() + "|" + shortMessage + "|" + actionUrl);
    }

    /**
     * Queues the PCM audio before listening starts so the recognizer hears it, then returns the
     * service that startListening asked the host to start. A frame reads
     * companyId|message|senderCode|displayed text; for example, 7|1|S1|promo yields
     * recognised:7,1,promo,S1.
     */
    private SBAPIReceiverService listen(String... frames) {
        ToneFrames.playToMicrophone(ToneFrames.pcm(frames));
        library.startListening(activity);
        return ExampleHost.startRequestedService(app);
    }

    private long count(String prefix) {
        // Streaming a synchronized list is not synchronized by itself, so the lock keeps callbacks
        // from appending during the count.
        synchronized (events) {
            return events.stream().filter(event -> event.startsWith(prefix)).count();
        }
    }

    /**
     * Waits until every frame has been looked up in the backend, then lets the looper run on.
     */
    private void settle(int frames) throws InterruptedException {
        // Each backend lookup yields a recognised event with company -1, so reaching frames of
        // them means every lookup ran. Because events add up, a second round must pass the running
        // total.
        assertTrue(runUntil(() -> count("recognised:-1,") >= frames, 10000));
        // A condition that never holds keeps the looper turning for the full 1.5 s, so
        // notifications, writes and images started by the lookups can finish.
        runUntil(() -> false, 1500);
    }

    private void put(String path, String json) {
        // Writes the parsed JSON tree at the path, replacing what was there; tests use it to shape
        // backend data before a frame is heard.
        SBAPIReceiverService.firebaseDatabase.getReference(path).setValue(JsonParser.parseString(json));
    }

    private DataSnapshot read(String path) throws InterruptedException {
        DataSnapshot[] read = new DataSnapshot[1];
        // Reads the value once. onCancelled stores nothing, so after a cancel, or 5 s without
        // data, the method returns null.
        SBAPIReceiverService.firebaseDatabase.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        runUntil(() -> read[0] != null, 5000);
        return read[0];
    }

    private boolean receiverRegistered() {
        // True while any registered receiver is the library's SBBroadcastReceiver.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof SBBroadcastReceiver);
    }

    private long listeningThreads() {
        // Counts threads whose class is SBReceiver or one nested in it, since names such as
        // SBReceiver$1 share the prefix; a running listener shows 2.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith(SBReceiver.class.getName())).count();
    }

    @Test
    public void startPostsTheNotificationAnnouncesTakeoverStartsRecognitionAndSignsIn() throws Exception {
        // Clears static state an earlier test may have left, so sign-in and recognition are seen
        // starting from scratch.
        SBAPIReceiverService.firebaseUser = null;
        SBAPIReceiverService.isListening = false;
        Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // A recording handler is set before listening. The test then fires an exception at
        // whatever default handler is installed after startup and expects it to reach this one, so
        // any handler the library adds must pass exceptions on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> crashes.add(throwable));
        SBAPIReceiverService service = listen();
        IllegalStateException crash = new IllegalStateException();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The runner's handler is restored before the assertions run.
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        assertEquals(Collections.singletonList(crash), crashes);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Listening for new promos", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // startListening must broadcast a takeover whose origin extra is this package's name; the
        // last test shows that a receiver ignores its own package's takeover.
        Intent takeover = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> SBConstants.ACTION_TAKEOVER.equals(intent.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), takeover.getStringExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN));
        assertTrue(SBAPIReceiverService.isListening);
        assertEquals(2, listeningThreads());
        // Sign-in is asynchronous, so it is polled for up to 5 s rather than asserted at once.
        assertTrue(runUntil(() -> SBAPIReceiverService.firebaseUser != null, 5000));
        assertTrue(receiverRegistered());
    }

    @Test
    public void aToneFrameEndsInTheMessageAndItsImageOnceAndWritesVoucherAndUserData() throws Exception {
        // The same frame twice: both frames are recognised and looked up, yet only one message and
        // one image may come of them.
        listen("7|1|S1|promo", "7|1|S1|promo");
        assertTrue(runUntil(() -> count("image:") == 1, 15000));
        settle(2);
        // The first frame gives the raw recognition first, then the lookup event with company -1
        // and the wait text, before any other event.
        assertEquals(Arrays.asList("recognised:7,1,promo,S1", "recognised:-1,1,Getting message from server...,S1"),
                events.subList(0, 2));
        // Counting with this prefix checks that the image URL in the callback points at the local
        // server.
        assertEquals(1, count(MESSAGE + "|http://localhost:"));
        // 64x32 is the size of the decoded example image; the action URL comes from the message
        // data.
        assertEquals(1, count("image:64x32|Coffee: two for one|http://localhost/offer"));
        // One stored voucher and one counted receipt on event1, so the second frame adds neither.
        assertEquals(1, read(vouchers).getChildrenCount());
        assertEquals(1, read("/sb_send_event/demo-app/event1/receive_count").getValue(Long.class).longValue());
        assertTrue(read("/sb_user_data/demo-app/" + new SBDeviceUuidFactory(app).getDeviceUuid()
                + "/user_data/DeviceId").exists());
    }

    @Test
    public void theNewestSendEventOfTheSenderCodeIsCounted() throws Exception {
        // A second send event for S1, with timestamp 1 and receive_count 5, older than event1's
        // seeded timestamp read back below.
        put("/sb_send_event/demo-app/event2", "{\"sender_code\": \"S1\", \"timestamp\": 1, \"receive_count\": 5}");
        listen("7|1|S1|promo");
        settle(1);
        // event1 keeps its larger seeded timestamp, so it is S1's newest event and gets the count
        // of 1, while event2 stays at 5.
        assertEquals(1765000000000L, read("/sb_send_event/demo-app/event1/timestamp").getValue(Long.class).longValue());
        assertEquals(1, read("/sb_send_event/demo-app/event1/receive_count").getValue(Long.class).longValue());
        assertEquals(5, read("/sb_send_event/demo-app/event2/receive_count").getValue(Long.class).longValue());
    }

    @Test
    public void aRepeatNotifiesAgainOnlyOnceTheIntervalHasPassed() throws Exception {
        // A voucher for message 1 received just now puts the frame inside the 60 s interval, so
        // nothing is notified.
        put(vouchers + "/old", "{\"receiveDate\": " + System.currentTimeMillis() + ", \"messageId\": \"1\"}");
        listen("7|1|S1|promo");
        settle(1);
        assertEquals(0, count("message:"));
        library.stopListening(activity);

        // Moving receiveDate to 1 puts the last receipt far outside the interval. The frame then
        // notifies once, and receiveDate is rewritten to the new time.
        put(vouchers + "/old", "{\"receiveDate\": 1, \"messageId\": \"1\"}");
        listen("7|1|S1|promo");
        // The total is 2 because the first round's lookup event is still in the list.
        settle(2);
        assertEquals(1, count("message:"));
        assertTrue(read(vouchers + "/old/receiveDate").getValue(Long.class) > 1);
    }

    @Test
    public void aCountRuleAllowsRepeatsUpToItsValue() throws Exception {
        put(vouchers + "/old", "{\"receiveDate\": " + System.currentTimeMillis() + ", \"messageId\": \"1\"}");
        // Rule type 1 with value 2 on message 1 allows repeats until 2 vouchers exist, so the
        // recent voucher no longer blocks the first frame.
        put("/sb_message_rules/demo-app/1", "{\"rule_type\": \"1\", \"value\": \"2\"}");
        listen("7|1|S1|promo");
        settle(1);
        assertEquals(1, count("message:"));
        // The notified frame added the second voucher, which reaches the rule's value.
        assertEquals(2, read(vouchers).getChildrenCount());
        library.stopListening(activity);

        // With 2 vouchers stored, the next frame is held back and the message count stays at 1.
        listen("7|1|S1|promo");
        settle(2);
        assertEquals(1, count("message:"));
    }

    @Test
    public void aCounterRuleNotifiesUntilItsLimit() throws Exception {
        // Interval 0 removes the time check, so only the rule can stop the second frame.
        library.setNotificationInterval(0);
        // Rule type 4 with value "0,1": the first number counts notifications up to the second.
        // Frame one raises it to "1,1" and notifies; frame two finds the limit reached.
        put("/sb_message_rules/demo-app/1", "{\"rule_type\": \"4\", \"value\": \"0,1\"}");
        listen("7|1|S1|promo", "7|1|S1|promo");
        settle(2);
        assertEquals(1, count("message:"));
        assertEquals("1,1", read("/sb_message_rules/demo-app/1/value").getValue(String.class));
    }

    @Test
    public void aMessageWithoutASendEventIsNotNotified() throws Exception {
        // Giving event1 another sender code leaves S1 with no send event, and that alone
        // suppresses the notification.
        put("/sb_send_event/demo-app/event1/sender_code", "\"other\"");
        listen("7|1|S1|promo");
        settle(1);
        assertEquals(0, count("message:"));
    }

    @Test
    public void aDirectMessageIsBroadcastWithFlagOne() throws Exception {
        // Company -1 marks a direct message: the frame's own text is broadcast with flag 1 and no
        // backend lookup runs, so no Getting event for message 3 appears.
        listen("-1|3|Z9|sonicboom - hi");
        assertTrue(runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                SBConstants.ACTION_TEXT_MESSAGE.equals(intent.getAction()) && intent.getIntExtra(SBConstants.EXTRA_FLAG_MSG, 0) == 1
                        && "sonicboom - hi".equals(intent.getStringExtra(SBConstants.EXTRA_SHORT_MSG))), 10000));
        assertEquals(0, count("recognised:-1,3,Getting"));
    }

    @Test
    public void stopListeningEndsTheThreadsAndUnregisters() throws Exception {
        // No frames are needed; only startup and shutdown are observed.
        listen();
        library.stopListening(activity);
        assertFalse(SBAPIReceiverService.isRunning);
        assertEquals(0, listeningThreads());
        assertFalse(receiverRegistered());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void tappingTheListeningNotificationStopsListening() throws Exception {
        SBAPIReceiverService service = listen();
        // Sending the foreground notification's content intent must act like stopListening; the
        // stop runs asynchronously, hence the wait.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        runUntil(() -> !SBAPIReceiverService.isRunning, 5000);
        assertFalse(SBAPIReceiverService.isRunning);
        assertEquals(0, listeningThreads());
        assertFalse(receiverRegistered());
    }

    @Test
    public void recognitionStartsOnlyOncePermissionsAreGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With recording denied, getPermissionV2 must request the whole PERMISSIONS set under
        // request code ALL.
        SBAPIReceiverService.getPermissionV2(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(SBAPIReceiverService.PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertEquals(SBAPIReceiverService.ALL, request.requestCode);

        // Listening while the permission is still denied must not start recognition.
        SBAPIReceiverService.isListening = false;
        listen();
        runUntil(() -> false, 500);
        assertFalse(SBAPIReceiverService.isListening);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, getPermission starts recognition itself, with no second
        // listen call.
        SBAPIReceiverService.getPermission(activity);
        assertTrue(runUntil(() -> SBAPIReceiverService.isListening, 5000));
        assertEquals(2, listeningThreads());
    }

    @Test
    public void enteringAStoredFenceNotifiesAndStartsListeningLeavingItStops() throws Exception {
        // A 100 m fence. 52.5203 lies about 33 m north of its centre (0.0003° of latitude ≈ 33 m)
        // and 52.53 about 1.1 km, so the two fixes enter and then leave it.
        put("/sb_geofence/demo-app/shop", "{\"latitude\": 52.52, \"longitude\": 13.405, \"radius\": 100,"
                + " \"short_message\": \"Near the shop\", \"full_message\": \"Come in\"}");
        // Geofencing is enabled before startListening; the finally block turns it off and stops
        // it, so later tests start without it.
        library.setGeofencing(true);
        try {
            library.startListening(activity);
            // Gives the library time to read the fence from the database before the first fix
            // arrives.
            runUntil(() -> false, 500);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).simulateLocation(location(52.5203, 13.405));
            runUntil(() -> false, 300);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Entering the fence posts the location notification under its fixed id and starts the
            // foreground listening service.
            assertEquals("Near the shop", shadowOf(notifications).getNotification(463281).extras.getString(Notification.EXTRA_TITLE));
            assertEquals(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
            assertTrue(SBAPIReceiverService.isRunning);

            // Leaving the fence stops the service and unregisters the receiver.
            shadowOf(locations).simulateLocation(location(52.53, 13.405));
            runUntil(() -> false, 300);
            assertNotNull(shadowOf(app).getNextStoppedService());
            assertFalse(SBAPIReceiverService.isRunning);
            assertFalse(receiverRegistered());
        } finally {
            library.setGeofencing(false);
            library.stopGeofencing(activity);
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current elapsed realtime so the fix is recent.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void aBackendVersionAboveThisOneForcesAnUpdate() throws Exception {
        // 21462 must not force an update and 21463 must, so the check is tested one step either
        // side of this boundary.
        put("/version/min_version_code", "21462");
        listen();
        runUntil(() -> false, 500);
        assertEquals(0, count("forceUpdate"));
        library.stopListening(activity);

        put("/version/min_version_code", "21463");
        listen();
        assertTrue(runUntil(() -> count("forceUpdate") == 1, 5000));
    }

    @Test
    public void onlyATakeoverFromAnotherPackageIsPassedOn() {
        List<Context> takeovers = new ArrayList<>();
        // An anonymous subclass overrides onTakeover to record calls, so the receiver is tested
        // without starting any service.
        SBBroadcastReceiver receiver = new SBBroadcastReceiver(new SBAPIReceiverService() {
            @Override
            public void onTakeover(Context context) {
                takeovers.add(context);
            }
        });
        Intent own = new Intent(SBConstants.ACTION_TAKEOVER).putExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN, app.getPackageName());
        // A takeover naming this package is ignored; only the one from another origin is passed
        // on, once.
        receiver.onReceive(app, own);
        assertTrue(takeovers.isEmpty());
        receiver.onReceive(app, new Intent(SBConstants.ACTION_TAKEOVER).putExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN, "com.other.app"));
        assertEquals(1, takeovers.size());
    }
}
