package com.google.android.gms.internal.measurement;

/*
 * Stand-in for the measurement SDK's proto builder base, under the name the app's code uses: I is
 * the message being built; b makes it a private copy before a change, e returns the built message.
 */
public abstract class f2_2 {
    public Object I;
    private boolean shared;

    protected f2_2(Object message) {
        this.I = message;
    }

    public void b() {
        if (shared) {
            I = copy(I);
            shared = false;
        }
    }

    public Object e() {
        shared = true;
        return I;
    }

    protected abstract Object copy(Object message);
}
