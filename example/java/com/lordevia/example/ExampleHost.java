/*
 * Robolectric test that plays Android and the network around the example app, then runs it once
 * from start to end. installHost fills in what SBConfig and SBUtils read. run then starts local
 * message and NTP servers on free ports, points the library's static URLs and SNTP host at them,
 * seeds the backend and loads the microphone, all before the activity is built, because its
 * onCreate starts listening. It then starts the service the library requested, prints the
 * notification title, waits up to 30 seconds for an image callback and shuts everything down.
 */
package com.lordevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.receiver.SBDownloadWorker;
import com.lordevia.stubs.MessageServer;
import com.lordevia.stubs.NtpServer;
import com.lordevia.wrapper.otp.SntpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Does what Android and the outside world do for the example host app: the app's manifest
 * meta-data, launcher activity and granted permissions, the message and NTP stand-in servers, the
 * backend's data, the microphone, and starting the service when the library asks for it.
 * Run with: mvn -B test -Dtest=ExampleHost [-Dexample.data=FILE] [-Dexample.wav=FILE | -Dexample.frame=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * SBConfig reads these values back; 7 also matches the company field of the default tone frame
     * "7|1|S1|promo".
     */
    public static final String COMPANY_ID = "7";
    public static final String APP_ID = "demo-app";

    public static void installHost(Application app) {
        Bundle metaData = new Bundle();
        metaData.putString("SonicboomCompanyId", COMPANY_ID);
        metaData.putString("SonicboomAppId", APP_ID);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ComponentName launcher = new ComponentName(app, ExampleActivity.class);
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // SBUtils.hasPermissions checks exactly this array, so it returns true after this call.
        shadowOf(app).grantPermissions(SBAPIReceiverService.PERMISSIONS);
    }

    /**
     * Replaces the backend's data with the JSON file's, "${server}" standing for the message server.
     */
    public static void seedBackend(Context context, File data, String server) throws IOException {
        SBAPIReceiverService.initRtdb(context);
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).replace("${server}", server);
        // Writing at the root replaces the whole tree rather than merging into it.
        SBAPIReceiverService.firebaseDatabase.getReference("/").setValue(JsonParser.parseString(json));
    }

    /**
     * Starts the service as Android would when the library has asked to start it; null if it has not.
     */
    public static SBAPIReceiverService startRequestedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE.equals(intent.getAction())) {
            return null;
        }
        // create() then startCommand runs onCreate and onStartCommand with flags 0 and start id 1,
        // as the system would.
        return Robolectric.buildService(SBAPIReceiverService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Runs the main looper until done, or false once the time has passed.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is wall-clock time: with 30000 ms the loop gives up after about 30 real
        // seconds, however much looper time it has simulated.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass runs 100 ms of main-looper tasks and delays, then sleeps 20 ms so that
            // work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The PCM of a 16-bit mono WAV file.
     */
    static byte[] wavData(String path) throws IOException {
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        // Chunks start after the 12-byte RIFF header; each one is a 4-byte id followed by a 4-byte
        // little-endian length.
        int at = 12;
        while (!"data".equals(new String(wav, at, 4, StandardCharsets.US_ASCII))) {
            // Skips one chunk: a 16-byte fmt chunk at 12 moves at to 12 + 8 + 16 = 36, where data
            // usually starts.
            at += 8 + ((wav[at + 4] & 0xff) | (wav[at + 5] & 0xff) << 8 | (wav[at + 6] & 0xff) << 16 | (wav[at + 7] & 0xff) << 24);
        }
        return Arrays.copyOfRange(wav, at + 8, wav.length);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installHost(app);
        MessageServer messageServer = new MessageServer(new File("example/messages.json"), new File("example/images"));
        // Port 0 lets the stub pick a free port; start returns the port it bound.
        String server = "http://localhost:" + messageServer.start(0);
        // Both static URLs are set before the activity is built, so requests made after listening
        // starts go to the local stub.
        SBDownloadWorker.URL_GET_TEXT = server + "/API/v1/message/online";
        SBDownloadWorker.URL_TEST_TEXT = server + "/API/v1/partner/message/" + COMPANY_ID + "/1";
        NtpServer ntpServer = new NtpServer();
        SntpClient.NTP_HOST = "localhost";
        SntpClient.NTP_PORT = ntpServer.start(0);
        seedBackend(app, new File(System.getProperty("example.data", "example/data.json")), server);
        String wav = System.getProperty("example.wav");
        // A WAV given with -Dexample.wav wins; otherwise one tone frame is generated from
        // -Dexample.frame, whose fields are companyId|messageNum|validationCode|message.
        ToneFrames.playToMicrophone(wav != null ? wavData(wav) : ToneFrames.pcm(System.getProperty("example.frame", "7|1|S1|promo")));

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        SBAPIReceiverService service = startRequestedService(app);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // The timeout result is not checked; the run shuts down either way.
        runUntil(() -> activity.imageArrived, 30000);
        activity.receiver.stopListening(activity);
        System.out.println("stopped listening");
        messageServer.stop();
        ntpServer.stop();
    }
}
