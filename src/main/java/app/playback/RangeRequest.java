/*
 * One pending range read for Mp4DataSource. It prepares the HTTP call and wraps the fetch in a
 * FutureTask that the source submits to its executor, then awaitBytes hands the reader either the
 * bytes or an IOException.
 */
package app.playback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import ads.client.CardOwner;
import app.extractor.RuleParseException;
import app.net.call.Call;

public final class RangeRequest {
    public final Mp4DataSource owner;
    public final Call response;
    public final FutureTask task;

    public RangeRequest(Mp4DataSource mp4DataSource, long start, int length) throws RuleParseException {
        this.owner = mp4DataSource;
        // end is inclusive: start 1048576 with length 1048576 gives end 2097151.
        long end = (start + (long) length) - 1;
        CardOwner builder = mp4DataSource.request.build();
        builder.tag(RangeTag.class, null);
        builder.header("Range", "bytes=" + start + "-" + end);
        // If-Match ties the range to the ETag of the first response, and identity encoding keeps
        // the byte offsets in line with the resource.
        builder.header("If-Match", mp4DataSource.etag);
        builder.header("Accept-Encoding", "identity");
        this.response = mp4DataSource.call.newCall(builder.build());
        // The task is only built here; running it is up to the caller.
        this.task = new FutureTask<byte[]>(new RangeFetchCallable(this, length, start, end));
    }

    public final byte[] awaitBytes() throws IOException {
        try {
            try {
                // get blocks until the fetch finishes, is cancelled or fails.
                return (byte[]) this.task.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the InterruptedIOException is thrown, so
                // callers can still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("MP4 read interrupted");
            } catch (CancellationException e2) {
                throw new InterruptedIOException("MP4 read cancelled");
            } catch (ExecutionException e3) {
                Throwable cause = e3.getCause();
                // An IOException from the fetch passes through unchanged, and any other cause is
                // wrapped.
                if (cause instanceof IOException) {
                    throw ((IOException) cause);
                }
                throw new IOException("MP4 read failed", cause);
            }
        } finally {
            Mp4DataSource mp4DataSource = this.owner;
            // Whatever the outcome, the request leaves inFlight under the same lock that
            // fillBuffer and close use.
            synchronized (mp4DataSource.inFlight) {
                mp4DataSource.inFlight.remove(this);
            }
        }
    }
}
