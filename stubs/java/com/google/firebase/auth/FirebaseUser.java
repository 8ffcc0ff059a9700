package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FirebaseUser: the signed-in account.
 */
public class FirebaseUser {
}
