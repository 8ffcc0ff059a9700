/*
 * Exercises the download calls that turn a message URL into broadcasts, against a local message
 * server on a free port. Text data goes out first as a text-message intent, then its image as a
 * separate intent. Helpers wait on the application's broadcast list and keep only the intents
 * addressed to this package. setUp gives the static context field the test application, whose
 * broadcasts the tests then read.
 */
package com.lordevia.api.receiver;

import static com.lordevia.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.Worker;

import com.lordevia.api.SBConstants;
import com.lordevia.stubs.MessageServer;
import com.lordevia.stubs.NtpServer;
import com.lordevia.wrapper.otp.SntpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SBDownloadWorkerTest {
    private Application app;
    private MessageServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SBAPIReceiverService.mContext = app;
        server = new MessageServer(new File("example/messages.json"), new File("example/images"));
        base = "http://localhost:" + server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Intent> broadcasts(int count) throws InterruptedException {
        // Waits for at least count broadcasts of any kind, then keeps those sent to this package;
        // with count 0 it returns at once.
        runUntil(() -> shadowOf(app).getBroadcastIntents().size() >= count, 10000);
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> app.getPackageName().equals(intent.getPackage())).collect(Collectors.toList());
    }

    private static void assertText(Intent text, String imageUrl) {
        assertEquals(SBConstants.ACTION_TEXT_MESSAGE, text.getAction());
        assertEquals(1, text.getIntExtra(SBConstants.EXTRA_FLAG_MSG, 0));
        assertEquals("Coffee: two for one", text.getStringExtra(SBConstants.EXTRA_SHORT_MSG));
        assertEquals("Show this voucher at the counter today.", text.getStringExtra(SBConstants.EXTRA_LONG_MSG));
        assertEquals(imageUrl, text.getStringExtra(SBConstants.EXTRA_IMG_URL));
    }

    @Test
    public void textDataIsBroadcastThenItsImage() throws Exception {
        SBDownloadWorker.getTextData(base + "/API/v1/partner/message/7/1");
        List<Intent> sent = broadcasts(2);
        assertEquals(2, sent.size());
        // The text goes out first with the image URL on the server base. The image follows with
        // the picture as a non-empty parcel string.
        assertText(sent.get(0), base + "/images/promo.png");
        Intent image = sent.get(1);
        assertEquals(SBConstants.ACTION_IMAGE_MESSAGE, image.getAction());
        assertEquals("Coffee: two for one", image.getStringExtra(SBConstants.EXTRA_SHORT_MSG));
        assertTrue(image.getStringExtra(SBConstants.EXTRA_IMG_PARCEL).length() > 0);
    }

    /**
     * Runs one work request as WorkManager does and gives its result.
     */
    private static Worker.Result work(String url) throws Exception {
        SBDownloadWorker worker = new SBDownloadWorker();
        // The worker is built without WorkManager, so its input Data is set straight into Worker's
        // private field.
        Field input = Worker.class.getDeclaredField("mInputData");
        input.setAccessible(true);
        input.set(worker, new Data.Builder().putString(SBDownloadWorker.KEY_URL, url)
                .putInt(SBDownloadWorker.KEY_WORK_TYPE, SBDownloadWorker.WORK_TYPE_TEXT_MESSAGE).build());
        // doWork runs on its own thread, so this thread stays free to run the looper while the
        // work blocks.
        FutureTask<Worker.Result> result = new FutureTask<>(worker::doWork);
        new Thread(result).start();
        runUntil(result::isDone, 10000);
        return result.get();
    }

    @Test
    public void theWorkIsDoneOnceTheTextIsAndAFailedDownloadIsRetried() throws Exception {
        assertEquals(Worker.Result.SUCCESS, work(base + "/API/v1/partner/message/7/1"));
        assertText(broadcasts(0).get(0), base + "/images/promo.png");
        server.stop();
        // With the server stopped, the same request must ask for a retry; the server is then
        // restarted so tearDown has one to stop.
        assertEquals(Worker.Result.RETRY, work(base + "/API/v1/partner/message/7/1"));
        server.start(0);
    }

    @Test
    public void aLongMessageArrivesWhole() throws Exception {
        // 3000 six-letter words and 2999 spaces make 20999 characters, written as message 2 of
        // company 7 in a temporary messages file.
        String full = String.join(" ", Collections.nCopies(3000, "Coffee"));
        File messages = File.createTempFile("messages", ".json");
        messages.deleteOnExit();
        Files.write(messages.toPath(), ("{\"7\": {\"2\": {\"short\": \"Long\", \"full\": \"" + full
                + "\", \"extra\": \"S1\", \"image\": \"promo.png\"}}}").getBytes(StandardCharsets.UTF_8));
        MessageServer longServer = new MessageServer(messages, new File("example/images"));
        try {
            SBDownloadWorker.getTextData("http://localhost:" + longServer.start(0) + "/API/v1/partner/message/7/2");
            assertEquals(full, broadcasts(1).get(0).getStringExtra(SBConstants.EXTRA_LONG_MSG));
        } finally {
            longServer.stop();
        }
    }

    @Test
    public void onlineTextDataIsRequestedWithAOneTimePassword() throws Exception {
        NtpServer ntp = new NtpServer();
        // The static host, port and URL are pointed at local servers, so the time for the one-time
        // password and the text both come from this test.
        SntpClient.NTP_HOST = "localhost";
        SntpClient.NTP_PORT = ntp.start(0);
        SBDownloadWorker.URL_GET_TEXT = base + "/API/v1/message/online";
        try {
            SBDownloadWorker.getTextData2("7", "1", "S1", "user-1", "secret");
            List<Intent> sent = broadcasts(2);
            assertText(sent.get(0), base + "/images/promo.png");
            assertEquals(SBConstants.ACTION_IMAGE_MESSAGE, sent.get(1).getAction());
        } finally {
            ntp.stop();
        }
    }

    @Test
    public void anUnknownMessageBroadcastsNothing() throws Exception {
        // Message 99 is absent from the example file, so after 1.5 s no broadcast may have been
        // sent.
        SBDownloadWorker.getTextData(base + "/API/v1/partner/message/7/99");
        runUntil(() -> false, 1500);
        assertEquals(0, broadcasts(0).size());
    }

    @Test
    public void anUnreachableImageIsStillBroadcast() throws Exception {
        server.stop();
        // With the server down the image fetch fails, yet the image intent still goes out, with
        // its action URL and no parcel.
        SBDownloadWorker.getImageData("short", "long", base + "/images/promo.png", "http://localhost/offer");
        Intent image = broadcasts(1).get(0);
        assertEquals(SBConstants.ACTION_IMAGE_MESSAGE, image.getAction());
        assertEquals("http://localhost/offer", image.getStringExtra(SBConstants.EXTRA_ACTION_URL));
        assertNull(image.getStringExtra(SBConstants.EXTRA_IMG_PARCEL));
        server.start(0);
    }
}
