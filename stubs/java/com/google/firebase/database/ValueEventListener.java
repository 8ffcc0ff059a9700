package com.google.firebase.database;

/**
 * Stand-in for the realtime database's ValueEventListener.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
