/*
 * Keeps accounts in memory per app and returns finished tasks, where Firebase asks its server
 * asynchronously.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Authentication: e-mail accounts of one app held in memory. Sign-in fails
 * for an unknown account or a wrong password.
 */
public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new HashMap<>();

    private final Map<String, String> mPasswords = new HashMap<>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, key -> new FirebaseAuth());
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!mPasswords.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record for " + email));
        }
        if (!mPasswords.get(email).equals(password)) {
            return Tasks.forException(new Exception("The password is invalid"));
        }
        return signedIn();
    }

    /**
     * Any password is accepted here; Firebase rejects weak ones with
     * FirebaseAuthWeakPasswordException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (mPasswords.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use"));
        }
        mPasswords.put(email, password);
        return signedIn();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    private Task<AuthResult> signedIn() {
        mCurrentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult() {
        });
    }
}
