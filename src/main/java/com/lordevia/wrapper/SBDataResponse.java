/*
 * Holds the short text, full text and image URL of an answer; with no setters, only reflective
 * deserialization fills them.
 */
package com.lordevia.wrapper;

/**
 * The answer to an online message request.
 */
public class SBDataResponse {
    private String shortMessage;
    private String fullMessage;
    private String imageUrl;

    public String getShortMessage() {
        return shortMessage;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
