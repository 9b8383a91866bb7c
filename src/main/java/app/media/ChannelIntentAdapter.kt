/*
 * Implements a set of playback, loading and view callbacks in one class whose integer kind only
 * steers value(), the flag getter. The other overrides give the same fixed answers for every
 * instance. DRM presence is reported both as a count and as an error result, and media bytes reach
 * the retriever and extractor as wrapped ByteBuffers. Chunk extractors are built from a given spec
 * or from the default one, and the lifecycle and view handlers do nothing. The companion builds an
 * Intent that opens ChannelActivity with three string extras and holds shared instances for kinds
 * 0 to 21.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.google.android.gms.internal.measurement.F3_2
import com.google.android.gms.internal.measurement.G3_2
import com.google.android.gms.internal.measurement.H3_2
import com.google.android.gms.internal.measurement.L3_2
import com.google.android.gms.internal.measurement.N3
import com.google.android.gms.internal.measurement.O3_2
import com.google.android.gms.internal.measurement.Q3
import com.google.android.gms.internal.measurement.Y2_2
import com.google.android.gms.internal.measurement.Z2_2
import com.google.android.gms.internal.measurement.a3
import com.google.android.gms.internal.measurement.b3_2
import com.google.android.gms.internal.measurement.d3_2
import com.google.android.gms.internal.measurement.m4_2
import com.google.android.gms.internal.measurement.n4_2
import com.google.android.gms.internal.measurement.o4
import com.google.android.gms.internal.measurement.q3_2
import com.google.android.gms.internal.measurement.r3_2
import com.google.android.gms.internal.measurement.s3_2
import com.google.android.gms.internal.measurement.t3_2
import com.google.android.gms.internal.measurement.u3_2
import com.google.android.gms.internal.measurement.v3_2
import com.garvenix.orgs.ui.channel.ChannelActivity
import playback.PlaybackCallback
import format.SampleFormat
import drm.PlaybackHooks
import drm.LoadRequest
import drm.LoadResult
import drm.ErrorInfo
import drm.ErrorDetail
import playlist.ChunkFactory
import playlist.ChunkSpec
import playlist.ChunkOptions
import playlist.ChunkExtractor
import decoder.ExtractorHost
import decoder.ByteBufferSource
import listener.ViewListener
import player.EventLoop
import parsing.ChunkReader
import result.FrameResult
import java.io.Serializable
import java.nio.ByteBuffer

/**
 * kind is fixed at construction and only value() reads it, so all other methods behave the same
 * for every instance.
 */
