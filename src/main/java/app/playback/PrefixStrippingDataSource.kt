/*
 * Wraps an upstream media DataSource and checks the leading bytes of HTTP or HTTPS requests that
 * start at position 0 and whose path ends in .php, using PlayerUtils.parsePngState. open() probes
 * the start of the stream. Bytes classified as plain are kept in prefixBuffer, and read() replays
 * them before falling through to upstream. A recognised stripped-PNG prefix is consumed and
 * subtracted from the reported length. prefixBuffer and readOffset are shared by open, read and
 * close, so open must run before read, and both open and close reset them.
 */
package app.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

class PrefixStrippingDataSource(
    private val upstream: DataSource,
    private val enabled: () -> Boolean
) : DataSource {

    private var prefixBuffer = ByteArray(0)
    private var readOffset = 0

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Reset before opening upstream so a reused instance never replays bytes left over from an
        // earlier spec.
        prefixBuffer = ByteArray(0)
        readOffset = 0
        val opened = upstream.open(dataSpec)
        // Every other request passes through untouched and reports upstream's own length.
        if (!enabled() || dataSpec.position != 0L || dataSpec.uri.scheme !in setOf("https", "http") ||
            dataSpec.uri.path?.endsWith(".php", ignoreCase = true) != true) {
            return opened
        }

        // Reads the start of the stream until the prefix can be classified; plain bytes are replayed from prefixBuffer.
        val capacity = 16 * 1024
        // The probe grows in steps: 8 bytes first, then whatever count parsePngState reports in
        // parsed.required, inside a 16 KiB buffer.
        val initialRequest = 8
        val probe = ByteArray(capacity)
        var used = 0
        var requested = initialRequest
        while (true) {
            if (used < requested) {
                // Asks only for the gap up to requested, so a short upstream read simply loops
                // again.
                val read = upstream.read(probe, used, requested - used)
                if (read == C.RESULT_END_OF_INPUT) {
                    // End of input after at least 8 bytes that do not classify as PLAIN means a
                    // wrapper was cut short. Fewer than 8 bytes, or plain bytes, are kept for
                    // replay as they are.
                    if (used >= 8 && PlayerUtils.parsePngState(used, probe).state != MediaPrefixType.PLAIN) {
                        throw IOException("Incomplete wrapped media prefix")
                    }
                    prefixBuffer = probe.copyOf(used)
                    return opened
                }
                // Without this check, a zero or negative count other than end of input would make
                // the loop spin forever.
                if (read <= 0) throw IOException("Wrapped media read made no progress")
                used += read
                continue
            }
            // Classification runs only once used has reached requested.
            val parsed = PlayerUtils.parsePngState(used, probe)
            when (parsed.state) {
                MediaPrefixType.PLAIN -> {
                    prefixBuffer = probe.copyOf(used)
                    return opened
                }
                MediaPrefixType.NEED_MORE -> {
                    requested = parsed.required
                }
                MediaPrefixType.COMPLETE -> {
                    // Example: upstream reports 10000 bytes and parsed.length is 120, so 9880 is
                    // returned. A reported length of 120 or less leaves no payload. An unset
                    // length stays unset. prefixBuffer stays empty, so read continues directly
                    // from upstream.
                    if (opened != C.LENGTH_UNSET.toLong() && opened <= parsed.length) {
                        throw IOException("Wrapped media payload is empty")
                    }
                    return if (opened == C.LENGTH_UNSET.toLong()) opened else opened - parsed.length
                }
                MediaPrefixType.INVALID -> throw IOException("Invalid wrapped media prefix")
            }
        }
    }

    override fun read(target: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        val available = prefixBuffer.size - readOffset
        // Once the replay buffer is drained, every read goes straight to upstream.
        if (available <= 0) return upstream.read(target, offset, readLength)
        val copied = minOf(available, readLength)
        prefixBuffer.copyInto(target, offset, readOffset, readOffset + copied)
        readOffset += copied
        return copied
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    /**
     * The finally clears the replay state even when upstream.close throws.
     */
    override fun close() {
        try {
            upstream.close()
        } finally {
            prefixBuffer = ByteArray(0)
            readOffset = 0
        }
    }
}
