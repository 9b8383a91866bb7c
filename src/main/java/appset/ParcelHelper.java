/*
 * Writes parcelables into a request parcel the way the service reads them: a presence flag (1)
 * followed by the value, or 0 for null.
 */
package appset;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelHelper {
    /** The presence flag written before a non-null value. */
    public static final int sentinel = 1;

    private ParcelHelper() {
    }

    public static void writeParcelable(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(sentinel);
            value.writeToParcel(data, 0);
        }
    }
}
