/*
 * Extends the M0.k renderer factory so that its two renderer-building overrides add and reorder
 * renderers according to the constructor settings. a adds a renderer from the media3 FFmpeg
 * extension next to the ones the base adds. b places SoftwareVideoRenderer before or after the
 * base's additions. Codec selectors are wrapped in DecoderInfoFilter where a MIME type applies.
 */
package app.playback

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.Renderer
import java.util.ArrayList

@UnstableApi
internal class FfmpegRenderersFactory(
    context: Context,
    private val audioMimeType: String?,
    private val videoMimeType: String?,
    private val videoDecoderMode: String?,
    private val preferSoftwareAvc: Boolean,
) : M0.k(context) {

    override fun a(context: Context, mediaCodecSelector: V0.w_2, enableDecoderFallback: Boolean, audioSink: O0.S_2, eventHandler: Handler, eventListener: M0.B_2, out: ArrayList<Renderer>) {
        // The size before super.a marks where the base's additions begin, so inserting at this
        // index puts the extension renderer ahead of all of them but after anything already in
        // out.
        val renderersSize = out.size
        super.a(
            context,
            audioMimeType?.let { DecoderInfoFilter(mediaCodecSelector, it, 0) } ?: mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        val ffmpegRenderer = androidx.media3.decoder.ffmpeg.b_2(eventHandler, eventListener, audioSink)
        // Put the FFmpeg renderer ahead of the default audio renderers when it supports the format
        if (audioMimeType != null && FfmpegLibrary.d(audioMimeType)) {
            out.add(renderersSize, ffmpegRenderer)
        } else {
            out.add(ffmpegRenderer)
        }
    }

    override fun b(context: Context, mediaCodecSelector: V0.w_2, enableDecoderFallback: Boolean, eventHandler: Handler, eventListener: M0.B_2, out: ArrayList<Renderer>) {
        // Software-first ordering needs both preferSoftwareAvc and a videoMimeType of exactly
        // video/avc, but the selector below is filtered whenever preferSoftwareAvc is set,
        // whatever the MIME type.
        val preferSoftware = preferSoftwareAvc && videoMimeType == "video/avc"
        if (preferSoftware) {
            out.add(SoftwareVideoRenderer(eventHandler, eventListener))
        }
        super.b(context, if (preferSoftwareAvc) DecoderInfoFilter(mediaCodecSelector, videoMimeType, 1) else mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, out)
        // Otherwise a software renderer is appended as the last choice unless the mode is hw; for
        // example, preferSoftwareAvc false with mode null appends one, and mode hw adds none.
        if (!preferSoftware && videoDecoderMode != "hw") {
            out.add(SoftwareVideoRenderer(eventHandler, eventListener))
        }
    }
}
