/*
 * One adapter class implements many single-method callback interfaces, and the kind number chosen
 * at construction decides what several of them do. apply() serialises a report or reads transport
 * contexts from the database, getErrorCode() and dispatchEvent() branch on kind, and
 * findExtractorConstructor() picks an optional extractor by reflection. The remaining methods
 * ignore kind: decoder filtering, provider creation around a shared holder, result conversion and
 * drawer inset handling.
 */
package app.task3

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.util.PriorityMapping
import androidx.drawerlayout.widget.DrawerLayout
import app.async.PendingResult
import app.async.ResultContinuation
import app.async.SuccessTransform
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo as CodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil as CodecLookup
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector as DecoderSelector
import app.components.ValueTransform
import com.google.firebase.components.ComponentContainer
import app.endicons.EndIconListener
import app.events.EventDispatcher
import app.events.EventListener
import app.events.EventPayload
import androidx.media3.extractor.Extractor
import app.functions.Mapper
import com.google.firebase.components.ComponentFactory
import app.remote.FetchedValue
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics as ReportPayload
import com.google.android.datatransport.runtime.ProtoEncoderDoNotUse
import app.results.ResultFactory
import app.storage.StorageOperation
import app.core.holder.TaggedHolder
import app.versions.VersionEntry
import app.versions.VersionPublisher
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class CompositeAdapter(val kind: Int) : ResultContinuation, ValueTransform, Mapper, ComponentFactory<Any?>, SuccessTransform, DecoderSelector,
    EventDispatcher, OnApplyWindowInsetsListener, StorageOperation, EndIconListener {

    override fun apply(obj: Any?): Any? {
        when (kind) {
            3 -> {
                val report = obj as ReportPayload?
                // If encoding fails with an IOException, whatever bytes were already written are
                // returned, possibly none.
                val stream = ByteArrayOutputStream()
                try {
                    ProtoEncoderDoNotUse.encode(report, stream)
                } catch (e: IOException) {
                }
                return stream.toByteArray()
            }
            else -> { val o = obj as SQLiteDatabase
                        // Only contexts that own at least one event are returned, once each thanks
                        // to DISTINCT; the cursor is closed by use and an empty table yields an
                        // empty list.
                        return o.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String?>()
                        ).use { c ->
                            val result: MutableList<Any?> = ArrayList<Any?>()
                            while (c.moveToNext()) {
                                val builder = TransportContext.builder()
                                builder.setBackendName(c.getString(1))
                                builder.setPriority(PriorityMapping.valueOf(c.getInt(2)))
                                val extras = c.getString(3)
                                // Extras are stored as Base64 text and decoded with default flags;
                                // a null column keeps extras null.
                                builder.setExtras(if (extras == null) null else Base64.decode(extras, 0))
                                result.add(builder.build())
                            }
                            result
                        }
                        }}
            }

    override fun getErrorCode(obj: PendingResult?): Any? {
        when (kind) {
            // Kind 0 maps every result to 403; all other kinds give -1.
            0-> return 403
            else -> return -1
        }
    }

    override fun convertResult(obj: Any?): PendingResult? {
        val value = obj as FetchedValue?
        return ResultFactory.completed(null)
    }

    override fun getDecoderInfos(mime: String, secure: Boolean, tunneling: Boolean): MutableList<CodecInfo> {
        val decoderInfos: List<CodecInfo?> = CodecLookup.getDecoderInfos(mime, secure, tunneling)
        val result: MutableList<CodecInfo> = ArrayList<CodecInfo>()
        for (decoderInfo in decoderInfos) {
            // Entries must be non-null, since a null one throws here; excluded decoders are
            // dropped and the lookup order is kept.
            if (!decoderInfo!!.hardwareAccelerated) {
                result.add(decoderInfo)
            }
        }
        return result
    }

    override fun create(container: ComponentContainer): Any? {
        val deps = container.setOf(VersionEntry::class.java)
        // Lazily created shared holder, guarded by double-checked locking
        val holder = TaggedHolder.instance ?: synchronized(TaggedHolder::class.java) {
            TaggedHolder.instance ?: TaggedHolder(0).also { TaggedHolder.instance = it }
        }
        // Every provider gets the same holder together with the container's set of version
        // entries.
        return VersionPublisher(deps, holder)
    }

    override fun dispatchEvent(listener: EventListener, payload: EventPayload, modifierState: Boolean) {
        when(kind) {
            // Kinds 9 to 12 map to deliver, update, remove and clear; any other kind resets the
            // listener.
            9 -> listener.deliver(payload)
            10 -> listener.update(payload)
            11 -> listener.remove(payload)
            12 -> listener.clear()
            else -> listener.reset()
        }
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class,
        InvocationTargetException::class)
    fun findExtractorConstructor(): Constructor<out Any?>? {
        val extractorClass: Class<out Extractor>
        val constructor: Constructor<out Extractor>
        when(kind) {
            7 ->{
                // The FLAC extractor is only offered when its native library is available
                if (java.lang.Boolean.TRUE == Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                        .getMethod("isAvailable").invoke(null)
                ) {
                    extractorClass =
                        Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                            .asSubclass(Extractor::class.java)
                    // The FLAC constructor takes one int argument, while the MIDI one below takes
                    // none.
                    constructor = extractorClass.getConstructor(Int::class.javaPrimitiveType!!)
                    return constructor
                }
                return null
            }
            else -> {
                 extractorClass = Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                     .asSubclass(Extractor::class.java)
                 constructor = extractorClass.getConstructor()
                return constructor
            }
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val drawer = v as DrawerLayout
        val top = insets.systemWindowInsets.top
        // For example, a top inset of 63 px sets show to true, which keeps drawing enabled.
        val show = top > 0
        drawer.setChildInsets(insets, show)
        // Drawing is turned off only when there is no top inset and no background to paint.
        drawer.setWillNotDraw(if (!show && drawer.getBackground() == null) true else false)
        // Layout is requested again so the stored insets take effect.
        drawer.requestLayout()
        return insets.consumeSystemWindowInsets()
    }
}
