package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the realtime database's DataSnapshot: a copy of the value at one location.
 */
public class DataSnapshot {
    private final DatabaseReference mRef;
    private final JsonElement mValue;

    DataSnapshot(DatabaseReference ref, JsonElement value) {
        mRef = ref;
        mValue = value;
    }

    public boolean exists() {
        return mValue != null && !mValue.isJsonNull()
                && !(mValue.isJsonObject() && mValue.getAsJsonObject().size() == 0);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (exists() && mValue.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : mValue.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(mRef.child(child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return exists() && mValue.isJsonObject() ? mValue.getAsJsonObject().size() : 0;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    /**
     * Gson maps every field by name, private ones too, while Firebase uses only public fields and
     * getter/setter pairs.
     */
    public <T> T getValue(Class<T> valueType) {
        return exists() ? FirebaseDatabase.GSON.fromJson(mValue, valueType) : null;
    }
}
