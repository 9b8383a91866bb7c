package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a flag group's supplier of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). I is the one instance; I.H holds the group's flags object.
 */
public final class n3_2 {
    public static final n3_2 I = new n3_2();
    public final FlagGroup H = new FlagGroup(new o3_2());
}
