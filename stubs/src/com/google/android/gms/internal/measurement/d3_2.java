package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a class of phenotype flags of the measurement SDK's
 * internals, under the name the app's code uses (the served SDK names them otherwise). Each flag is read through FlagValue: no phenotype
 * service runs here, so it answers a value set as a system property or else its default.
 */
public final class d3_2 {
    public static final FlagValue o = new FlagValue("d3_2.o", 0L);
    public static final FlagValue H = new FlagValue("d3_2.H", 0L);
    public static final FlagValue g = new FlagValue("d3_2.g", (String) null);
    public static final FlagValue u = new FlagValue("d3_2.u", 0L);
    public static final FlagValue d0 = new FlagValue("d3_2.d0", 0L);
    public static final FlagValue x = new FlagValue("d3_2.x", 0L);
    public static final FlagValue Y = new FlagValue("d3_2.Y", (String) null);
    public static final FlagValue D = new FlagValue("d3_2.D", (String) null);
    public static final FlagValue b0 = new FlagValue("d3_2.b0", (String) null);
    public static final FlagValue W = new FlagValue("d3_2.W", 0L);
    public static final FlagValue v = new FlagValue("d3_2.v", 0L);
    public static final FlagValue B = new FlagValue("d3_2.B", 0L);
    public static final FlagValue i0 = new FlagValue("d3_2.i0", 0L);
    public static final FlagValue t = new FlagValue("d3_2.t", 0L);
    public static final FlagValue q = new FlagValue("d3_2.q", 0L);
    public static final FlagValue e0 = new FlagValue("d3_2.e0", 0L);
    public static final FlagValue p = new FlagValue("d3_2.p", 0L);
    public static final FlagValue a0 = new FlagValue("d3_2.a0", (String) null);
    public static final FlagValue w0 = new FlagValue("d3_2.w0", (String) null);
    public static final FlagValue r0 = new FlagValue("d3_2.r0", 0L);
    public static final FlagValue X = new FlagValue("d3_2.X", 0L);
    public static final FlagValue c = new FlagValue("d3_2.c", Boolean.FALSE);
    public static final FlagValue n0 = new FlagValue("d3_2.n0", 0L);
    public static final FlagValue G = new FlagValue("d3_2.G", 0L);
    public static final FlagValue s = new FlagValue("d3_2.s", 0L);
    public static final FlagValue d = new FlagValue("d3_2.d", 0L);
    public static final FlagValue j0 = new FlagValue("d3_2.j0", 0L);
    public static final FlagValue c0 = new FlagValue("d3_2.c0", (String) null);
    public static final FlagValue j = new FlagValue("d3_2.j", 0L);
    public static final FlagValue k = new FlagValue("d3_2.k", (String) null);
    public static final FlagValue Z = new FlagValue("d3_2.Z", 0L);
    public static final FlagValue w = new FlagValue("d3_2.w", 0L);
    public static final FlagValue C = new FlagValue("d3_2.C", Boolean.FALSE);
    public static final FlagValue m0 = new FlagValue("d3_2.m0", 0L);
    public static final FlagValue a = new FlagValue("d3_2.a", 0L);
    public static final FlagValue b = new FlagValue("d3_2.b", 0L);
    public static final FlagValue l = new FlagValue("d3_2.l", (String) null);
    public static final FlagValue k0 = new FlagValue("d3_2.k0", 0L);
    public static final FlagValue u0 = new FlagValue("d3_2.u0", (String) null);
    public static final FlagValue N = new FlagValue("d3_2.N", (String) null);
    public static final FlagValue U = new FlagValue("d3_2.U", 0L);
    public static final FlagValue K = new FlagValue("d3_2.K", 0L);
    public static final FlagValue S = new FlagValue("d3_2.S", 0L);
    public static final FlagValue I = new FlagValue("d3_2.I", 0L);
    public static final FlagValue v0 = new FlagValue("d3_2.v0", 0L);
    public static final FlagValue i = new FlagValue("d3_2.i", 0L);
    public static final FlagValue V = new FlagValue("d3_2.V", 0L);
    public static final FlagValue h = new FlagValue("d3_2.h", (String) null);
    public static final FlagValue p0 = new FlagValue("d3_2.p0", 0L);
    public static final FlagValue l0 = new FlagValue("d3_2.l0", 0L);
    public static final FlagValue q0 = new FlagValue("d3_2.q0", 0L);
    public static final FlagValue n = new FlagValue("d3_2.n", (String) null);
    public static final FlagValue T = new FlagValue("d3_2.T", 0L);
    public static final FlagValue J = new FlagValue("d3_2.J", 0L);
    public static final FlagValue P = new FlagValue("d3_2.P", 0L);
    public static final FlagValue R = new FlagValue("d3_2.R", 0L);
    public static final FlagValue f = new FlagValue("d3_2.f", 0L);
    public static final FlagValue h0 = new FlagValue("d3_2.h0", 0L);
    public static final FlagValue z = new FlagValue("d3_2.z", 0L);
    public static final FlagValue F = new FlagValue("d3_2.F", 0L);
    public static final FlagValue t0 = new FlagValue("d3_2.t0", 0L);
    public static final FlagValue m = new FlagValue("d3_2.m", 0L);
}
