package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/*
 * Stand-in for the measurement SDK's result callback of its wrapper API, under the name the app's
 * code uses: the service answers a call by handing it a Bundle.
 */
public interface L_2 {
    void onResult(Bundle result);
}
