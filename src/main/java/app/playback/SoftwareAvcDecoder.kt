/*
 * Decodes AVC data through AvcSoftwareNative behind the L0.c_2 interface, using one reusable input
 * buffer and a FIFO of output buffers. f hands out the input buffer, d consumes it and queues zero
 * or more frames, and e returns those frames in order; f refuses new input until d has run for the
 * previous buffer. The native context is created in the constructor, rebuilt by flush and freed by
 * b. Each native decode returns a LongArray read as width, height, timestamp and status. Each
 * output buffer is built with a callback that appends it to freeBuffers, and new frames take from
 * there first.
 */
package app.playback

import android.os.SystemClock
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.c_2
import app.auth.error.RetryCounter
import app.diagnostics.SwitchTask
import com.garvenix.orgs.ui.player.AvcSoftwareNative
import java.nio.ByteBuffer
import java.util.ArrayDeque

@UnstableApi
internal class SoftwareAvcDecoder(private val format: E0.v_2, private val idSupplier: SwitchTask) : L0.c_2 {

    /**
     * Zero means there is no native context, and every path that destroys the context resets this
     * to 0.
     */
    private var nativeContext: Long = 0L
    private var released = false
    /**
     * True from the moment f hands out inputBuffer until d consumes it.
     */
    private var inputPending = false
    /**
     * Counts frames skipped since the last queued output; the count is copied into that output's K
     * and then reset.
     */
    private var droppedFrames = 0
    private val outputQueue = ArrayDeque<L0.i_2>()
    private val freeBuffers = ArrayDeque<L0.i_2>()
    private val inputBuffer = BoundedByteBuffer(2, 0)
    /**
     * Long.MIN_VALUE means no frame is dropped until c sets a start time; flush does not reset it.
     */
    private var startTimeUs = Long.MIN_VALUE
    private val retryTracker = RetryCounter()

    init {
        configure()
    }

    override fun b() {
        // Repeated calls do nothing, so the native context is destroyed only once.
        if (this.released) {
            return
        }
        this.released = true
        this.outputQueue.clear()
        this.freeBuffers.clear()
        AvcSoftwareNative.destroy(this.nativeContext)
        this.nativeContext = 0L
    }

    override fun c(time: Long) {
        this.startTimeUs = time
    }

    override fun d(buffer: Any?) {
        val value = buffer as L0.f_2
        // Throws IllegalStateException unless this is the buffer f returned, it is still
        // outstanding, and the decoder is not released.
        check(value === this.inputBuffer && this.inputPending && !this.released)
        this.inputPending = false
        if (value.c(4)) {
            // End of stream: drain the remaining frames, bounded to avoid spinning forever
            for (iteration in 0..31) {
                // Each pass asks the native side for one frame without input; a width of 0 with
                // status 0 or 1 means nothing is left.
                val result = AvcSoftwareNative.decode(this.nativeContext, null, 0, 0L, true) ?: throw c_2("Software decoder drain failed", 0)
                val status = result[3].toInt()
                // A status with any bit at 128 or above, including a negative one, fails at once,
                // as does an empty result whose status is neither 0 nor 1.
                if ((status and -128) != 0 || (result[0].let { it == 0L && status != 0 && status != 1 })) {
                    throw c_2("Software decoder drain failed status=${result[3]}")
                }
                if (result[0] == 0L) {
                    // The last buffer carries flag 4, the value tested on the input, together with
                    // the count of frames dropped during the drain.
                    val flushBuffer = freeBuffers.pollFirst() ?: L0.i_2 { outputBuffer -> freeBuffers.addLast(outputBuffer) }
                    flushBuffer.o()
                    flushBuffer.a(4)
                    flushBuffer.K = droppedFrames
                    droppedFrames = 0
                    outputQueue.addLast(flushBuffer)
                    return
                }
                decodeFrame(result)
            }
            // Reached only when all 32 passes produced a frame.
            throw c_2("Software decoder drain exceeded bound", 0)
        }
        if (value.c(1073741824)) {
            // Input marked with flag 1073741824 is rejected before any native call.
            throw c_2("Encrypted input not supported by software decoder", 0)
        }
        val inputData = value.L ?: throw IllegalArgumentException("Required value was null.")
        val result = AvcSoftwareNative.decode(this.nativeContext, inputData, inputData.remaining(), value.N, false) ?: throw c_2("Software bitstream decoding failed", 0)
        val status = result[3].toInt()
        val hasOutput = result[0] != 0L
        val now = SystemClock.elapsedRealtime()
        val result2 = this.retryTracker
        // Recoverable statuses are tolerated for up to 120 attempts within 5 seconds
        @Suppress("MAGIC_NUMBER")
        val decision = if ((status and -128) != 0) {
            // Such statuses fail without counting against the retry window.
            DecodeResult.FAIL
        } else if (hasOutput && (status and 126) == 0) {
            result2.firstAttemptAt = null
            result2.attempts = 0
            DecodeResult.OUTPUT
        } else {
            val retryStart = result2.firstAttemptAt as Long?
            val start = retryStart ?: now.also { result2.firstAttemptAt = it }
            result2.attempts++
            if (result2.attempts <= 120 && now - start < 5000L) {
                if (hasOutput) DecodeResult.OUTPUT else DecodeResult.WAIT
            } else {
                DecodeResult.FAIL
            }
        }
        when (decision) {
            DecodeResult.OUTPUT -> decodeFrame(result)
            // WAIT queues nothing, so this input yields no output.
            DecodeResult.WAIT -> Unit
            DecodeResult.FAIL -> throw c_2("Software decoding recovery failed status=${result[3]}")
        }
    }

