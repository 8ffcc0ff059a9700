package androidx.work;

/**
 * Stand-in for WorkManager's OneTimeWorkRequest: a worker class to run once, with its input data.
 */
public final class OneTimeWorkRequest {
    final Class<? extends Worker> mWorkerClass;
    final Data mInputData;

    private OneTimeWorkRequest(Builder builder) {
        mWorkerClass = builder.mWorkerClass;
        mInputData = builder.mInputData;
    }

    public static final class Builder {
        private final Class<? extends Worker> mWorkerClass;
        private Data mInputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            mWorkerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            mInputData = inputData;
            return this;
        }

        /**
         * The constraints are dropped, so a request never waits for a network, unlike in
         * WorkManager.
         */
        public Builder setConstraints(Constraints constraints) {
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
