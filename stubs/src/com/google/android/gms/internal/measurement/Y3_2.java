package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a flag group's flags object of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). It carries no state: its flags are static fields of
 * the flag class beside it.
 */
public final class Y3_2 {
}
