/*
 * Extends the DefaultRenderersFactory so that its two renderer-building overrides add and reorder
 * renderers according to the constructor settings. buildAudioRenderers adds a renderer from the media3 FFmpeg
 * extension next to the ones the base adds. buildVideoRenderers places SoftwareVideoRenderer before or after the
 * base's additions. Codec selectors are wrapped in DecoderInfoFilter where a MIME type applies.
 */
package app.playback

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.util.ArrayList

@UnstableApi
internal class FfmpegRenderersFactory(
    context: Context,
    private val audioMimeType: String?,
    private val videoMimeType: String?,
    private val videoDecoderMode: String?,
    private val preferSoftwareAvc: Boolean,
) : DefaultRenderersFactory(context) {

    override fun buildAudioRenderers(context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean, audioSink: AudioSink, eventHandler: Handler, eventListener: AudioRendererEventListener, out: ArrayList<Renderer>) {
        // The size before super.buildAudioRenderers marks where the base's additions begin, so inserting at this
        // index puts the extension renderer ahead of all of them but after anything already in
        // out.
        val renderersSize = out.size
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            audioMimeType?.let { DecoderInfoFilter(mediaCodecSelector, it, 0) } ?: mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        val ffmpegRenderer = FfmpegAudioRenderer(eventHandler, eventListener, audioSink)
        // Put the FFmpeg renderer ahead of the default audio renderers when it supports the format
        if (audioMimeType != null && FfmpegLibrary.supportsFormat(audioMimeType)) {
            out.add(renderersSize, ffmpegRenderer)
        } else {
            out.add(ffmpegRenderer)
        }
    }

    override fun buildVideoRenderers(context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean, eventHandler: Handler, eventListener: VideoRendererEventListener, allowedVideoJoiningTimeMs: Long, out: ArrayList<Renderer>) {
        // Software-first ordering needs both preferSoftwareAvc and a videoMimeType of exactly
        // video/avc, but the selector below is filtered whenever preferSoftwareAvc is set,
        // whatever the MIME type.
        val preferSoftware = preferSoftwareAvc && videoMimeType == "video/avc"
        if (preferSoftware) {
            out.add(SoftwareVideoRenderer(eventHandler, eventListener))
        }
        super.buildVideoRenderers(context, extensionRendererMode, if (preferSoftwareAvc) DecoderInfoFilter(mediaCodecSelector, videoMimeType, 1) else mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
        // Otherwise a software renderer is appended as the last choice unless the mode is hw; for
        // example, preferSoftwareAvc false with mode null appends one, and mode hw adds none.
        if (!preferSoftware && videoDecoderMode != "hw") {
            out.add(SoftwareVideoRenderer(eventHandler, eventListener))
        }
    }
}
