/*
 * Shared helpers for a work-scheduling package plus assorted utilities: index and bounds checks
 * with readable messages, raw integer to enum-value mappings, theme attribute lookup, span
 * replacement, URI set deserialization, edge-effect pull handling that branches on SDK level, and
 * a small WAV decoder that turns 16-bit PCM into per-window loudness values. Nearly everything
 * sits in the companion object and is stateless; the only instance members are the enqueue entry
 * point and the abstract pull hook. Index checks share badPositionIndex for their messages, and
 * decodeWavWaveform relies on the two little-endian readers at the bottom.
 * Removed (library internals nothing calls): toStateValue (animation state ordinals), finishProtoBytes (measurement proto output), onPullEdge (edge target hook).
 */
package app.work

import android.content.Context
import android.content.res.TypedArray
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.widget.EdgeEffect
import androidx.core.widget.EdgeEffectCompat
import androidx.work.Constraints.ContentUriTrigger
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkRequest
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import app.core.holder.TaggedHolder
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.util.Collections
import java.util.LinkedHashSet
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

/** Collection of utility functions used in this package. */
abstract class WorkHelpers {
    /**
     * Enqueue one unit of work.
     *
     * @param work The work to enqueue
     */
    fun enqueue(work: WorkRequest) {
        // The single item is wrapped in a one-element list because WorkChain takes a list of
        // requests.
        val list: List<WorkRequest> = Collections.singletonList(work)
        // The receiver must actually be a WorkQueue; any other subclass fails here with a
        // ClassCastException before anything is queued.
        val workQueue = this as WorkManagerImpl
        if (list.isEmpty()) {
            throw IllegalArgumentException("enqueue needs at least one WorkRequest.")
        }
        WorkContinuationImpl(workQueue, null, ExistingWorkPolicy.KEEP, list).enqueue()
    }

