package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a flag group's supplier of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). I is the one instance; get() hands out the group's flags object.
 */
public final class O3_2 {
    public static final O3_2 I = new O3_2();
    private final FlagGroup group = new FlagGroup(new Q3());

    public Object get() {
        return group.H;
    }
}
