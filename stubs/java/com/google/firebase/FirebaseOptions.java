package com.google.firebase;

/**
 * Stand-in for the Firebase client's FirebaseOptions: the settings an app is made with. The
 * in-memory stand-ins have no server to reach, so they read none of them.
 */
public class FirebaseOptions {

    public static class Builder {

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
