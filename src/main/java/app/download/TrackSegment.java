/*
 * Immutable holder that ties a DownloadCandidate to a list of parts and a long named url.
 */
package app.download;

import java.util.ArrayList;

public final class TrackSegment {
    public final DownloadCandidate key;
    public final ArrayList parts;
    public final long url;

    public TrackSegment(DownloadCandidate downloadCandidate, ArrayList arrayList, long url) {
        this.key = downloadCandidate;
        this.parts = arrayList;
        this.url = url;
    }
}