    companion object {
        // Throws unless 0 <= start <= end <= size, checking start first. For example, start 5, end
        // 3 and size 10 gives "end index (3) must not be less than start index (5)".
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                val message = if (start < 0 || start > size) {
                    badPositionIndex(start, size, "start index")
                } else if (end < 0 || end > size) {
                    badPositionIndex(end, size, "end index")
                } else {
                    formatLenient("end index (%s) must not be less than start index (%s)", arrayOf<Any?>(end, start))
                }
                throw IndexOutOfBoundsException(message)
            }
        }

        // Builds the message only for an index already known to be out of range: negative, or
        // greater than size. A negative size is reported as an IllegalArgumentException instead of
        // a message.
        fun badPositionIndex(index: Int, size: Int, desc: String): String {
            return if (index < 0) {
                formatLenient("%s (%s) must not be negative", arrayOf<Any?>(desc, index))
            } else if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            } else { // index > size
                formatLenient("%s (%s) must not be greater than size (%s)", arrayOf<Any?>(desc, index, size))
            }
        }

        // Reads the int flag written before the object; zero means null was written and nothing
        // else is consumed from the parcel.
        fun <T> readNullableParcelable(
            parcel: Parcel,
            creator: Parcelable.Creator<T?>
        ): T? {
            val notNull = parcel.readInt() != 0
            return if (notNull) creator.createFromParcel(parcel) else null
        }

        // Only spans of the same class as span, with exactly this range and the
        // exclusive-exclusive flag, are removed first. Repeated calls therefore don't stack
        // duplicates, while spans with other ranges or flags stay.
        fun setSpanReplacing(spannableString: SpannableStringBuilder, span: Any?, start: Int, end: Int) {
            @Suppress("UNCHECKED_CAST") val oldSpans: Array<out Any> =
                spannableString.getSpans(start, end, span!!::class.java)
            for (oldSpan in oldSpans) {
                if (spannableString.getSpanStart(oldSpan) == start
                    && spannableString.getSpanEnd(oldSpan) == end
                    && spannableString.getSpanFlags(oldSpan) == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                ) {
                    spannableString.removeSpan(oldSpan)
                }
            }
            spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Suspends until the producer's channel closes, then always runs block, including when the
        // waiting coroutine is cancelled.
        suspend fun awaitClose2(producer: ProducerScope<*>, block: (() -> Unit)?) {
            // Throw immediately on awaiting from a wrong context to avoid invoking a block at a wrong time
            if (coroutineContext[Job] !== producer) {
                throw IllegalStateException(
                    "awaitClose() can only be invoked from the producer context"
                )
            }
            try {
                // The close handler resumes the continuation, so the coroutine stays suspended
                // until the channel is closed.
                suspendCancellableCoroutine<Unit> { cont ->
                    producer.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                block!!()
            }
        }

        // Reads a count followed by (uri, flag) pairs; read errors are logged and the entries read so far are kept.
        fun deserializeUris(uriSetBytes: ByteArray): LinkedHashSet<ContentUriTrigger> {
            val uriSet = LinkedHashSet<ContentUriTrigger>()
            // An empty array short-circuits to an empty set without opening a stream.
            if (uriSetBytes.isEmpty()) return uriSet

            ByteArrayInputStream(uriSetBytes).use { bis ->
                try {
                    // Each entry is a UTF string followed by a boolean. Insertion order is kept,
                    // and entries equal by ContentUriTrigger's equality are stored once.
                    ObjectInputStream(bis).use { ois ->
                        val uriSetSize: Int = ois.readInt()
                        for (i in 0 until uriSetSize) {
                            val uriString: String = ois.readUTF()
                            val scoped: Boolean = ois.readBoolean()
                            val uri: Uri = Uri.parse(uriString)
                            val uriWithFlag: ContentUriTrigger = ContentUriTrigger(uri, scoped)
                            uriSet.add(uriWithFlag)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return uriSet
        }

        /**
         * Returns the effects distance value. For SDK versions lower than S, this functionality
         * is not available, so return 0.
         */
        fun getEdgeDistance(effect: EdgeEffect?): Float {
            // On S and above the effect must be non-null; below S the result is always 0.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                EdgeEffectCompat.getDistance(effect!!)
            } else 0f
        }

        // Maps 0 to 1 and 1 to 2; any other raw value throws.
        fun toBackoffPolicy(rawPolicy: Int): Int {
            return when (rawPolicy) {
                0 -> 1
                1 -> 2
                else -> throw IllegalArgumentException(
                    "Could not convert $rawPolicy to BackoffPolicy"
                )
            }
        }

        // Raw values 0 through 4 map to their value plus one. Raw 5 maps to 6 only on API R and
        // above and throws on older devices, as does any other value.
        fun toNetworkType(rawNetworkType: Int): Int {
            return when (rawNetworkType) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    6
                } else throw IllegalArgumentException(
                    "Could not convert $rawNetworkType to NetworkType"
                )

                else -> throw IllegalArgumentException(
                    "Could not convert $rawNetworkType to NetworkType"
                )
            }
        }

        // Maps 0 to 1 and 1 to 2; anything else throws.
        fun toOutOfQuotaPolicy(rawOutOfQuotaPolicy: Int): Int {
            return when (rawOutOfQuotaPolicy) {
                0 -> 1
                1 -> 2
                else -> throw IllegalArgumentException(
                    "Could not convert $rawOutOfQuotaPolicy to OutOfQuotaPolicy"
                )
            }
        }

        // Raw states 0 through 5 map to 1 through 6; anything else throws.
        fun toWorkState(rawState: Int): Int {
            return when (rawState) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                else -> throw IllegalArgumentException(
                    "Could not convert $rawState to State"
                )
            }
        }

        // Replaces each %s in order with the string form of the next argument, never failing on a
        // bad argument. Template "a %s b" with args [1, 2, 3] gives "a 1 b [2, 3]".
        fun formatLenient(template: String, args: Array<Any?>): String {
            var i = 0
            while (i < args.size) {
                val o = args[i]
                // The args array is overwritten in place with the string forms, so callers see
                // their array changed.
                args[i] = if (o == null) {
                    "null"
                } else {
                    try {
                        o.toString()
                    } catch (e: Exception) {
                        // When toString throws, the identity form class@hash is logged and the
                        // argument is rendered as a marker naming the thrown exception type.
                        val objectToString = ((o.javaClass.name + '@'
                                + Integer.toHexString(System.identityHashCode(o))))
                        // Fall back to the default toString() form and log the error.
                        val logger: Logger =
                            Logger.getLogger("com.google.common.base.Strings")
                        logger.log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
                        "<$objectToString threw ${e.javaClass.name}>"
                    }
                }
                i++
            }

            // The capacity guess is the template length plus 16 chars per argument; it only sizes
            // the buffer.
            val builder: StringBuilder = StringBuilder(template.length + 16 * args.size)
            var past: Int = 0
            i = 0
            while (i < args.size) {
                val placeholderStart: Int = template.indexOf("%s", past)
                // Fewer placeholders than arguments stops the loop early; the leftovers are
                // appended in brackets below.
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, past, placeholderStart)
                builder.append(args[i++])
                // Skips the two characters of %s so the next search starts after it.
                past = placeholderStart + 2
            }

            // append the rest of the template
            builder.append(template, past, template.length)

            // if there are more args than placeholders, append the remaining args in [ ]
            if (i < args.size) {
                builder.append(" [")
                builder.append(args[i++])
                while (i < args.size) {
                    builder.append(", ")
                    builder.append(args[i++])
                }
                builder.append(']')
            }

            return builder.toString()
        }

        fun repeatModeToInteger(repeatMode: String?): Int? {
            // Unknown strings and null both return null.
            if (repeatMode != null) when (repeatMode) {
                "REPEAT_OFF" -> return 0
                "REPEAT_ALL" -> return 1
                "REPEAT_SINGLE" -> return 2
                "REPEAT_ALL_AND_SHUFFLE" -> return 3
                else -> return null
            }

            return null
        }

        // s1 must be the same length as s2 or exactly one longer. For example, "ace" and "bd" give
        // "abcde".
        fun interleaveChars(s1: String, s2: String): String {
            val diff: Int = s1.length - s2.length

            require(!(diff < 0 || diff > 1)) { "Invalid input received" }

            val result: StringBuilder = StringBuilder(s1.length + s2.length)
            for (i in 0 until s1.length) {
                result.append(s1[i])
                if (s2.length > i) {
                    result.append(s2[i])
                }
            }

            return result.toString()
        }

        /**
         * Delegate the onPullDistance call to [EdgeEffectCompat.onPullDistance] when running
         * on OS version S and above. Below S, the pull is applied directly and [deltaDistance]
         * is returned.
         */
        fun onPullEdgeDistance(
            edgeEffect: EdgeEffect?,
            deltaDistance: Float,
            displacement: Float
        ): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                EdgeEffectCompat.onPullDistance(edgeEffect!!, deltaDistance, displacement)
            } else {
                edgeEffect!!.onPull(deltaDistance, displacement) // Apply distance to the EdgeEffect on devices below S
                // Below S the full deltaDistance is reported back as consumed.
                deltaDistance
            }
        }

        fun decodeWavWaveform(bytes: ByteArray): TaggedHolder? {
            // Accepts only buffers of 44 to 3,000,000 bytes whose RIFF header has "RIFF" at offset
            // 0 and "WAVE" at offset 8.
            return if (bytes.size in 44..3000000 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE") {
                var sampleRate = 0
                var channels = 0
                var offset = -1
                var pcmLen = 0
                // Chunk walking starts after the 12-byte RIFF header; each chunk has a 4-byte id
                // and a 4-byte little-endian size.
                var p = 12

                while (p + 8 <= bytes.size) {
                    val size = readLittleEndianLong(p + 4, bytes)
                    val id = String(bytes, p, 4, Charsets.US_ASCII)
                    if (id == "fmt ") {
                        if (size < 16 || p + 24 > bytes.size) return null
                        // The fmt chunk must declare audio format 1 (PCM) and 16 bits per sample;
                        // channel count is at +10 and sample rate at +12.
                        if (readUnsignedShort(p + 8, bytes) != 1 || readUnsignedShort(p + 22, bytes) != 16) return null
                        channels = readUnsignedShort(p + 10, bytes)
                        sampleRate = readLittleEndianLong(p + 12, bytes).toInt()
                    } else if (id == "data") {
                        offset = p + 8
                        // The data length is clipped to the bytes actually present, so a truncated
                        // file still decodes what it holds.
                        pcmLen = minOf(size, (bytes.size - offset).toLong()).toInt()
                        break
                    }
                    // A chunk size that runs past the buffer rejects the file instead of jumping
                    // outside it.
                    if (size > bytes.size - p - 8) return null
                    // Chunks are padded to an even length, so an odd size skips one extra byte.
                    p += 8 + size.toInt() + (size.toInt() and 1)
                }
                // Needs 8 to 48 kHz, mono or stereo, a data chunk, and at least one sample per
                // channel.
                if (sampleRate !in 8000..48000 || channels !in 1..2 || offset < 0 || pcmLen < channels * 2) return null

                // Each window spans 80 ms of interleaved samples. For example, 44,100 Hz stereo
                // gives 44100*2*80/1000 = 7056 samples per window.
                var windowSize = sampleRate * channels * 80 / 1000
                if (windowSize < 1) windowSize = 1
                val samples = pcmLen / 2
                // Ceiling division, so a partial last window still gets a value.
                val windows = (samples + windowSize - 1) / windowSize
                val amps = FloatArray(windows) { w ->
                    val from = w * windowSize
                    val to = minOf(samples, from + windowSize)
                    var sum = 0.0
                    for (i in from until to) {
                        // The unsigned 16-bit read is narrowed to Short to recover the signed PCM
                        // sample.
                        val sample = readUnsignedShort(offset + i * 2, bytes).toShort().toDouble()
                        sum += sample * sample
                    }
                    // Window RMS is scaled by 9000 and clamped to [0, 1]; the last window divides
                    // by its own shorter length.
                    val rms = sqrt(sum / (to - from)) / 9000.0
                    rms.coerceIn(0.0, 1.0).toFloat()
                }
                TaggedHolder(29, amps)
            } else null
        }

        // Little-endian: bytes 0x34 0x12 give 0x1234.
        fun readUnsignedShort(pos: Int, bytes: ByteArray): Int =
            (bytes[pos].toInt() and 0xFF) or ((bytes[pos + 1].toInt() and 0xFF) shl 8)

        // Reads four bytes little-endian as an unsigned value in a Long; bytes 0x10 0 0 0 give 16.
        fun readLittleEndianLong(pos: Int, bytes: ByteArray): Long =
            (0..3).sumOf { (bytes[pos + it].toLong() and 0xFF) shl (8 * it) }

        fun resolveThemeAttribute(
            context: Context, attributeResId: Int
        ): TypedValue? {
            val typedValue = TypedValue()
            val resolved: Boolean =
                context.theme.resolveAttribute(attributeResId, typedValue,  /* resolveRefs= */true)
            return if (resolved) typedValue else null
        }

        fun resolveBooleanAttribute(
            attributeResId: Int,
            context: Context,
            defaultValue: Boolean
        ): Boolean {
            var result: Boolean = defaultValue
            val typedValue: TypedValue? = resolveThemeAttribute(context, attributeResId)
            // The default survives when the attribute is missing or holds a non-boolean type.
            if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
                result = typedValue.data != 0
            }
            return result
        }

        fun resolveRequiredAttribute(
            attributeResId: Int,
            context: Context,
            caller: String
        ): TypedValue {
            // Throws with the caller's name and the attribute's resource name when the theme
            // doesn't define it.
            val typedValue: TypedValue? = resolveThemeAttribute(context, attributeResId)
            if (typedValue == null) {
                throw IllegalArgumentException(
                    String.format(
                        "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You "
                                + "can either set the attribute in your theme or update your theme to inherit from "
                                + "Theme.MaterialComponents (or a descendant).",
                        caller,
                        context.resources.getResourceName(attributeResId)
                    )
                )
            }
            return typedValue
        }

        /** Retrieve the resource id set for the attribute in the Animation.Activity style.  */
        fun getResourceIdFromAttr(context: Context, attr: Int): Int {
            val values: TypedArray =
                context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            // Returns -1 when the attribute has no resource id.
            val id: Int = values.getResourceId(0, -1)
            // The TypedArray is recycled right after the read, so values must not be used past
            // this point.
            values.recycle()
            return id
        }

        /** Throws if [index] is not a valid element index for [size] elements. */
        fun checkElementIndex(index: Int, size: Int) {
            // Valid element indexes are 0 to size - 1. Index 3 with size 3 fails with "index (3)
            // must be less than size (3)", and a negative size throws IllegalArgumentException.
            if (index in 0..<size) return
            throw IndexOutOfBoundsException(
                if (index < 0) formatLenient("%s (%s) must not be negative", arrayOf<Any?>("index", index))
                else if (size < 0) throw IllegalArgumentException("negative size: $size")
                else formatLenient("%s (%s) must be less than size (%s)", arrayOf<Any?>("index", index, size))
            )
        }

        fun checkPositionIndex(index: Int, size: Int) {
            // Unlike checkElementIndex, index equal to size is allowed, since it names the
            // position after the last element.
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex(index, size, "index"))
            }
        }
    }
}
