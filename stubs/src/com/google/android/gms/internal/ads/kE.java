package com.google.android.gms.internal.ads;

import java.util.concurrent.ExecutorService;

/*
 * Stand-in for the ads SDK's internal audio sink statics, under the name the app's code uses:
 * a0 is the executor shared by the audio tracks being released, b0 how many releases use it, and
 * Z the lock that guards both.
 */
public final class kE {
    public static final Object Z = new Object();
    public static int b0;
    public static ExecutorService a0;

    private kE() {
    }
}
