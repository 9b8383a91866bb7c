package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal overlay event, under the name the app's code uses: a (the
 * event code, such as 8152 opened or 8157 cleared) and b (the overlay's message, may be empty).
 */
public final class Xs {
    public final int a;
    public final String b;

    public Xs(int a, String b) {
        this.a = a;
        this.b = b;
    }
}
