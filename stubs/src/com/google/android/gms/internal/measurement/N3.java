package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a class of phenotype flags of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). Each flag is read through FlagValue: no phenotype
 * service runs here, so it answers a value set as a system property or else its default.
 */
public final class N3 {
    public static final FlagValue d = new FlagValue("N3.d", 0L);
    public static final FlagValue a = new FlagValue("N3.a", Boolean.FALSE);
    public static final FlagValue e = new FlagValue("N3.e", 0L);
    public static final FlagValue c = new FlagValue("N3.c", 0.0d);
    public static final FlagValue f = new FlagValue("N3.f", (String) null);
    public static final FlagValue b = new FlagValue("N3.b", 0L);
}
