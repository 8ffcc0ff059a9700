package com.lordevia.api.receiver;

import static com.lordevia.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
import java.util.List;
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
        assertText(sent.get(0), base + "/images/promo.png");
        Intent image = sent.get(1);
        assertEquals(SBConstants.ACTION_IMAGE_MESSAGE, image.getAction());
        assertEquals("Coffee: two for one", image.getStringExtra(SBConstants.EXTRA_SHORT_MSG));
        assertTrue(image.getStringExtra(SBConstants.EXTRA_IMG_PARCEL).length() > 0);
    }

    @Test
    public void onlineTextDataIsRequestedWithAOneTimePassword() throws Exception {
        NtpServer ntp = new NtpServer();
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
        SBDownloadWorker.getTextData(base + "/API/v1/partner/message/7/99");
        runUntil(() -> false, 1500);
        assertEquals(0, broadcasts(0).size());
    }

    @Test
    public void anUnreachableImageIsStillBroadcast() throws Exception {
        server.stop();
        SBDownloadWorker.getImageData("short", "long", base + "/images/promo.png", "http://localhost/offer");
        Intent image = broadcasts(1).get(0);
        assertEquals(SBConstants.ACTION_IMAGE_MESSAGE, image.getAction());
        assertEquals("http://localhost/offer", image.getStringExtra(SBConstants.EXTRA_ACTION_URL));
        assertNull(image.getStringExtra(SBConstants.EXTRA_IMG_PARCEL));
        server.start(0);
    }
}
