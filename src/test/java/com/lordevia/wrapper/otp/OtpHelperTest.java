/*
 * Checks OtpHelper.generateOtp, and the OTP inside a serialized SBDataRequest, against a TOTP
 * computed here from the same secret for the minute before the current one, rounded to the nearest
 * minute. setUp points the static SntpClient host and port at a local NtpServer stub on a free
 * port, and tearDown stops it. The minute can turn during a call, so each check accepts the
 * password computed just before or just after it.
 */
package com.lordevia.wrapper.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordevia.stubs.NtpServer;
import com.lordevia.wrapper.SBDataRequest;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class OtpHelperTest {
    private final NtpServer server = new NtpServer();

    @Before
    public void setUp() throws IOException {
        // These fields are static, so each test sets them again; the last test then moves the port
        // to a silent socket.
        SntpClient.NTP_HOST = "localhost";
        SntpClient.NTP_PORT = server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String previousMinutePassword() throws Exception {
        // round goes to the nearest minute: at 12:00:40 it gives 12:01:00, so the password is for
        // 12:00:00.
        Date minute = DateUtils.round(new Date(), Calendar.MINUTE);
        Date previous = new Date(minute.getTime() - 60 * 1000);
        int password = new TimeBasedOneTimePasswordGenerator().generateOneTimePassword(
                new SecretKeySpec("secret".getBytes(), "AES"), previous);
        // %06d keeps leading zeros, so 42 becomes 000042.
        return String.format("%06d", password);
    }

    @Test
    public void theOtpIsSixDigitsOfThePreviousMinute() throws Exception {
        String before = previousMinutePassword();
        String otp = OtpHelper.generateOtp("secret");
        String after = previousMinutePassword();
        assertTrue(otp.matches("\\d{6}"));
        assertTrue(otp.equals(before) || otp.equals(after));
    }

    @Test
    public void theOnlineRequestCarriesTheIdsAndTheOtpButNotTheSecret() throws Exception {
        String before = previousMinutePassword();
        JsonObject json = new Gson().toJsonTree(new SBDataRequest("7", "1", "S1", "user-1", "secret")).getAsJsonObject();
        assertEquals("7", json.get("companyId").getAsString());
        assertEquals("1", json.get("messageId").getAsString());
        assertEquals("S1", json.get("senderId").getAsString());
        assertEquals("user-1", json.get("userId").getAsString());
        String otp = json.get("otp").getAsString();
        assertTrue(otp.equals(before) || otp.equals(previousMinutePassword()));
        // The whole JSON text, keys included, must not contain the word secret, so the secret
        // travels only as its OTP.
        assertFalse(json.toString().contains("secret"));
    }

    @Test
    public void aSilentTimeServerIsAnIOException() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0)) {
            SntpClient.NTP_PORT = silent.getLocalPort();
            OtpHelper.generateOtp("secret");
            // fail throws an AssertionError, which this catch does not take, so the test fails if
            // no IOException came.
            fail();
        } catch (IOException expected) {
        }
    }
}
