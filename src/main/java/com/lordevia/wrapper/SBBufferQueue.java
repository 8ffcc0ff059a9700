/*
 * A fixed pool of capacity buffers cycles between the two sides: a producer takes an empty buffer,
 * fills it and puts it on the full side, and a consumer takes it full and returns it empty. set()
 * must run first, because while the queue is inactive takes return null and puts return false.
 */
package com.lordevia.wrapper;

import java.util.ArrayDeque;

/**
 * Buffers pass between an empty side and a full side. Takes wait for a buffer and give null once
 * the queue is reset; reset wakes every waiter.
 */
public class SBBufferQueue {
    private final int mCapacity;
    private final int mBufferSize;
    private final ArrayDeque<SBBufferData> mEmpty = new ArrayDeque<>();
    private final ArrayDeque<SBBufferData> mFull = new ArrayDeque<>();
    private boolean mActive;

    public SBBufferQueue(int capacity, int bufferSize) {
        mCapacity = capacity;
        mBufferSize = bufferSize;
    }

    /**
     * Fills the empty side with capacity new buffers.
     */
    public synchronized void set() {
        mEmpty.clear();
        mFull.clear();
        for (int i = 0; i < mCapacity; i++) {
            mEmpty.add(new SBBufferData(mBufferSize));
        }
        mActive = true;
    }

    public synchronized void reset() {
        mActive = false;
        // Buffers still held by callers are not tracked; putting them back after reset returns
        // false and drops them.
        mEmpty.clear();
        mFull.clear();
        notifyAll();
    }

    public synchronized SBBufferData getEmpty() {
        return take(mEmpty);
    }

    public synchronized SBBufferData getFull() {
        return take(mFull);
    }

    public synchronized boolean putFull(SBBufferData buffer) {
        return put(mFull, buffer);
    }

    public synchronized boolean putEmpty(SBBufferData buffer) {
        return put(mEmpty, buffer);
    }

    private SBBufferData take(ArrayDeque<SBBufferData> side) {
        try {
            // A loop is needed because notifyAll also wakes takers of the other side, and waits
            // can wake spuriously.
            while (mActive && side.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            // Interruption is reported the same way as a reset, as null.
            return null;
        }
        return mActive ? side.poll() : null;
    }

    private boolean put(ArrayDeque<SBBufferData> side, SBBufferData buffer) {
        if (!mActive || buffer == null) {
            return false;
        }
        side.add(buffer);
        notifyAll();
        return true;
    }
}
