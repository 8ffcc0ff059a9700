/*
 * start blocks its thread. It opens the microphone, then repeatedly takes a buffer from the
 * callback, fills it with one read and hands it back, until stop() or a null buffer ends the loop;
 * it then releases the recorder and tells the listener. setListener must come before start,
 * because both listener calls are made without a null check.
 */
package com.lordevia.wrapper;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records from the microphone into buffers that the callback hands out, and hands each one back
 * full, until stop.
 */
public class SBRecord {
    private static final String TAG = "SBRecord";

    public interface Listener {
        void onStartRecord();

        void onStopRecord();
    }

    public interface Callback {
        SBBufferData getRecordBuffer();

        void freeRecordBuffer(SBBufferData buffer);
    }

    private final Callback mCallback;
    private final int mSampleRate;
    private final int mChannelConfig;
    private final int mAudioFormat;
    private final int mBufferSize;
    private Listener mListener;
    /**
     * Volatile because stop is called from a different thread than the one looping in start.
     */
    private volatile boolean mRecording;

    public SBRecord(Callback callback, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        mCallback = callback;
        mSampleRate = sampleRate;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSize = bufferSize;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void start() {
        mRecording = true;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannelConfig,
                mAudioFormat, mBufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            SBLogHelper.e(TAG, "AudioRecord not initialized");
            record.release();
            // When setup fails, neither listener method runs.
            return;
        }
        record.startRecording();
        mListener.onStartRecord();
        while (mRecording) {
            SBBufferData buffer = mCallback.getRecordBuffer();
            if (null == buffer) {
                break;
            }
            // read returns negative error codes; these become 0 filled bytes rather than a
            // negative count.
            buffer.mFilled = Math.max(0, record.read(buffer.mData, 0, buffer.mData.length));
            mCallback.freeRecordBuffer(buffer);
        }
        record.stop();
        record.release();
        mListener.onStopRecord();
    }

    public void stop() {
        mRecording = false;
    }
}
