package com.lordevia.wrapper;

/**
 * One sending of a message by a sender, as the database stores it.
 */
public class SBSendEvent {
    private String sender_code;
    private long timestamp;
    private long receive_count;

    public long getTimestamp() {
        return timestamp;
    }

    public void addReceiveCount() {
        receive_count++;
    }
}
