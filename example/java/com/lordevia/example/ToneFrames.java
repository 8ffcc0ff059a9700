package com.lordevia.example;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The sender's side of the tone frame format, and a microphone that plays PCM to the library.
 * A frame is the marker, each payload byte as two digits (high half first), and the marker; a
 * symbol is a 1024-sample sine: digit d at 18000 + 100 d Hz, the marker at 19700 Hz.
 */
public class ToneFrames {
    public static final int SAMPLE_RATE = 44100;
    public static final int WINDOW = 1024;
    public static final int MARKER = 16;

    /**
     * 16-bit little-endian mono PCM: some silence, then each payload as a frame followed by silence.
     */
    public static byte[] pcm(String... payloads) {
        int[] symbols = new int[0];
        for (String payload : payloads) {
            symbols = concat(symbols, frame(payload));
        }
        return pcm(symbols);
    }

    /**
     * The symbols of one frame; -1 is silence.
     */
    public static int[] frame(String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        int[] symbols = new int[bytes.length * 2 + 4];
        Arrays.fill(symbols, -1);
        symbols[0] = MARKER;
        for (int i = 0; i < bytes.length; i++) {
            symbols[1 + 2 * i] = (bytes[i] >> 4) & 0xF;
            symbols[2 + 2 * i] = bytes[i] & 0xF;
        }
        symbols[bytes.length * 2 + 1] = MARKER;
        return symbols;
    }

    public static byte[] pcm(int[] symbols) {
        int lead = 3;
        byte[] out = new byte[(symbols.length + lead) * WINDOW * 2];
        for (int s = 0; s < symbols.length; s++) {
            if (symbols[s] < 0) {
                continue;
            }
            double frequency = symbols[s] == MARKER ? 19700 : 18000 + 100 * symbols[s];
            for (int n = 0; n < WINDOW; n++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * n / SAMPLE_RATE));
                int at = ((s + lead) * WINDOW + n) * 2;
                out[at] = (byte) sample;
                out[at + 1] = (byte) (sample >> 8);
            }
        }
        return out;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /**
     * Makes the microphone play this PCM from its start, then silence.
     */
    public static void playToMicrophone(final byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int count = Math.min(size, pcm.length - position);
                System.arraycopy(pcm, position, data, offset, count);
                Arrays.fill(data, offset + count, offset + size, (byte) 0);
                position += count;
                try {
                    Thread.sleep(count == 0 ? 50 : 5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
