/*
 * Connects microphone capture to a native recognizer that decodes messages from audio. SBRecord
 * fills buffers and SBVoiceRecognition consumes them, each on its own thread, and they swap
 * buffers through an SBBufferQueue of empty and full slots. This class serves as the callback for
 * both sides and forwards each decoded message to the registered Listener. start and stop switch a
 * two-value state, so a repeated call is ignored. A static initializer loads the native library
 * when the class is first initialized.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBBufferQueue;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBRecord;
import com.lordevia.wrapper.SBVoiceRecognition;

public class SBReceiver implements SBRecord.Listener, SBRecord.Callback, SBVoiceRecognition.Listener,
        SBVoiceRecognition.Callback {
    private static final String TAG = "SBReceiver";

    public interface Listener {
        public void onSBReceiver(int userId, int messageNum, String message, String validationCode);
    }

    public SBReceiver() {
        // Defaults to 44100 Hz sampling and three queued buffers.
        this(44100, 3);
    }

    public SBReceiver(int sampleRateInHz, int bufferQueueCapacity) {
        // Each buffer gets AudioRecord's minimum size for mono 16-bit PCM at this rate. For an
        // unsupported rate this value is a negative error code, and it is passed on unchanged.
        int audioRecordMinBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        SBLogHelper.d(TAG, "AudioRecordMinBufferSize:"+audioRecordMinBufferSize+
                "  sampleRate:"+sampleRateInHz);
        mBufferQueue = new SBBufferQueue(bufferQueueCapacity, audioRecordMinBufferSize);
        mRecord = new SBRecord(this, sampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, audioRecordMinBufferSize);
        mRecord.setListener(this);
        mRecognition = new SBVoiceRecognition(this, sampleRateInHz);
        mRecognition.setListener(this);
    }

    public boolean isWithinRadius(float myLatitude, float myLongitude,
                                  float destLatitude, float destLongitude, float radius) {
        return mRecognition.isWithinRadius(myLatitude, myLongitude,
                destLatitude, destLongitude, radius);
    }

    public float distanceFromAP(float rssi, float frequency) {
        return mRecognition.distanceFromAP(rssi, frequency);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void init(Context context) {
        mRecognition.init(context);
    }

    public void uninit() {
        mRecognition.uninit();
    }

    public void initWithoutRecording(Context appContext, String companyId, String appId) {
        mRecognition.initJni(appContext, companyId, appId);
    }

    /**
     * This acts only from the stopped state. mBufferQueue.set() runs before either thread starts,
     * so the buffers are ready when the recorder first asks. mState is a plain field with no
     * locking.
     */
    public void start(final String companyId, final String appId, final int dateNumber) {
        if (DEFAULT_STATE == mState) {
            mState = RUNNING_STATE;
            mBufferQueue.set();

            mRecognitionThread = new Thread() {
                @Override
                public void run() {
                    mRecognition.start(companyId, appId, dateNumber);
                }
            };
            if (null != mRecognitionThread) {
                mRecognitionThread.start();
            }

            mRecordThread = new Thread() {
                @Override
                public void run() {
                    mRecord.start();
                }
            };
            if (null != mRecordThread) {
                mRecordThread.start();
            }
        }
    }

    /**
     * Signals the recorder and recognizer to end and resets the queue. It then joins the record
     * thread and the recognition thread in turn, blocking the caller until both have exited.
     */
    public void stop() {
        if (RUNNING_STATE == mState) {
            mState = DEFAULT_STATE;
            SBLogHelper.d(TAG, "stop start");
            mRecord.stop();
            mRecognition.stop();
            mBufferQueue.reset();

            if (null != mRecordThread) {
                try {
                    SBLogHelper.d(TAG, "wait record thread exit");
                    mRecordThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mRecordThread = null;
                }
            }

            if (null != mRecognitionThread) {
                try {
                    SBLogHelper.d(TAG, "wait recognition thread exit");
                    mRecognitionThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mRecognitionThread = null;
                }
            }
            SBLogHelper.d(TAG, "stop end");
        }
    }

    @Override
    public void onStartRecord() {
        SBLogHelper.d(TAG, "start record");
    }

    @Override
    public void onStopRecord() {
        SBLogHelper.d(TAG, "stop record");
    }

    @Override
    public SBBufferData getRecordBuffer() {
        SBBufferData buffer = mBufferQueue.getEmpty();
        if (null == buffer) {
            SBLogHelper.e(TAG, "get null empty buffer");
        }
        return buffer;
    }

    @Override
    public void freeRecordBuffer(SBBufferData buffer) {
        if (null != buffer) {
            if (!mBufferQueue.putFull(buffer)) {
                SBLogHelper.e(TAG, "put full buffer failed");
            }
        }
    }

    @Override
    public SBBufferData getRecognitionBuffer() {
        SBBufferData buffer = mBufferQueue.getFull();
        if (null == buffer) {
            SBLogHelper.e(TAG, "get null full buffer");
        }
        return buffer;
    }

    @Override
    public void freeRecognitionBuffer(SBBufferData buffer) {
        if (null != buffer) {
            if (!mBufferQueue.putEmpty(buffer)) {
                SBLogHelper.e(TAG, "put empty buffer failed");
            }
        }
    }

    @Override
    public void onStartRecognition() {
        SBLogHelper.d(TAG, "start recognition");
    }

    @Override
    public void onRecognition(int userId, int messageNum, String message, String validationCode) {
        SBLogHelper.d(TAG, "recognition:"+message);
        if (null != mListener) {
            mListener.onSBReceiver(userId, messageNum, message, validationCode);
        }
    }

    @Override
    public void onStopRecognition() {
        SBLogHelper.d(TAG, "stop recognition");
    }
    public int getMaxEncoderIndex() {
        return mRecognition.getMaxEncoderIndex();
    }
    /**
     * The stopped state is 2 and the running state is 1, and mState starts stopped.
     */
    private static final int DEFAULT_STATE = 2;
    private static final int RUNNING_STATE = 1;

    private int mState = DEFAULT_STATE;
    private Listener mListener;
    private SBBufferQueue mBufferQueue;
    private SBRecord mRecord;
    private SBVoiceRecognition mRecognition;
    private Thread mRecordThread;
    private Thread mRecognitionThread;

    /**
     * Runs once, when the class is initialized. If the native library cannot be found, loadLibrary
     * throws UnsatisfiedLinkError and the class cannot be used.
     */
    static
    {
        System.loadLibrary("AVsonicboom");
    }
}
