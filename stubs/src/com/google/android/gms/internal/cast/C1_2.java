package com.google.android.gms.internal.cast;

/*
 * Stand-in for the cast SDK's internal resolvable future, under the name the app's code uses: its
 * value and the stacks of listeners and waiters that an atomic helper swaps.
 */
public class C1_2 {
    public volatile Object value;
    public volatile w1_2 listeners;
    public volatile B1_2 waiters;
}
