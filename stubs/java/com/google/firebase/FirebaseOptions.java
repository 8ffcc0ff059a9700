package com.google.firebase;

/**
 * Stand-in for the Firebase client's FirebaseOptions: the settings an app is made with.
 */
public class FirebaseOptions {
    private final String mApplicationId;
    private final String mApiKey;
    private final String mDatabaseUrl;

    private FirebaseOptions(Builder builder) {
        mApplicationId = builder.mApplicationId;
        mApiKey = builder.mApiKey;
        mDatabaseUrl = builder.mDatabaseUrl;
    }

    public static class Builder {
        private String mApplicationId;
        private String mApiKey;
        private String mDatabaseUrl;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            mDatabaseUrl = databaseUrl;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
