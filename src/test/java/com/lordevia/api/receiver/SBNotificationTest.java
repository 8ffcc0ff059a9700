/*
 * Checks the notifications the library posts, read back through Robolectric's notification manager
 * and the saved intents behind their pending intents. setUp installs the example host, whose
 * activity a promo tap opens. The tests cover promos with and without links, the fixed-id location
 * alert, the foreground sender service and the voucher summary built from database data.
 */
package com.lordevia.api.receiver;

import static com.lordevia.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonParser;
import com.lordevia.api.SBConstants;
import com.lordevia.example.ExampleActivity;
import com.lordevia.example.ExampleHost;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SBNotificationTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ExampleHost.installHost(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Finds the first posted notification with this title; String.valueOf turns a missing title
     * into "null" rather than throwing.
     */
    private Notification posted(String title) {
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
    }

    @Test
    public void aPromoOpensTheHostAppWithTheMessage() {
        // The bitmap's content plays no part in the assertions.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        SBNotification.showNotification("Sale", "Half price", bitmap, app);
        Intent opened = shadowOf(posted("Sale").contentIntent).getSavedIntent();
        assertEquals(ExampleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Half price", opened.getStringExtra("longmessage"));
        // The x_id extra must match the intent's action, whatever value the library gives both.
        assertEquals(opened.getAction(), opened.getStringExtra("x_id"));
    }

    @Test
    public void aPromoWithALinkOpensItAndOneWithoutHttpOpensNothing() {
        SBNotification.showNotification("Linked", "See it", null, app, "http://localhost/offer");
        Intent opened = shadowOf(posted("Linked").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/offer"), opened.getData());

        // A link that does not start with http leaves the notification with no content intent at
        // all.
        SBNotification.showNotification("Plain", "No link", null, app, "offer");
        assertNull(posted("Plain").contentIntent);
    }

    @Test
    public void theLocationAlertReplacesTheLastOne() {
        SBNotification.showLocationNotification("Near the shop", "Come in", app);
        // Both alerts use the same id, so the second replaces the first and only one notification
        // remains.
        SBNotification.showLocationNotification("Near the cafe", "Coffee", app);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Near the cafe", shadowOf(notifications).getNotification(463281).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSenderRunsInTheForegroundUntilItsStopAction() {
        ServiceController<SBForegroundService> controller = Robolectric.buildService(SBForegroundService.class,
                new Intent(SBConstants.ACTION.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
        assertTrue(SBForegroundService.IS_SERVICE_RUNNING);
        assertEquals(SBConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, shadowOf(controller.get()).getLastForegroundNotificationId());
        SBNotification.getNotification(app);
        // After getNotification, the service's last foreground notification is titled Beacon.
        assertEquals("Beacon", shadowOf(controller.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // The stop action must leave the foreground, stop the service from inside and clear the
        // running flag.
        controller.withIntent(new Intent(SBConstants.ACTION.STOPFOREGROUND_ACTION)).startCommand(0, 2);
        assertFalse(SBForegroundService.IS_SERVICE_RUNNING);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void theVoucherSummaryCountsUnredeemedVouchersWithMessageData() throws Exception {
        // An empty server URL: only the database is used here.
        ExampleHost.seedBackend(app, new File("example/data.json"), "");
        // a is unredeemed for message 1, b is redeemed (redeemDate 5, not 0), and c is unredeemed
        // for message 9, which gets no message data below; only a counts, hence 1.
        String vouchers = "{\"a\": {\"messageId\": \"1\", \"redeemDate\": 0}, \"b\": {\"messageId\": \"1\", \"redeemDate\": 5},"
                + " \"c\": {\"messageId\": \"9\", \"redeemDate\": 0}}";
        SBAPIReceiverService.firebaseDatabase.getReference("/sb_user_data/demo-app/"
                + new SBDeviceUuidFactory(app).getDeviceUuid() + "/received_vouchers").setValue(JsonParser.parseString(vouchers));
        // This test writes message data for message 1 only.
        SBAPIReceiverService.firebaseDatabase.getReference("/sb_message_list/demo-app/1")
                .setValue(JsonParser.parseString("{\"short_message\": \"Coffee\", \"full_message\": \"Two for one\"}"));
        SBNotification.showInboxStyleNotification(app);
        // The summary is built after asynchronous database reads, so its id is polled for up to 5
        // s.
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(7843912) != null, 5000));
        Notification summary = shadowOf(notifications).getNotification(7843912);
        assertEquals("You have 1 vouchers waiting to be redeemed.", summary.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("1 Vouchers", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // Tapping the summary carries the microsite text as its short message.
        assertEquals("Opening Microsite...", shadowOf(summary.contentIntent).getSavedIntent().getStringExtra("shortmessage"));
    }
}
