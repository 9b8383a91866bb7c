/*
 * Gathers several media-pipeline roles in one class whose integer kind is fixed at construction.
 * The kind picks the flag that value() reads and decides whether a data source arrives as an asset
 * slice or a whole parcel descriptor. The other overrides ignore it: they parse one text line,
 * create, configure and start a MediaCodec, or write a GIF frame buffer to a file. Companion
 * helpers test whether a view shows inside a dialog, and walk a view tree to refresh image
 * transition requests. A fixed set of shared instances covers kinds 0 to 21.
 */
package app.media

import android.content.res.AssetFileDescriptor
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import artwork.AsyncImageLoader
import artwork.RequestCallback
import artwork.ViewRequest
import com.google.android.gms.internal.measurement.C3_2
import com.google.android.gms.internal.measurement.D3_2
import com.google.android.gms.internal.measurement.E3_2
import com.google.android.gms.internal.measurement.L3_2
import com.google.android.gms.internal.measurement.N3
import com.google.android.gms.internal.measurement.O3_2
import com.google.android.gms.internal.measurement.Q3
import com.google.android.gms.internal.measurement.R3_2
import com.google.android.gms.internal.measurement.S3_2
import com.google.android.gms.internal.measurement.T3_2
import com.google.android.gms.internal.measurement.b3_2
import com.google.android.gms.internal.measurement.d3_2
import com.google.android.gms.internal.measurement.d4_2
import com.google.android.gms.internal.measurement.e4_2
import com.google.android.gms.internal.measurement.f4_2
import com.google.android.gms.internal.measurement.j4_2
import com.google.android.gms.internal.measurement.k3_2
import com.google.android.gms.internal.measurement.k4_2
import com.google.android.gms.internal.measurement.l3_2
import com.google.android.gms.internal.measurement.l4_2
import com.google.android.gms.internal.measurement.m3_2
import com.google.android.gms.internal.measurement.q3_2
import com.google.android.gms.internal.measurement.r3_2
import com.google.android.gms.internal.measurement.s3_2
import datasource.SourceStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import util.LineParser
import resource.ValueHolder
import gif.GifFrames
import gif.GifImage
import parsing.ChunkReader
import io.GifWriter
import encoding.EncodeOptions
import encoding.FrameEncoder
import decoder.ExtractorHost
import codec.CodecConfig
import codec.CodecFactory
import codec.CodecHandle
import mediacodec.MediaCodecHandle
import app.ui2.ContentLifecycleGuard
import transition.RequestTransitions

/**
 * Because kind is immutable, each instance always answers value() with the same flag and always
 * expects the same descriptor type in both source setters.
 */
