package com.lordevia.wrapper;

/**
 * One audio buffer of the queue's buffer size and the count of bytes filled in it.
 */
public class SBBufferData {
    public final byte[] mData;
    public int mFilled;

    public SBBufferData(int bufferSize) {
        mData = new byte[bufferSize];
    }
}
