package com.lordevia.wrapper.otp;

import org.apache.commons.net.ntp.NTPUDPClient;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

/**
 * Network time for the one-time passwords. The server is set by these fields, whose defaults the
 * system properties sntp.host and sntp.port may give.
 */
public class SntpClient {
    public static String NTP_HOST = System.getProperty("sntp.host", "pool.ntp.org");
    public static int NTP_PORT = Integer.getInteger("sntp.port", 123);

    /**
     * The server's time; an IOException when it does not answer.
     */
    public static Date getDate() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(5));
        try {
            return client.getTime(InetAddress.getByName(NTP_HOST), NTP_PORT)
                    .getMessage().getTransmitTimeStamp().getDate();
        } finally {
            client.close();
        }
    }
}
