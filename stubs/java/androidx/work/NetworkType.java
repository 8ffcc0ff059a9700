package androidx.work;

/**
 * Stand-in for WorkManager's NetworkType.
 */
public enum NetworkType {
    CONNECTED
}