    override fun e(): L0.i_2? {
        return this.outputQueue.pollFirst()
    }

    override fun f(): L0.f_2? {
        // No new input is accepted while 8 or more frames wait, so e must drain outputQueue before
        // feeding resumes.
        if (this.released || this.inputPending || this.outputQueue.size >= 8) {
            return null
        }
        this.inputBuffer.o()
        this.inputPending = true
        return this.inputBuffer
    }

    override fun flush() {
        while (this.outputQueue.isNotEmpty()) {
            // Queued outputs get p() and are never handed out.
            this.outputQueue.removeFirst().p()
        }
        this.inputPending = false
        this.droppedFrames = 0
        this.retryTracker.firstAttemptAt = null
        this.retryTracker.attempts = 0
        // Recreating the context discards native decoder state, and configure then feeds format.p
        // again.
        AvcSoftwareNative.destroy(this.nativeContext)
        this.nativeContext = 0L
        configure()
    }

    @Suppress("MAGIC_NUMBER")
    private fun configure() {
        this.nativeContext = AvcSoftwareNative.create()
        // A zero handle from create counts as failure.
        if (this.nativeContext == 0L) {
            throw c_2("Software decoder initialization failed", 0)
        }
        try {
            for (config in this.format.p) {
                val configBytes = config as ByteArray
                // Each configuration blob must be 1 to 1048576 bytes long.
                if (configBytes.isEmpty() || configBytes.size > 0x100000) {
                    throw c_2("Oversized decoder configuration", 0)
                }
                // The bytes are copied into a direct buffer of exactly their size and flipped, so
                // remaining() equals the blob length.
                val buffer = ByteBuffer.allocateDirect(configBytes.size).put(configBytes)
                buffer.flip()
                val result = AvcSoftwareNative.decode(this.nativeContext, buffer, buffer.remaining(), 0L, false) ?: throw c_2("Invalid software decoder configuration", 0)
                val status = result[3].toInt()
                // Configuration calls accept only status 0 or 1, and any frame they produce is not
                // queued.
                if (status != 0 && status != 1) {
                    throw c_2("Invalid software decoder configuration status=${result[3]}")
                }
            }
        } catch (error: Throwable) {
            // Any failure frees the context so it is not left allocated; OutOfMemoryError is
            // rethrown as a c_2, and other errors keep their type.
            AvcSoftwareNative.destroy(this.nativeContext)
            this.nativeContext = 0L
            if (error is OutOfMemoryError) {
                throw c_2("Software decoder allocation unavailable", 0)
            }
            throw error
        }
    }

    @Suppress("MAGIC_NUMBER")
    private fun decodeFrame(result: LongArray) {
        if (result[0] == 0L) {
            return
        }
        // Frames before the start position are skipped and counted
        if (result[2] < this.startTimeUs) {
            this.droppedFrames++
            return
        }
        // Reuses a free buffer when one exists, otherwise makes one whose callback puts it into
        // freeBuffers.
        val buffer = this.freeBuffers.pollFirst() ?: L0.i_2 { outputBuffer -> freeBuffers.addLast(outputBuffer) }
        buffer.o()
        buffer.J = result[2]
        buffer.M = this.idSupplier.invoke().toInt()
        val width = result[0].toInt()
        val height = result[1].toInt()
        // Chroma width rounds up, so width 1279 gives 640 and 1280 also gives 640.
        val chromaWidth = (width + 1) / 2
        try {
            // If q rejects the geometry or the native copy returns false, the buffer gets p() and
            // decoding fails; OutOfMemoryError takes the same path with its own message.
            if (!buffer.q(width, height, width, chromaWidth) || !AvcSoftwareNative.copy(this.nativeContext, buffer.N ?: throw IllegalArgumentException("Required value was null."))) {
                buffer.p()
                throw c_2("Invalid software frame geometry", 0)
            }
        } catch (error: OutOfMemoryError) {
            buffer.p()
            throw c_2("Software frame allocation unavailable", 0)
        }
        buffer.K = this.droppedFrames
        this.droppedFrames = 0
        this.outputQueue.addLast(buffer)
    }
}
