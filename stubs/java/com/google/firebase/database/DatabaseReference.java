package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the realtime database's DatabaseReference: reads and writes one location of the
 * in-memory tree.
 */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(mPath);
        childPath.addAll(segments(path));
        return new DatabaseReference(mDatabase, childPath);
    }

    /**
     * A child under a new unique key.
     */
    public DatabaseReference push() {
        // Firebase push keys sort by creation time; these random keys don't.
        return child("-" + UUID.randomUUID());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public void setValue(Object value) {
        mDatabase.write(mPath, FirebaseDatabase.GSON.toJsonTree(value));
    }

    public void setValue(Object value, final CompletionListener listener) {
        setValue(value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }
}
