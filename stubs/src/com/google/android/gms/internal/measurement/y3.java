package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a class of phenotype flags of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). Each flag is read through FlagValue: no phenotype
 * service runs here, so it answers a value set as a system property or else its default.
 */
public final class y3 {
    public static final FlagValue a = new FlagValue("y3.a", Boolean.FALSE);
}
