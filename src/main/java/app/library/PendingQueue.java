/*
 * Static shared state: a singleton, a queue of pending tasks and a draining flag.
 */
package app.library;

import java.util.ArrayDeque;

public final class PendingQueue {
    public static boolean draining;
    public static final PendingQueue INSTANCE = new PendingQueue();
    public static final ArrayDeque<String> pendingTasks = new ArrayDeque<>();
}
