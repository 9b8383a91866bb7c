/*
 * Immutable holder that ties a DownloadCandidate to a list of parts and a long named url.
 */
package app.download;

import java.util.List;

public final class TrackSegment {
    public final DownloadCandidate key;
    public final List<DownloadCandidate> parts;
    public final long url;

    public TrackSegment(DownloadCandidate downloadCandidate, List<DownloadCandidate> arrayList, long url) {
        this.key = downloadCandidate;
        this.parts = arrayList;
        this.url = url;
    }
}
