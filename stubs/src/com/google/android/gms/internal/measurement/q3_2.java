package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a flag group's supplier of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). I is the one instance; I.H holds the group's flags object.
 */
public final class q3_2 {
    public static final q3_2 I = new q3_2();
    public final FlagGroup H = new FlagGroup(new r3_2());
}