@Suppress("FunctionName")
class ChannelIntentAdapter(val kind: Int) :
    ProgressSink,
    PlaybackHooks,
    ChunkFactory,
    ExtractorHost,
    PlaybackCallback,
    ViewListener {
    // Each branch loads the flag registry and the flag's holder before reading the value.
    override fun value(): Any? = when (kind) {
        // Kinds 0, 4, 6, 9, 10 and 20 narrow their Long flag with toInt(), keeping the low 32
        // bits, while kinds 2 and 5 return the full Long.
        0 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.t.b() as Long).toInt()
        }
        // Kind 1 and kinds 11 to 19 return a Boolean, so the runtime type of value() depends
        // entirely on kind.
        1 -> {
            FlagRegistry.flags
            L3_2.I.get()
            (N3.a.b() as Boolean)
        }
        2 -> {
            FlagRegistry.flags
            L3_2.I.get()
            N3.e.b() as Long
        }
        // Kind 3 is the only Double flag; a value of any other type fails the cast with
        // ClassCastException.
        3 -> {
            FlagRegistry.flags
            L3_2.I.get()
            N3.c.b() as Double
        }
        4 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.q.b() as Long).toInt()
        }
        5 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.e0.b() as Long
        }
        6 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.p.b() as Long).toInt()
        }
        // Kinds 7 and 8 return a nullable String.
        7 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.a0.b() as String?
        }
        8 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.w0.b() as String?
        }
        9 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.r0.b() as Long).toInt()
        }
        10 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.X.b() as Long).toInt()
        }
        11 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.c.b() as Boolean)
        }
        // The cast of the nested H.H field checks the holder's type before the flag is read. Kinds
        // 12 and 13 share one holder and read two different flags from v3_2.
        12 -> {
            FlagRegistry.flags
            t3_2.I.H.H as u3_2
            (v3_2.b.b() as Boolean)
        }
        13 -> {
            FlagRegistry.flags
            t3_2.I.H.H as u3_2
            (v3_2.c.b() as Boolean)
        }
        14 -> {
            FlagRegistry.flags
            m4_2.I.H.H as n4_2
            (o4.a.b() as Boolean)
        }
        15 -> {
            FlagRegistry.flags
            q3_2.I.H.H as r3_2
            (s3_2.b.b() as Boolean)
        }
        16 -> {
            FlagRegistry.flags
            O3_2.I.get()
            (Q3.f.b() as Boolean)
        }
        17 -> {
            FlagRegistry.flags
            O3_2.I.get()
            (Q3.h.b() as Boolean)
        }
        18 -> {
            FlagRegistry.flags
            O3_2.I.get()
            (Q3.e.b() as Boolean)
        }
        19 -> {
            FlagRegistry.flags
            Y2_2.I.H.H as Z2_2
            (a3.a.b() as Boolean)
        }
        20 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.n0.b() as Long).toInt()
        }
        else -> {
            // Kind 21, and any unlisted kind, lands here; this is the only branch that does not
            // load FlagRegistry.flags first.
            F3_2.I.H.H as G3_2
            (H3_2.a.b() as Boolean)
        }
    }

    /**
     * Always returns LoadResult.NONE, whatever the request or format.
     */
    override fun createLoader(mediaHost: LoadRequest, mediaPipeline: SampleFormat): LoadResult =
        LoadResult.NONE

    /**
     * The options value is passed through unchanged, so a null value reaches ChunkExtractor as
     * null.
     */
    override fun createExtractor(mediaPipeline: ChunkSpec, media: ChunkOptions?): ChunkReader =
        ChunkExtractor(mediaPipeline, media)

    /**
     * Returns 1 when the format carries DRM init data and 0 otherwise. This matches
     * createErrorInfo, which returns a result exactly when this count is 1.
     */
    override fun getFlagCount(mediaFlags: SampleFormat): Int =
        if (mediaFlags.drmInitData != null) 1 else 0

    override fun createErrorInfo(mediaHost: LoadRequest, mediaPipeline: SampleFormat): FrameResult? {
        if (mediaPipeline.drmInitData == null) return null
        // A format with DRM data always gets the same FrameResult, code 26 wrapping an ErrorInfo
        // of 6001 with an empty ErrorDetail, and the request is not consulted.
        return FrameResult(
            26,
            ErrorInfo(
                6001,
                ErrorDetail(),
            ),
        )
    }

    /**
     * No file descriptor is involved here: the ByteBuffer is wrapped in a fresh ByteBufferSource
     * on every call. An argument that is not a ByteBuffer throws ClassCastException.
     */
    override fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any?) {
        source as ByteBuffer
        retriever.setDataSource(ByteBufferSource(source))
    }

    /**
     * Uses the same wrapping as setRetrieverSource, so both readers see the same bytes from
     * separate ByteBufferSource objects.
     */
    override fun setExtractorSource(extractor: MediaExtractor, source: Any?) {
        source as ByteBuffer
        extractor.setDataSource(ByteBufferSource(source))
    }

    /**
     * The looper and event loop are ignored, and none of the lifecycle and view handlers below has
     * any effect.
     */
    override fun onLooperReady(looper: Looper, eventLoop: EventLoop) = Unit

    /**
     * Gives the same extractor as createExtractor(ChunkSpec.DEFAULT, null).
     */
    override fun createDefaultExtractor(): ChunkReader =
        ChunkExtractor(ChunkSpec.DEFAULT, null)

    override fun onReset() = Unit

    override fun onMessage(code: Int, payload: Serializable?) = Unit

    override fun onRelease() = Unit

    override fun onDimensions(left: Int, top: Int, width: Int, height: Int) = Unit

    override fun onStateChanged(oldWidth: Int, oldHeight: Int, newWidth: Int, newHeight: Boolean) = Unit

    companion object {
        /**
         * Builds an explicit Intent for ChannelActivity without starting it. The extra keys
         * channel_id, channel_title and channel_image must match the keys the receiving side
         * reads.
         */
        fun createChannelIntent(ctx: Context, id: String, title: String, image: String): Intent = Intent(ctx, ChannelActivity::class.java).apply {
            putExtra("channel_id", id)
            putExtra("channel_title", title)
            putExtra("channel_image", image)
        }

        /** The same intent under the names the channel filter and the deep-link router call. */
        fun createIntent(ctx: Context, id: String, title: String, image: String): Intent = createChannelIntent(ctx, id, title, image)

        fun newIntent(ctx: Context, id: String, title: String, image: String): Intent = createChannelIntent(ctx, id, title, image)

        /**
         * Shared instances for kinds 0 to 21; VARIANT_21 falls to the else branch of value().
         */
        val VARIANT_0 = ChannelIntentAdapter(0)
        val VARIANT_1 = ChannelIntentAdapter(1)
        val VARIANT_2 = ChannelIntentAdapter(2)
        val VARIANT_3 = ChannelIntentAdapter(3)
        val VARIANT_4 = ChannelIntentAdapter(4)
        val VARIANT_5 = ChannelIntentAdapter(5)
        val VARIANT_6 = ChannelIntentAdapter(6)
        val VARIANT_7 = ChannelIntentAdapter(7)
        val VARIANT_8 = ChannelIntentAdapter(8)
        val VARIANT_9 = ChannelIntentAdapter(9)
        val VARIANT_10 = ChannelIntentAdapter(10)
        val VARIANT_11 = ChannelIntentAdapter(11)
        val VARIANT_12 = ChannelIntentAdapter(12)
        val VARIANT_13 = ChannelIntentAdapter(13)
        val VARIANT_14 = ChannelIntentAdapter(14)
        val VARIANT_15 = ChannelIntentAdapter(15)
        val VARIANT_16 = ChannelIntentAdapter(16)
        val VARIANT_17 = ChannelIntentAdapter(17)
        val VARIANT_18 = ChannelIntentAdapter(18)
        val VARIANT_19 = ChannelIntentAdapter(19)
        val VARIANT_20 = ChannelIntentAdapter(20)
        val VARIANT_21 = ChannelIntentAdapter(21)
    }
}
