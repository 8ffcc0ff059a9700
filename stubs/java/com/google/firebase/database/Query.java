/*
 * Filters children of the in-memory tree by one field; onCancelled is never called.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the realtime database's Query: a location, optionally narrowed to the children
 * whose child orderBy equals a value. Listeners are called on the main looper.
 */
public class Query {
    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    private final String mOrderBy;
    private final String mEqualTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        mDatabase = database;
        mPath = path;
        mOrderBy = orderBy;
        mEqualTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(mDatabase, mPath, key, null);
    }

    public Query equalTo(String value) {
        return new Query(mDatabase, mPath, mOrderBy, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getRef(), read()));
            }
        });
    }

    private JsonElement read() {
        JsonElement value = mDatabase.read(mPath);
        if (mEqualTo == null || value == null || !value.isJsonObject()) {
            return mEqualTo == null ? value : null;
        }
        JsonObject matches = new JsonObject();
        for (Map.Entry<String, JsonElement> child : value.getAsJsonObject().entrySet()) {
            JsonElement field = child.getValue().isJsonObject() ? child.getValue().getAsJsonObject().get(mOrderBy) : null;
            // Any primitive matches by its string form, so 5 equals "5", unlike Firebase.
            if (field != null && field.isJsonPrimitive() && mEqualTo.equals(field.getAsString())) {
                matches.add(child.getKey(), child.getValue());
            }
        }
        // No match gives an empty object; Firebase gives null.
        return matches;
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }
}
