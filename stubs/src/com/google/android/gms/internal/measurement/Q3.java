package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a class of phenotype flags of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). Each flag is read through FlagValue: no phenotype
 * service runs here, so it answers a value set as a system property or else its default.
 */
public final class Q3 {
    public static final FlagValue a = new FlagValue("Q3.a", Boolean.FALSE);
    public static final FlagValue b = new FlagValue("Q3.b", Boolean.FALSE);
    public static final FlagValue f = new FlagValue("Q3.f", Boolean.FALSE);
    public static final FlagValue h = new FlagValue("Q3.h", Boolean.FALSE);
    public static final FlagValue e = new FlagValue("Q3.e", Boolean.FALSE);
    public static final FlagValue g = new FlagValue("Q3.g", Boolean.FALSE);
    public static final FlagValue d = new FlagValue("Q3.d", Boolean.FALSE);
    public static final FlagValue c = new FlagValue("Q3.c", Boolean.FALSE);
}
