/*
 * Reads requests in the order they were created from the pending queue, so bytes come out in file
 * order whichever fetch finishes first. pending, inFlight and the closed transition are guarded by
 * the inFlight lock. buffer, bufferPos, prefixBytes and started are not locked, so read must not
 * run on two threads at once. The shared pool of six threads lets several chunks load while
 * earlier ones are consumed.
 */
package app.playback;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.download.DownloadThreadFactory;
import app.net.request.CallFactory;
import app.net.request.HttpRequest;
import okhttp3.ResponseBody;
import okio.Buffer;
import com.garvenix.orgs.data.model.Source;
import okio.Timeout;

// Serves the first MiB from the initial response, then reads the rest as parallel 1 MiB range requests.
public final class Mp4DataSource implements Source {
    /**
     * These match the start offset in a Range request value, and the start, end and total size in
     * a Content-Range value.
     */
    public static final Pattern rangeStartPattern = Pattern.compile("bytes=(\\d+)-");
    public static final Pattern contentRangePattern = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    /**
     * Six worker threads are shared by every instance; with core timeout on, idle workers exit
     * after 20 seconds.
     */
    public static final ThreadPoolExecutor fetchExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(6, new DownloadThreadFactory(5));
    public final CallFactory call;
    public final HttpRequest request;
    public final ResponseBody response;
    public final String etag;
    public final long length;
    /**
     * Bytes still to be served from the initial response; when this reaches 0 that response is
     * closed.
     */
    public long prefixBytes = 1048576;
    public long nextStart;
    public boolean started;
    public byte[] buffer;
    public int bufferPos;
    /**
     * pending holds queued requests in file order until read takes them. inFlight holds every
     * request not yet awaited, so close can cancel it.
     */
    public final ArrayDeque pending = new ArrayDeque();
    public final HashSet inFlight = new HashSet();
    /**
     * volatile so read can check it outside the lock; it is only set to true inside the lock.
     */
    public volatile boolean closed;

    static {
        fetchExecutor.setKeepAliveTime(20, TimeUnit.SECONDS);
        fetchExecutor.allowCoreThreadTimeOut(true);
    }

    public Mp4DataSource(CallFactory client, HttpRequest req, ResponseBody resp, String etag, long start, long total) {
        this.call = client;
        this.request = req;
        this.response = resp;
        this.etag = etag;
        // The prefix covers start to start + 1048576, so range requests begin right after it.
        this.nextStart = (start + 1048576);
        this.length = total;
    }

    /**
     * Tops pending up to ahead queued requests, never past length. Example: length 5000000,
     * nextStart 1048576 and ahead 5 queue chunks of 1048576, 1048576, 1048576 and 805696 bytes,
     * then stop because nextStart equals length.
     */
    public final void fillBuffer(int ahead) throws IOException {
        HashSet<RangeRequest> hashSet = this.inFlight;
        synchronized (hashSet) {
            if (this.closed) {
                throw new IOException("MP4 stream closed");
            }
            while (this.pending.size() < ahead && this.nextStart < this.length) {
                int chunk = (int) Math.min(1048576, this.length - this.nextStart);
                RangeRequest req = new RangeRequest(this, this.nextStart, chunk);
                this.nextStart += chunk;
                // Each request joins inFlight before it is submitted, so close can cancel it even
                // if it has not started.
                this.inFlight.add(req);
                this.pending.addLast(req);
                fetchExecutor.execute(req.task);
            }
        }
    }

    @Override
    public final Timeout timeout() {
        // The timeout is always taken from the initial response's source.
        return this.response.source().timeout();
    }

    @Override
    public final void close() {
        HashSet<RangeRequest> pending;
        HashSet<RangeRequest> hashSet = this.inFlight;
        synchronized (hashSet) {
            // A second close returns at once, so cancelling and closing the response happen only
            // once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            // The set is copied and cleared inside the lock and the cancels run outside it, so an
            // awaitBytes finishing on another thread can still take the lock to remove itself.
            pending = new HashSet<>(this.inFlight);
            this.inFlight.clear();
            this.pending.clear();
        }

        for (RangeRequest rangeRequest : pending) {
            // Cancelling the HTTP call stops a fetch that is running; cancelling the task with
            // interrupt and removing it from the pool drops one that has not started.
            rangeRequest.response.cancel();
            rangeRequest.task.cancel(true);
            fetchExecutor.remove(rangeRequest.task);
        }

        this.response.close();
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            if (byteCount < 0L) {
                throw new IllegalArgumentException("Negative byte count");
            } else if (this.closed) {
                throw new IOException("MP4 stream closed");
            } else if (byteCount == 0L) {
                return 0L;
            } else {
                long bytes;
                try {
                    if (!this.started) {
                        // The first read starts up to five range fetches before any prefix bytes
                        // are served, so they load while the prefix is read.
                        this.fillBuffer(5);
                        this.started = true;
                    }

                    if (this.prefixBytes > 0L) {
                        // No more than prefixBytes are requested, so this never reads past the 1
                        // MiB the initial response covers.
                        bytes = this.response.source().read(sink, Math.min(byteCount, prefixBytes));
                        if (bytes < 0L) {
                            throw new EOFException("Truncated MP4 prefix");
                        }

                        this.prefixBytes -= bytes;
                        // Once the prefix is done, the first response is released and the queue is
                        // topped up to six.
                        if (this.prefixBytes == 0L) {
                            this.response.close();
                            this.fillBuffer(6);
                        }
                        return bytes;
                    }

                    RangeRequest request;
                    // A new chunk is taken only when no buffer is held or the current one has been
                    // fully served.
                    if (this.buffer == null || this.bufferPos == this.buffer.length) {
                        this.buffer = null;
                        HashSet<RangeRequest> hashSet = this.inFlight;
                        synchronized (hashSet) {
                            if (this.closed) {
                                throw new IOException("MP4 stream closed");
                            }

                            // Polling under the lock keeps close from clearing the queue between
                            // the closed check and the poll.
                            request = (RangeRequest) this.pending.pollFirst();
                        }

                        if (request == null) {
                            // An empty queue after the prefix means every range up to length has
                            // been taken, which is the end of the stream.
                            return -1L;
                        }

                        this.buffer = request.awaitBytes();
                        this.bufferPos = 0;
                        // Each consumed chunk frees a slot, so the queue is refilled to six to
                        // keep fetching ahead.
                        this.fillBuffer(6);
                    }

                    // Serves at most the rest of the current chunk: a read asking for 8192 bytes
                    // with 100 left returns 100.
                    int n = (int) Math.min(byteCount, (long) (this.buffer.length - this.bufferPos));
                    sink.write(this.buffer, this.bufferPos, n);
                    this.bufferPos += n;
                    return n;
                } catch (IOException e) {
                    // Any I/O failure closes the whole source, cancelling outstanding fetches,
                    // before the error propagates.
                    this.close();
                    throw e;
                }
            }
        } catch (Throwable e) {
            // rethrow passes the original exception through unchanged, checked or not, because
            // read declares no IOException.
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
