/*
 * Video renderer for H.264 that decodes in software through SoftwareAvcDecoder, for devices whose
 * hardware decoders fail on a stream. FfmpegRenderersFactory puts it before or after the platform
 * renderers. It handles video/avc only, and only where the native decoder library is present.
 * Frames go out as YUV buffers; the decoder stamps each buffer with this renderer's state, which
 * SwitchTask code 19 reads.
 */
package app.playback

import android.os.Handler
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.Decoder
import androidx.media3.decoder.DecoderException
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.VideoDecoderOutputBuffer
import androidx.media3.decoder.ffmpeg.FfmpegDecoderException
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.video.DecoderVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.diagnostics.SwitchTask
import com.garvenix.orgs.ui.player.AvcSoftwareNative

@UnstableApi
class SoftwareVideoRenderer(eventHandler: Handler?, eventListener: VideoRendererEventListener?) :
    DecoderVideoRenderer(ALLOWED_JOINING_TIME_MS, eventHandler, eventListener, MAX_DROPPED_FRAMES_TO_NOTIFY) {

    override fun getName(): String = "SoftwareVideoRenderer"

    override fun supportsFormat(format: Format): Int {
        if (format.sampleMimeType != MimeTypes.VIDEO_H264 || !AvcSoftwareNative.isAvailable) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)
        }
        return RendererCapabilities.create(
            C.FORMAT_HANDLED,
            RendererCapabilities.ADAPTIVE_SEAMLESS,
            RendererCapabilities.TUNNELING_NOT_SUPPORTED,
        )
    }

    override fun createDecoder(format: Format, cryptoConfig: CryptoConfig?): Decoder<DecoderInputBuffer, out VideoDecoderOutputBuffer, out DecoderException> =
        SoftwareAvcDecoder(format, SwitchTask(19, this))

    /** The decoder writes YUV planes only; it cannot draw into a surface itself. */
    override fun renderOutputBufferToSurface(outputBuffer: VideoDecoderOutputBuffer, surface: Surface) {
        throw FfmpegDecoderException("Software AVC frames render as YUV only")
    }

    /** The decoder reads the mode from this renderer when it fills each buffer. */
    override fun setDecoderOutputMode(outputMode: Int) {
    }

    private companion object {
        const val ALLOWED_JOINING_TIME_MS = 5000L
        const val MAX_DROPPED_FRAMES_TO_NOTIFY = 50
    }
}
