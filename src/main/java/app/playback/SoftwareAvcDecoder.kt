/*
 * Decodes AVC data through AvcSoftwareNative behind Media3's Decoder interface, using one reusable
 * input buffer and a FIFO of output buffers. dequeueInputBuffer hands out the input buffer,
 * queueInputBuffer consumes it and queues zero or more frames, and dequeueOutputBuffer returns
 * those frames in order; no new input is handed out until the previous buffer was queued. The
 * native context is created in the constructor, rebuilt by flush and freed by release. Each native decode returns a LongArray read as width, height, timestamp and status. Each
 * output buffer is built with a callback that appends it to freeBuffers, and new frames take from
 * there first.
 */
package app.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.Decoder
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.VideoDecoderOutputBuffer
import androidx.media3.decoder.ffmpeg.FfmpegDecoderException
import app.auth.error.RetryCounter
import app.diagnostics.SwitchTask
import com.garvenix.orgs.ui.player.AvcSoftwareNative
import java.nio.ByteBuffer
import java.util.ArrayDeque

@UnstableApi
internal class SoftwareAvcDecoder(private val format: Format, private val idSupplier: SwitchTask) : Decoder<DecoderInputBuffer, VideoDecoderOutputBuffer, FfmpegDecoderException> {

    /**
     * Zero means there is no native context, and every path that destroys the context resets this
     * to 0.
     */
    private var nativeContext: Long = 0L
    private var released = false
    /**
     * True from the moment dequeueInputBuffer hands out inputBuffer until queueInputBuffer consumes it.
     */
    private var inputPending = false
    /**
     * Counts frames skipped since the last queued output; the count is copied into that output's skippedOutputBufferCount
     * and then reset.
     */
    private var droppedFrames = 0
    private val outputQueue = ArrayDeque<VideoDecoderOutputBuffer>()
    private val freeBuffers = ArrayDeque<VideoDecoderOutputBuffer>()
    private val inputBuffer = BoundedByteBuffer(2, 0)
    /**
     * Long.MIN_VALUE means no frame is dropped until setOutputStartTimeUs sets a start time; flush does not reset it.
     */
    private var startTimeUs = Long.MIN_VALUE
    private val retryTracker = RetryCounter()

    init {
        configure()
    }

    override fun getName(): String = "SoftwareAvcDecoder"

