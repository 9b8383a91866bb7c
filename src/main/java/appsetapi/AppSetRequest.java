/*
 * What the app sends the app set ID service: the client library's version and the calling
 * package.
 */
package appsetapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable request that writes its two strings in a fixed order, with CREATOR reading them back
 * the same way; ParcelHelper.writeParcelable puts the presence flag 1 before this data.
 */
public final class AppSetRequest implements Parcelable {
    public final String version;
    public final String packageName;

    public AppSetRequest(String version, String packageName) {
        this.version = version;
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The service reads version first, so swapping these writes would swap the fields.
        dest.writeString(version);
        dest.writeString(packageName);
    }

    public static final Creator<AppSetRequest> CREATOR = new Creator<AppSetRequest>() {
        @Override
        public AppSetRequest createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString becomes version.
            return new AppSetRequest(in.readString(), in.readString());
        }

        @Override
        public AppSetRequest[] newArray(int size) {
            return new AppSetRequest[size];
        }
    };
}
