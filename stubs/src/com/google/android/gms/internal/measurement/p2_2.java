package com.google.android.gms.internal.measurement;

/*
 * Stand-in for the measurement SDK's proto parse failure, under the name the app's code uses.
 */
public class p2_2 extends Exception {
    public p2_2(String message) {
        super(message);
    }
}
