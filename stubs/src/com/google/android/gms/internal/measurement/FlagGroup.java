package com.google.android.gms.internal.measurement;

/*
 * Stand-in for the measurement SDK's supplier of one flag group's flags object: H is that object.
 */
public final class FlagGroup {
    public final Object H;

    public FlagGroup(Object flags) {
        this.H = flags;
    }
}
