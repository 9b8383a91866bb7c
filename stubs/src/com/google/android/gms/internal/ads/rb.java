package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

/*
 * Stand-in for the ads SDK's internal error reporter, under the name the app's code uses: an
 * error caught in a load is logged under its label instead of being thrown.
 */
public final class rb {
    private static rb instance;

    private rb() {
    }

    public static synchronized rb a(Context context) {
        if (instance == null) instance = new rb();
        return instance;
    }

    public void c(String label, Throwable error) {
        Log.w("Ads", label, error);
    }
}
