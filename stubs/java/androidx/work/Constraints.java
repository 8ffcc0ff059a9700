package androidx.work;

/**
 * Stand-in for WorkManager's Constraints: what a request waits for before it runs.
 */
public final class Constraints {
    private final NetworkType mRequiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        mRequiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType mRequiredNetworkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            mRequiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(mRequiredNetworkType);
        }
    }
}
