package com.lordevia.wrapper;

/**
 * Holds the company id the listening service started with.
 */
public class SBTimeService {
    public static String mKey;
}