@Suppress("FunctionName")
class MediaSourceAdapter(val kind: Int) :
    ProgressSink,
    ChunkReader,
    ExtractorHost,
    CodecFactory,
    FrameEncoder {
    // Each branch loads the flag registry and the flag's holder before reading the value.
    override fun value(): Any? = when (kind) {
        // Kinds 0, 4, 6, 10, 11, 12 and 13 read a Long flag and narrow it with toInt(), which
        // keeps only the low 32 bits, so a stored 4294967297 comes back as 1.
        0 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.o.b() as Long).toInt()
        }
        // Kinds 1 and 5 return the Long unchanged and kinds 2, 7, 8 and 9 return a nullable
        // String, so a caller must cast value() according to the kind it holds.
        1 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.H.b() as Long
        }
        2 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.g.b() as String?
        }
        // Kind 3 loads L3_2's holder and reads from N3, where every other Long kind goes through
        // b3_2 and d3_2.
        3 -> {
            FlagRegistry.flags
            L3_2.I.get()
            (N3.d.b() as Long).toInt()
        }
        4 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.u.b() as Long).toInt()
        }
        5 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.d0.b() as Long
        }
        6 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.x.b() as Long).toInt()
        }
        7 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.Y.b() as String?
        }
        8 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.D.b() as String?
        }
        9 -> {
            FlagRegistry.flags
            b3_2.I.get()
            d3_2.b0.b() as String?
        }
        10 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.W.b() as Long).toInt()
        }
        11 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.v.b() as Long).toInt()
        }
        12 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.B.b() as Long).toInt()
        }
        13 -> {
            FlagRegistry.flags
            b3_2.I.get()
            (d3_2.i0.b() as Long).toInt()
        }
        // Kinds 14 to 20 yield a Boolean; the cast of the nested H.H field throws
        // ClassCastException if that holder has another type, before the flag is read.
        14 -> {
            FlagRegistry.flags
            j4_2.I.H.H as k4_2
            (l4_2.a.b() as Boolean)
        }
        15 -> {
            FlagRegistry.flags
            q3_2.I.H.H as r3_2
            (s3_2.a.b() as Boolean)
        }
        16 -> {
            FlagRegistry.flags
            d4_2.I.H.H as e4_2
            (f4_2.a.b() as Boolean)
        }
        17 -> {
            FlagRegistry.flags
            O3_2.I.get()
            (Q3.a.b() as Boolean)
        }
        18 -> {
            FlagRegistry.flags
            O3_2.I.get()
            (Q3.b.b() as Boolean)
        }
        19 -> {
            FlagRegistry.flags
            k3_2.I.H.H as l3_2
            (m3_2.a.b() as Boolean)
        }
        20 -> {
            FlagRegistry.flags
            R3_2.I.H.H as S3_2
            (T3_2.a.b() as Boolean)
        }
        else -> {
            // Kind 21, and any unlisted kind including negatives, lands here; this is the only
            // branch that does not load FlagRegistry.flags first.
            C3_2.I.H.H as D3_2
            (E3_2.a.b() as Boolean)
        }
    }

    /**
     * Only the first line of the stream is read and handed to LineParser, and input is never
     * consulted. On an empty stream readLine() returns null, which is passed on unchanged. The
     * reader is not closed here.
     */
    override fun parseLine(input: Uri, source: SourceStream): Any? {
        val reader = BufferedReader(InputStreamReader(source))
        return LineParser.parse(reader.readLine())
    }

    /**
     * Configure must come before start, as MediaCodec requires, and each step runs in its own
     * Trace section so the two costs show up separately in a systrace.
     */
    override fun start(mediaHost: CodecConfig): CodecHandle {
        // Declared outside the try so the catch block can still reach a codec that was created but
        // then failed to configure or start.
        var codec: MediaCodec? = null
        try {
            codec = createCodec(mediaHost)
            Trace.beginSection("configureCodec")
            // Passing 0 as flags leaves CONFIGURE_FLAG_ENCODE unset, so the codec is configured as
            // a decoder.
            codec.configure(mediaHost.format, mediaHost.surface, mediaHost.crypto, 0)
            Trace.endSection()
            Trace.beginSection("startCodec")
            codec.start()
            Trace.endSection()
            return MediaCodecHandle(codec)
        } catch (e: Exception) {
            // Releasing before rethrowing frees the native codec. If createCodec itself threw,
            // codec is still null and nothing is released.
            codec?.release()
            throw e
        }
    }

    /**
     * Returns 1 for every options object without reading it.
     */
    override fun version(input: EncodeOptions): Int = 1

    /**
     * Kind 25 expects an AssetFileDescriptor and passes its start offset and length, so only that
     * slice of the underlying file is read. Every other kind expects a ParcelFileDescriptor and
     * reads the whole file. A source of the wrong type throws ClassCastException at the cast.
     */
    override fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any?) {
        when (kind) {
            25 -> {
                // The bare cast statement both checks the type and smart-casts source for the
                // setDataSource call below.
                source as AssetFileDescriptor
                retriever.setDataSource(
                    source.fileDescriptor,
                    source.startOffset,
                    source.length,
                )
            }
            else -> {
                source as ParcelFileDescriptor
                retriever.setDataSource(source.fileDescriptor)
            }
        }
    }

    /**
     * Uses the same kind-to-descriptor rule as setRetrieverSource, so a retriever and an extractor
     * of one kind read the same byte range.
     */
    override fun setExtractorSource(extractor: MediaExtractor, source: Any?) {
        when (kind) {
            25 -> {
                source as AssetFileDescriptor
                extractor.setDataSource(
                    source.fileDescriptor,
                    source.startOffset,
                    source.length,
                )
            }
            else -> {
                source as ParcelFileDescriptor
                extractor.setDataSource(source.fileDescriptor)
            }
        }
    }

    /**
     * Unwraps the holder down to the GIF's frame buffer and writes its bytes to output, ignoring
     * options. The result is true on success and false when GifWriter throws IOException. Any
     * other exception propagates, including a ClassCastException from the three casts.
     */
    override fun writeGif(image: Any?, output: File, options: EncodeOptions): Boolean {
        val holder = image as ValueHolder
        val gifImage = holder.get() as GifImage
        val frames = gifImage.data.frames as GifFrames
        return try {
            // asReadOnlyBuffer shares the content but keeps its own position and limit, so writing
            // neither moves the frame buffer's position nor lets the writer change its bytes.
            GifWriter.write(frames.buffer.bytes.asReadOnlyBuffer(), output)
            true
        } catch (e: IOException) {
            Log.isLoggable("GifEncoder", Log.WARN)
            false
        }
    }

    companion object {
        /**
         * Returns true only if the view has a positive size, neither it nor any ancestor below
         * dialog is GONE, dialog really is an ancestor, dialog has a visible area, and the view's
         * screen rectangle overlaps that area. An INVISIBLE ancestor is not rejected.
         */
        fun isViewVisibleIn(view: View?, dialog: ViewGroup): Boolean {
            ContentLifecycleGuard.attachedGuards
            view ?: return false
            if (view.width <= 0 || view.height <= 0) return false

            // The walk starts at view itself, so a GONE view fails too. It stops on reaching
            // dialog without testing dialog's own visibility.
            var root: View? = view
            while (root != null && root != dialog) {
                if (root.visibility == View.GONE) return false
                // A parent that is not a View, such as the view root at the top of the hierarchy,
                // ends the walk with null.
                root = root.parent as? View
            }
            // Ending on null means dialog was never met on the way up, so the view lies outside
            // it.
            if (root != dialog) return false

            val dialogBounds = Rect()
            // getGlobalVisibleRect returns false when dialog is fully clipped or off screen.
            if (!dialog.getGlobalVisibleRect(dialogBounds)) return false

            // For example, a 100 by 50 view whose screen location is (20, 300) gives the rectangle
            // (20, 300, 120, 350).
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val viewBounds = Rect(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height,
            )
            // intersect returns true on any overlap and also shrinks dialogBounds to the shared
            // area, which is then discarded.
            return dialogBounds.intersect(viewBounds)
        }

        /**
         * Creates a codec by its exact component name and returns it unconfigured.
         * createByCodecName throws IllegalArgumentException for an unknown name and IOException if
         * creation fails.
         */
        fun createCodec(mediaHost: CodecConfig): MediaCodec {
            val codecName = mediaHost.info.name
            Trace.beginSection("createCodec:$codecName")
            val codec = MediaCodec.createByCodecName(codecName)
            Trace.endSection()
            return codec
        }

        /**
         * Walks down from [target] and, for every ImageView with a live request,
         * acquires a new transition request when the current one is missing,
         * disposed, or owned by a released guard.
         */
        fun resetGifTargets(target: View) {
            if (target is ImageView) {
                // The entry is held as a weak reference, so a request that has already been
                // collected reads back as null and the view is left alone.
                val reqRef = AsyncImageLoader.viewRequests[target] as WeakReference<*>?
                if (reqRef != null) {
                    val existing = reqRef.get() as ViewRequest?
                    if (existing != null && !existing.cancelled) {
                        // Only a request that is still alive and not cancelled reaches this point,
                        // so cancelled requests never get a new transition.
                        val req = existing.transitionRequest
                        // The safe call makes a missing owner count as released, because null !=
                        // false is true. The current request is kept only when it exists, is not
                        // disposed, and its guard's released flag is exactly false.
                        if (req == null || req.disposed ||
                            (req.ownerRef.get() as ContentLifecycleGuard?)?.released != false
                        ) {
                            // The view is read back through the request's own weak reference. If
                            // it has been collected, transitionRequest is set to null instead of
                            // being replaced.
                            val view = existing.viewRef.get() as ImageView?
                            val request = if (view != null) {
                                RequestTransitions.transitions
                                RequestTransitions.acquireOverlayHandle(view)
                            } else {
                                null
                            }
                            existing.transitionRequest = request
                            if (request != null) {
                                // The callback receives the owning request and 0, and it is
                                // attached only when a handle was actually acquired.
                                request.callback = RequestCallback(existing, 0)
                            }
                        }
                    }
                }
            }
            // Containers are visited depth first, one recursion level per level of nesting, and
            // every descendant is checked the same way.
            if (target is ViewGroup) {
                val count = target.childCount
                for (i in 0 until count) resetGifTargets(target.getChildAt(i))
            }
        }

        /**
         * Shared instances for kinds 0 to 21. Kind 21 has no branch of its own, so value() reads
         * the else flag for it.
         */
        val VARIANT_0 = MediaSourceAdapter(0)
        val VARIANT_1 = MediaSourceAdapter(1)
        val VARIANT_2 = MediaSourceAdapter(2)
        val VARIANT_3 = MediaSourceAdapter(3)
        val VARIANT_4 = MediaSourceAdapter(4)
        val VARIANT_5 = MediaSourceAdapter(5)
        val VARIANT_6 = MediaSourceAdapter(6)
        val VARIANT_7 = MediaSourceAdapter(7)
        val VARIANT_8 = MediaSourceAdapter(8)
        val VARIANT_9 = MediaSourceAdapter(9)
        val VARIANT_10 = MediaSourceAdapter(10)
        val VARIANT_11 = MediaSourceAdapter(11)
        val VARIANT_12 = MediaSourceAdapter(12)
        val VARIANT_13 = MediaSourceAdapter(13)
        val VARIANT_14 = MediaSourceAdapter(14)
        val VARIANT_15 = MediaSourceAdapter(15)
        val VARIANT_16 = MediaSourceAdapter(16)
        val VARIANT_17 = MediaSourceAdapter(17)
        val VARIANT_18 = MediaSourceAdapter(18)
        val VARIANT_19 = MediaSourceAdapter(19)
        val VARIANT_20 = MediaSourceAdapter(20)
        val VARIANT_21 = MediaSourceAdapter(21)
    }
}
