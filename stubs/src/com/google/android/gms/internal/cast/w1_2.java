package com.google.android.gms.internal.cast;

import java.util.concurrent.Executor;

/*
 * Stand-in for the cast SDK's internal future listener entry, under the name the app's code uses:
 * the task, its executor and the listener added before it.
 */
public class w1_2 {
    public final Runnable task;
    public final Executor executor;
    public w1_2 next;

    public w1_2(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
