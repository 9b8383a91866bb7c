/*
 * Closeable handle whose close removes its CacheSpan from the DiskCacheWrapper's state map while
 * holding the wrapper's lock.
 */
package app.download;

import java.io.Closeable;
import java.util.LinkedHashMap;

public final class CacheSpanHandle implements Closeable {
    public final DiskCacheWrapper cache;
    public final CacheSpan span;

    public CacheSpanHandle(DiskCacheWrapper diskCacheWrapper, CacheSpan cacheSpan) {
        this.cache = diskCacheWrapper;
        this.span = cacheSpan;
    }

    @Override
    public final void close() {
        DiskCacheWrapper diskCacheWrapper = this.cache;
        CacheSpan cacheSpan = this.span;
        // A second close finds no entry and changes nothing.
        synchronized (diskCacheWrapper.lock) {
            ((LinkedHashMap) diskCacheWrapper.entries).remove(cacheSpan);
        }
    }
}
