package app.cache

import java.io.Closeable

/** A channel to the cache service that must be released once a fetch is over. */
class CacheChannel(private val connection: Closeable?) {
    @Volatile
    private var released = false

    fun release() {
        if (released) return
        released = true
        connection?.close()
    }

    companion object {
        /** Releases the channel, if there is one. */
        @JvmStatic
        fun release(channel: CacheChannel?) {
            channel?.release()
        }
    }
}
