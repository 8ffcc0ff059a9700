/*
 * Robolectric tests that play tone-encoded PCM from ToneFrames into the microphone and check the
 * frames an SBReceiver reports to its listener, recorded as
 * "userId,messageNum,message,validationCode". listen queues the audio before it calls init,
 * setListener and start, and stop runs after each test. Other tests cover a restart after stop,
 * input that must be dropped, SBBufferQueue reset and the location helpers.
 */
package com.lordevia.api.receiver;

import static com.lordevia.example.ToneFrames.pcm;
import static com.lordevia.example.ToneFrames.playToMicrophone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordevia.example.ToneFrames;
import com.lordevia.wrapper.SBBufferQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SBReceiverTest {
    /**
     * The receiver's listener thread fills this list and the test thread reads it, so every access
     * is synchronized on the list itself.
     */
    private final List<String> heard = new ArrayList<>();
    private final SBReceiver receiver = new SBReceiver();

    @After
    public void stop() {
        receiver.stop();
    }

    /**
     * Waits up to 1500 ms plus 3000 ms per expected frame (7500 ms for two), checking every 50 ms.
     * With expected 0 it always waits the full 1500 ms, and it returns a copy of the list.
     */
    private List<String> listen(byte[] microphone, int expected) throws InterruptedException {
        playToMicrophone(microphone);
        receiver.init(RuntimeEnvironment.getApplication());
        receiver.setListener((userId, messageNum, message, validationCode) -> {
            synchronized (heard) {
                heard.add(userId + "," + messageNum + "," + message + "," + validationCode);
            }
        });
        receiver.start("7", "7", 6);
        long end = System.currentTimeMillis() + 1500 + expected * 3000L;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            synchronized (heard) {
                if (expected > 0 && heard.size() >= expected) {
                    // Once enough frames have arrived, 300 ms more lets a repeated report land, so
                    // the exact-list assertions catch duplicates.
                    Thread.sleep(300);
                    break;
                }
            }
        }
        synchronized (heard) {
            return new ArrayList<>(heard);
        }
    }

    @Test
    public void framesInTheMicrophoneAreReportedOnceEach() throws Exception {
        List<String> frames = listen(pcm("7|12|A1B2C3|hello", "-1|3|Z9|sonicboom - hi"), 2);
        // The payload fields run userId, messageNum, validationCode, message, and the listener
        // gets message before validationCode. A userId of -1 is still reported.
        assertEquals(Arrays.asList("7,12,hello,A1B2C3", "-1,3,sonicboom - hi,Z9"), frames);
    }

    @Test
    public void stopEndsBothThreadsAndAStartAfterItWorks() throws Exception {
        listen(pcm("1|2|S|first"), 1);
        receiver.stop();
        // No thread may still run whose class is SBReceiver or a class nested in it, since nested
        // class names start with the outer name.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(SBReceiver.class.getName())));
        heard.clear();
        assertEquals(Arrays.asList("1,2,second,S"), listen(pcm("1|2|S|second"), 1));
    }

    @Test
    public void noiseCutFramesAndBadPayloadsAreDropped() throws Exception {
        byte[] noise = new byte[ToneFrames.WINDOW * 40];
        new Random(1).nextBytes(noise);
        int[] cut = ToneFrames.frame("5|6|V|cut short");
        cut[9] = -1;
        cut[10] = -1;
        int[] tail = ToneFrames.frame("1|2|V|after a marker cut a byte");
        int[] cutByMarker = new int[tail.length + 2];
        cutByMarker[0] = ToneFrames.MARKER;
        cutByMarker[1] = 3;
        System.arraycopy(tail, 0, cutByMarker, 2, tail.length);
        byte[] dropped = concat(noise, ToneFrames.pcm(cut), ToneFrames.pcm(cutByMarker), pcm("not a frame", "x|1|V|bad id"));
        // Only the last frame is heard, because noise, both broken frames, "not a frame" and the
        // non-numeric id "x" are dropped. "a|b" shows that a '|' after the fourth field stays in
        // the message.
        assertEquals(Arrays.asList("9,4,a|b,V"), listen(concat(dropped, pcm("9|4|V|a|b")), 1));
    }

    @Test
    public void resetWakesAWaitingTaker() throws Exception {
        SBBufferQueue queue = new SBBufferQueue(1, 16);
        queue.set();
        assertTrue(queue.putFull(queue.getEmpty()));
        // One buffer has now gone from empty to full to taken, so nothing is full and the taker
        // below blocks in getFull.
        queue.getFull();
        Object[] taken = {"none"};
        Thread taker = new Thread(() -> taken[0] = queue.getFull());
        taker.start();
        Thread.sleep(100);
        queue.reset();
        taker.join(2000);
        assertFalse(taker.isAlive());
        // reset must wake the blocked getFull with null, and after it putEmpty refuses a buffer.
        assertNull(taken[0]);
        assertFalse(queue.putEmpty(new com.lordevia.wrapper.SBBufferData(16)));
    }

    @Test
    public void locationAndEncoderHelpers() {
        // 0.0009 degrees of latitude is about 100 m (0.0009 × 111.2 km), so it lies inside 120 m
        // and outside 80 m.
        assertTrue(receiver.isWithinRadius(52.5200f, 13.4050f, 52.5209f, 13.4050f, 120f));
        assertFalse(receiver.isWithinRadius(52.5200f, 13.4050f, 52.5209f, 13.4050f, 80f));
        assertEquals(10.0f, receiver.distanceFromAP(-52.45f, 1000f), 0.01f);
        assertEquals(15, receiver.getMaxEncoderIndex());
    }

    /**
     * Appends each part in order; with no parts it returns an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}
