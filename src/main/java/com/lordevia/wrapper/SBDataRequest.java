package com.lordevia.wrapper;

import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * The body of an online message request: the ids and a one-time password made from the secret,
 * which itself is not sent.
 */
public class SBDataRequest {
    private final String companyId;
    private final String messageId;
    private final String senderId;
    private final String userId;
    private final String otp;

    public SBDataRequest(String companyId, String messageId, String senderId, String userId, String secret)
            throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.messageId = messageId;
        this.senderId = senderId;
        this.userId = userId;
        this.otp = OtpHelper.generateOtp(secret);
    }
}
