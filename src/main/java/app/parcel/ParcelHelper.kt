package app.parcel

import android.os.Parcel
import android.os.Parcelable

/** Reads values that Play services writes into parcels. */
object ParcelHelper {
    /** A parcelable written after a presence flag: null when the flag is 0. */
    fun <T> readParcelable(data: Parcel, creator: Parcelable.Creator<T>): T? =
        if (data.readInt() == 0) null else creator.createFromParcel(data)
}
