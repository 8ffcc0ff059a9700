package androidx.work;

/**
 * Stand-in for WorkManager's Constraints: what a request waits for before it runs. The stand-in
 * runs each request at once.
 */
public final class Constraints {

    public static final class Builder {

        public Builder setRequiredNetworkType(NetworkType networkType) {
            return this;
        }

        public Constraints build() {
            return new Constraints();
        }
    }
}
