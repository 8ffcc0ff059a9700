package androidx.work;

/**
 * Stand-in for WorkManager's first API: each request enqueued makes its worker, hands it the input
 * data and runs doWork on a background thread.
 */
public class WorkManager {
    private static final WorkManager INSTANCE = new WorkManager();

    public static WorkManager getInstance() {
        return INSTANCE;
    }

    public void enqueue(final OneTimeWorkRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Worker worker = request.mWorkerClass.getDeclaredConstructor().newInstance();
                    worker.mInputData = request.mInputData;
                    worker.doWork();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot make " + request.mWorkerClass, e);
                }
            }
        }, "WorkManager").start();
    }
}
