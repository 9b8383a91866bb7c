/*
 * Forwards MediaDescription URI access: a reads the media URI, and b sets one by delegating to
 * b_2.q.
 */
package android.support.v4.media;

import android.media.MediaDescription;
import android.net.Uri;

public abstract class c_2 {
    public static Uri a(MediaDescription mediaDescription) {
        return mediaDescription.getMediaUri();
    }

    public static void b(MediaDescription.Builder builder, Uri uri) {
        b_2.q(builder, uri);
    }
}
