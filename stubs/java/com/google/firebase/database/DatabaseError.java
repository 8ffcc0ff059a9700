package com.google.firebase.database;

/**
 * Stand-in for the realtime database's DatabaseError; the in-memory tree reports none.
 */
public class DatabaseError {
}
