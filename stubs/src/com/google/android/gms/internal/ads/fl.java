package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdLoadCallback;

/*
 * Stand-in for the ads SDK's internal app-open load callback, under the name the app's code uses.
 */
public abstract class fl extends AdLoadCallback<Object> {
}
