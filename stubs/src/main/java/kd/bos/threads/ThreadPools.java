package kd.bos.threads;

/**
 * Stand-in for the host platform: background tasks; the task runs at once on the calling thread
 * (which carries the request context), so its effects are there when the call returns.
 */
public class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
