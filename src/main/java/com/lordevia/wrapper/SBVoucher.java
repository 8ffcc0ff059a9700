/*
 * Holds one received voucher in the shape the database stores: receive time, send event key and
 * message id are set at construction, and the constructor never sets the redeem time, so it reads
 * 0.
 */
package com.lordevia.wrapper;

/**
 * A message this device received, as the database stores it; redeemDate stays 0 until redeemed.
 */
public class SBVoucher {
    private long receiveDate;
    private String sendEventKey;
    private String messageId;
    private long redeemDate;

    public SBVoucher(long receiveDate, String sendEventKey, String messageId) {
        this.receiveDate = receiveDate;
        this.sendEventKey = sendEventKey;
        this.messageId = messageId;
    }

    public long getReceiveDate() {
        return receiveDate;
    }

    /**
     * Receive time is the only field with a setter; the others keep their constructed values.
     */
    public void setReceiveDate(long receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getRedeemDate() {
        return redeemDate;
    }
}
