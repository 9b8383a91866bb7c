package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Stand-in for the ads SDK's internal cache request, under the name the app's code uses: the url of
 * the entry asked for.
 */
public final class K5_2 implements Parcelable {
    public final String url;

    public K5_2(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Creator<K5_2> CREATOR = new Creator<K5_2>() {
        @Override
        public K5_2 createFromParcel(Parcel in) {
            return new K5_2(in.readString());
        }

        @Override
        public K5_2[] newArray(int size) {
            return new K5_2[size];
        }
    };
}
