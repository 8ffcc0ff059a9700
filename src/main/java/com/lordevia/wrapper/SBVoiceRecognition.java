package com.lordevia.wrapper;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Feeds full buffers to the native tone decoder (libAVsonicboom) and reports each frame it decodes.
 * A frame's payload is UTF-8 text "companyId|messageNum|validationCode|message".
 */
public class SBVoiceRecognition {
    private static final String TAG = "SBVoiceRecognition";
    private static final double EARTH_RADIUS_METRES = 6371000.0;

    public interface Listener {
        void onStartRecognition();

        void onRecognition(int userId, int messageNum, String message, String validationCode);

        void onStopRecognition();
    }

    public interface Callback {
        SBBufferData getRecognitionBuffer();

        void freeRecognitionBuffer(SBBufferData buffer);
    }

    private final Callback mCallback;
    private final int mSampleRate;
    private Listener mListener;
    private long mDecoder;
    private volatile boolean mRecognizing;

    public SBVoiceRecognition(Callback callback, int sampleRate) {
        mCallback = callback;
        mSampleRate = sampleRate;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void init(Context context) {
        initJni(context, null, null);
    }

    /**
     * Creates the native decoder once.
     */
    public void initJni(Context context, String companyId, String appId) {
        if (mDecoder == 0) {
            mDecoder = nativeCreate(mSampleRate);
        }
    }

    public void uninit() {
        if (mDecoder != 0) {
            nativeDestroy(mDecoder);
            mDecoder = 0;
        }
    }

    /**
     * Runs until stop: each full buffer goes through the decoder and back to the empty side.
     * Symbols are counted from the first sample of this run.
     */
    public void start(String companyId, String appId, int dateNumber) {
        mRecognizing = true;
        initJni(null, companyId, appId);
        nativeReset(mDecoder);
        mListener.onStartRecognition();
        while (mRecognizing) {
            SBBufferData buffer = mCallback.getRecognitionBuffer();
            if (null == buffer) {
                break;
            }
            byte[][] frames = nativeDecode(mDecoder, buffer.mData, buffer.mFilled);
            mCallback.freeRecognitionBuffer(buffer);
            for (byte[] frame : frames) {
                report(new String(frame, StandardCharsets.UTF_8));
            }
        }
        mListener.onStopRecognition();
    }

    public void stop() {
        mRecognizing = false;
    }

    private void report(String payload) {
        String[] parts = payload.split("\\|", 4);
        if (parts.length < 4) {
            SBLogHelper.d(TAG, "dropped frame: " + payload);
            return;
        }
        try {
            mListener.onRecognition(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[3], parts[2]);
        } catch (NumberFormatException e) {
            SBLogHelper.d(TAG, "dropped frame: " + payload);
        }
    }

    /**
     * The highest digit of the tone table.
     */
    public int getMaxEncoderIndex() {
        return 15;
    }

    /**
     * True when the great-circle distance between the two points is at most radius metres.
     */
    public boolean isWithinRadius(float myLatitude, float myLongitude, float destLatitude, float destLongitude,
                                  float radius) {
        double dLat = Math.toRadians(destLatitude - myLatitude);
        double dLon = Math.toRadians(destLongitude - myLongitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(myLatitude))
                * Math.cos(Math.toRadians(destLatitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a)) <= radius;
    }

    /**
     * Metres to an access point by free-space path loss, from its signal in dBm and frequency in MHz.
     */
    public float distanceFromAP(float rssi, float frequency) {
        double exponent = (27.55 - 20 * Math.log10(frequency) + Math.abs(rssi)) / 20.0;
        return (float) Math.pow(10.0, exponent);
    }

    private static native long nativeCreate(int sampleRate);

    private static native void nativeReset(long decoder);

    private static native void nativeDestroy(long decoder);

    private static native byte[][] nativeDecode(long decoder, byte[] data, int length);
}
