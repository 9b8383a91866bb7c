/*
 * Wraps a single int as a parcelable that writes itself in a field-tagged object layout through
 * GmsUtils.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import common.GmsUtils;

import safeparcel.ParcelableBase;

public final class IntParcel extends ParcelableBase {
    public static final Parcelable.Creator<IntParcel> CREATOR = new IntParcelCreator(1);
    public final int value;

    public IntParcel(int value) {
        this.value = value;
    }

    // Writes the value as field 2 of an object header.
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerStart = GmsUtils.beginObject(parcel, 20293);
        GmsUtils.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.value);
        // finishObject receives the position that beginObject returned, so the header is completed
        // only after the int has been written.
        GmsUtils.finishObject(parcel, headerStart);
    }
}
