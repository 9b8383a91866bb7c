package com.google.android.gms.internal.cast;

/*
 * Stand-in for the cast SDK's internal future waiter, under the name the app's code uses: the
 * blocked thread and the waiter pushed before it.
 */
public class B1_2 {
    public volatile Thread thread;
    public volatile B1_2 next;
}
