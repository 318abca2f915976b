package seltato;

/**
 * Static helpers for threads.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    /** @return the id of <code>t</code> */
    public static long getThreadId(Thread t) {
        return t.getId();
    }

    /** @return the id of the current thread */
    public static long getCurrentId() {
        return getThreadId(Thread.currentThread());
    }
}