    override fun release() {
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

    override fun setOutputStartTimeUs(time: Long) {
        this.startTimeUs = time
    }

    override fun queueInputBuffer(buffer: DecoderInputBuffer) {
        val value = buffer
        // Throws IllegalStateException unless this is the buffer f returned, it is still
        // outstanding, and the decoder is not released.
        check(value === this.inputBuffer && this.inputPending && !this.released)
        this.inputPending = false
        if (value.isEndOfStream) {
            // End of stream: drain the remaining frames, bounded to avoid spinning forever
            for (iteration in 0..31) {
                // Each pass asks the native side for one frame without input; a width of 0 with
                // status 0 or 1 means nothing is left.
                val result = AvcSoftwareNative.decode(this.nativeContext, null, 0, 0L, true) ?: throw FfmpegDecoderException("Software decoder drain failed")
                val status = result[3].toInt()
                // A status with any bit at 128 or above, including a negative one, fails at once,
                // as does an empty result whose status is neither 0 nor 1.
                if ((status and -128) != 0 || (result[0].let { it == 0L && status != 0 && status != 1 })) {
                    throw FfmpegDecoderException("Software decoder drain failed status=${result[3]}")
                }
                if (result[0] == 0L) {
                    // The last buffer carries flag 4, the value tested on the input, together with
                    // the count of frames dropped during the drain.
                    val flushBuffer = freeBuffers.pollFirst() ?: VideoDecoderOutputBuffer { outputBuffer -> freeBuffers.addLast(outputBuffer) }
                    flushBuffer.clear()
                    flushBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM)
                    flushBuffer.skippedOutputBufferCount = droppedFrames
                    droppedFrames = 0
                    outputQueue.addLast(flushBuffer)
                    return
                }
                decodeFrame(result)
            }
            // Reached only when all 32 passes produced a frame.
            throw FfmpegDecoderException("Software decoder drain exceeded bound")
        }
        if (value.isEncrypted) {
            // Input marked with flag 1073741824 is rejected before any native call.
            throw FfmpegDecoderException("Encrypted input not supported by software decoder")
        }
        val inputData = value.data ?: throw IllegalArgumentException("Required value was null.")
        val result = AvcSoftwareNative.decode(this.nativeContext, inputData, inputData.remaining(), value.timeUs, false) ?: throw FfmpegDecoderException("Software bitstream decoding failed")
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
            DecodeResult.FAIL -> throw FfmpegDecoderException("Software decoding recovery failed status=${result[3]}")
        }
    }

    override fun dequeueOutputBuffer(): VideoDecoderOutputBuffer? {
        return this.outputQueue.pollFirst()
    }

    override fun dequeueInputBuffer(): DecoderInputBuffer? {
        // No new input is accepted while 8 or more frames wait, so dequeueOutputBuffer must drain outputQueue before
        // feeding resumes.
        if (this.released || this.inputPending || this.outputQueue.size >= 8) {
            return null
        }
        this.inputBuffer.clear()
        this.inputPending = true
        return this.inputBuffer
    }

    override fun flush() {
        while (this.outputQueue.isNotEmpty()) {
            // Queued outputs are released and are never handed out.
            this.outputQueue.removeFirst().release()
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
            throw FfmpegDecoderException("Software decoder initialization failed")
        }
        try {
            for (config in this.format.initializationData) {
                val configBytes = config as ByteArray
                // Each configuration blob must be 1 to 1048576 bytes long.
                if (configBytes.isEmpty() || configBytes.size > 0x100000) {
                    throw FfmpegDecoderException("Oversized decoder configuration")
                }
                // The bytes are copied into a direct buffer of exactly their size and flipped, so
                // remaining() equals the blob length.
                val buffer = ByteBuffer.allocateDirect(configBytes.size).put(configBytes)
                buffer.flip()
                val result = AvcSoftwareNative.decode(this.nativeContext, buffer, buffer.remaining(), 0L, false) ?: throw FfmpegDecoderException("Invalid software decoder configuration")
                val status = result[3].toInt()
                // Configuration calls accept only status 0 or 1, and any frame they produce is not
                // queued.
                if (status != 0 && status != 1) {
                    throw FfmpegDecoderException("Invalid software decoder configuration status=${result[3]}")
                }
            }
        } catch (error: Throwable) {
            // Any failure frees the context so it is not left allocated; OutOfMemoryError is
            // rethrown as a FfmpegDecoderException, and other errors keep their type.
            AvcSoftwareNative.destroy(this.nativeContext)
            this.nativeContext = 0L
            if (error is OutOfMemoryError) {
                throw FfmpegDecoderException("Software decoder allocation unavailable")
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
        val buffer = this.freeBuffers.pollFirst() ?: VideoDecoderOutputBuffer { outputBuffer -> freeBuffers.addLast(outputBuffer) }
        buffer.clear()
        buffer.timeUs = result[2]
        buffer.mode = this.idSupplier.invoke() as Int

        val width = result[0].toInt()
        val height = result[1].toInt()
        // Chroma width rounds up, so width 1279 gives 640 and 1280 also gives 640.
        val chromaWidth = (width + 1) / 2
        try {
            // If initForYuvFrame rejects the geometry or the native copy returns false, the buffer is released and
            // decoding fails; OutOfMemoryError takes the same path with its own message.
            if (!buffer.initForYuvFrame(width, height, width, chromaWidth, C.COLOR_SPACE_BT709) || !AvcSoftwareNative.copy(this.nativeContext, buffer.data ?: throw IllegalArgumentException("Required value was null."))) {
                buffer.release()
                throw FfmpegDecoderException("Invalid software frame geometry")
            }
        } catch (error: OutOfMemoryError) {
            buffer.release()
            throw FfmpegDecoderException("Software frame allocation unavailable")
        }
        buffer.skippedOutputBufferCount = this.droppedFrames
        this.droppedFrames = 0
        this.outputQueue.addLast(buffer)
    }
}
