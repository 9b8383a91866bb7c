/*
 * Checks a start/end/count triple when it is built and throws IOException if the triple is out of
 * range.
 */
package app.download;

import java.io.IOException;

public final class TimestampRange {
    /**
     * The number of timestamps handed out so far; not set in the constructor, so it starts at 0.
     */
    public long offset;
    public final long end;
    public final long count;
    public final long start;

    public TimestampRange(long start, long end, long count) throws IOException {
        this.start = start;
        this.end = end;
        this.count = count;
        // Range must be non-negative, at most 604800000000, and wide enough for the requested count.
        if (start < 0 || end < start || end > 604800000000L || 1 > count || count >= 20000001 || count > 1 && (end - start) < count - 1) {
            throw new IOException("download_gallery_timestamps_unsupported");
        }
    }
}
