package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Stand-in for the ads SDK's internal parcel helper, under the name the app's code uses: c writes a
 * parcelable after a presence flag, a reads one back (null when the flag is 0).
 */
public final class Z4_2 {
    private Z4_2() {
    }

    public static void c(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static Object a(Parcel parcel, Parcelable.Creator<?> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
