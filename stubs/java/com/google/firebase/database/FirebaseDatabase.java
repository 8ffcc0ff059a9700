package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase realtime database client (no version of it is served here): one JSON
 * tree per app, held in memory. Objects are stored and read back through Gson, so a model class's
 * field names are its keys.
 */
public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static final Map<FirebaseApp, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final JsonObject mRoot = new JsonObject();

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, key -> new FirebaseDatabase());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.segments(path));
    }

    /**
     * A copy of the value at the path, or null where there is none.
     */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = mRoot;
        for (String key : path) {
            if (!node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
            if (node == null) {
                return null;
            }
        }
        return node.deepCopy();
    }

    /**
     * Puts the value at the path, or removes what is there for a null value.
     */
    synchronized void write(List<String> path, JsonElement value) {
        if (path.isEmpty()) {
            mRoot.entrySet().clear();
            if (value.isJsonObject()) {
                value.getAsJsonObject().entrySet().forEach(e -> mRoot.add(e.getKey(), e.getValue()));
            }
            return;
        }
        JsonObject parent = mRoot;
        for (String key : path.subList(0, path.size() - 1)) {
            JsonElement child = parent.get(key);
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                parent.add(key, child);
            }
            parent = child.getAsJsonObject();
        }
        String last = path.get(path.size() - 1);
        if (value.isJsonNull()) {
            parent.remove(last);
        } else {
            parent.add(last, value);
        }
    }
}
