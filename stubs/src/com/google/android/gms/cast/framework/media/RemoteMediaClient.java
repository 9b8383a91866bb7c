// Stand-in for Play services cast's RemoteMediaClient (no registry serves the cast SDK): the
// client of a cast session's media channel. The stand-in finds no device, so no session loads
// media and the client has none.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.Result;

public class RemoteMediaClient {
    /** The media loaded on the receiver: none, as no receiver is ever connected here. */
    public MediaInfo getMediaInfo() {
        return null;
    }

    /** The outcome of a request on the media channel. */
    public interface MediaChannelResult extends Result {
    }
}
