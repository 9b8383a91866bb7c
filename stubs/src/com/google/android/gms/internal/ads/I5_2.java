package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import java.io.InputStream;

/*
 * Stand-in for the ads SDK's internal cache response, under the name the app's code uses: the
 * entry's contents as a file descriptor (n: whether there are any, l: a stream over them) and its
 * metadata: m whether it was a cache hit, p its length, k whether it was downloaded in the
 * background, o when it was stored.
 */
public final class I5_2 implements Parcelable {
    private ParcelFileDescriptor contents;
    private final boolean hit;
    private final long length;
    private final boolean background;
    private final long storedAt;

    public I5_2(ParcelFileDescriptor contents, boolean hit, long length, boolean background, long storedAt) {
        this.contents = contents;
        this.hit = hit;
        this.length = length;
        this.background = background;
        this.storedAt = storedAt;
    }

    public synchronized boolean n() {
        return contents != null;
    }

    /** A stream over the contents; the response gives up the descriptor to it. */
    public synchronized InputStream l() {
        if (contents == null) return null;
        InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(contents);
        contents = null;
        return stream;
    }

    public boolean m() {
        return hit;
    }

    public long p() {
        return length;
    }

    public boolean k() {
        return background;
    }

    public long o() {
        return storedAt;
    }

    @Override
    public int describeContents() {
        return Parcelable.CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contents == null ? 0 : 1);
        if (contents != null) contents.writeToParcel(dest, flags);
        dest.writeInt(hit ? 1 : 0);
        dest.writeLong(length);
        dest.writeInt(background ? 1 : 0);
        dest.writeLong(storedAt);
    }

    public static final Creator<I5_2> CREATOR = new Creator<I5_2>() {
        @Override
        public I5_2 createFromParcel(Parcel in) {
            ParcelFileDescriptor fd = in.readInt() == 0 ? null : ParcelFileDescriptor.CREATOR.createFromParcel(in);
            return new I5_2(fd, in.readInt() != 0, in.readLong(), in.readInt() != 0, in.readLong());
        }

        @Override
        public I5_2[] newArray(int size) {
            return new I5_2[size];
        }
    };
}
