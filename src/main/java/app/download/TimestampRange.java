/*
 * Checks a start/end/offset triple when it is built and throws IOException if the triple is out of
 * range.
 */
package app.download;

import java.io.IOException;

public final class TimestampRange {
    /**
     * This field is not set in the constructor, so it starts at 0.
     */
    public long cursor;
    public final long end;
    public final long offset;
    public final long start;

    public TimestampRange(long start, long end, long offset) throws IOException {
        this.start = start;
        this.end = end;
        this.offset = offset;
        // Range must be non-negative, at most 604800000000, and wide enough for the requested count.
        if (start < 0 || end < start || end > 604800000000L || 1 > offset || offset >= 20000001 || offset > 1 && (end - start) < offset - 1) {
            throw new IOException("download_gallery_timestamps_unsupported");
        }
    }
}
