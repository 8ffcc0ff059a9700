package androidx.work;

/**
 * Stand-in for WorkManager's first API (no served version has it): a unit of work that runs once
 * with its input data.
 */
public abstract class Worker {

    public enum Result {
        SUCCESS, FAILURE, RETRY
    }

    Data mInputData;

    public final Data getInputData() {
        return mInputData;
    }

    public abstract Result doWork();
}
