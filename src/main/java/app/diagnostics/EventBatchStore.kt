/*
 * Keeps a bounded, persisted queue of diagnostic events together with counters of events lost to
 * eviction, expiry or owner change, and hands them out in retryable batches. addEntry validates
 * and merges new events, then evicts entries while the store holds more than 64 entries or exceeds
 * its serialized size limit. buildBatch freezes up to six entries and the current loss totals
 * under one batch id, and acknowledge removes exactly that batch and subtracts its frozen totals.
 * scheduleRetry and canAttempt add exponential backoff between attempts, while serialize and
 * restore round-trip all state in a versioned binary layout.
 */
package app.diagnostics

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Public methods lock on the instance; removeEntry and findOldestIndex take no lock, and the shown
 * code calls them only from inside those locked methods.
 */
class EventBatchStore {
    val entries: ArrayList<DiagnosticEvent> = ArrayList()
    /**
     * Empty when no batch is pending; otherwise every retry reuses this id until acknowledge or
     * reset clears it.
     */
    var batchId: String = ""
    /**
     * Event ids frozen into the pending batch, in send order; acknowledge compares this list,
     * order included, with the acknowledged batch.
     */
    var batchIds: List<String> = emptyList()
    /**
     * Running loss counters that removeEntry increases and acknowledge reduces once a batch
     * carrying them is confirmed.
     */
    var totals: DiagnosticLoss = DiagnosticLoss()
    /**
     * Copy of totals taken when the pending batch was built; reset drops it while totals keeps
     * those losses, so they are reported again in the next batch.
     */
    var snapshot: DiagnosticLoss = DiagnosticLoss()
    /**
     * Held in 0..10 by scheduleRetry and restore; it is the backoff exponent.
     */
    var retryCount: Int = 0
    var nextAttemptTime: Long = 0L
    var lastModified: Long = 0L

    val count: Int
        /**
         * A store with no events but nonzero loss totals still counts as 1, because buildBatch can
         * send a batch of loss counters alone.
         */
        @Synchronized get() = if (entries.isEmpty() && !totals.isEmpty) 1 else entries.size

    @Synchronized
    @Throws(IOException::class)
    fun restore(now: Long, data: ByteArray) {
        // Same limit that serialize enforces, so any blob it produced is accepted here.
        check(data.size <= MAX_STORE_BYTES)
        // Everything is parsed into locals first, so a failed check or truncated input throws
        // before any field of the store is touched.
        val restoredEntries = mutableListOf<DiagnosticEvent>()
        var restoredBatchId = ""
        var restoredBatchIds = emptyList<String>()
        var restoredRetryCount = 0
        var restoredNextAttemptTime = 0L
        var restoredLastModified = 0L
        var restoredTotals = DiagnosticLoss()
        var restoredSnapshot = DiagnosticLoss()
        DataInputStream(ByteArrayInputStream(data)).use { input ->
            check(input.readInt() == MAGIC)
            // Versions 1 to 4 are accepted, and fields are read only when the version has them:
            // detail from 2, recorded build from 3, context, frame lines and loss counters from 4.
            val version = input.readInt()
            check(version in 1..STORE_VERSION)
            restoredRetryCount = input.readInt()
            check(restoredRetryCount in 0..10)
            restoredNextAttemptTime = input.readLong()
            check(restoredNextAttemptTime in 0..4_102_444_800L)
            // Never wait longer than the maximum retry delay after a restore
            restoredNextAttemptTime = minOf(restoredNextAttemptTime, now + 21_600L)
            restoredLastModified = input.readLong()
            check(restoredLastModified in 0..4_102_444_800L)
            restoredBatchId = input.readUTF()
            // Empty means no pending batch.
            check(restoredBatchId.isEmpty() || ReportValidator.isUuid(restoredBatchId))
            val batchIdCount = input.readInt()
            check(batchIdCount in 0..10)
            restoredBatchIds = MutableList(batchIdCount) {
                val value = input.readUTF()
                check(ReportValidator.isUuid(value))
                value
            }
            val eventCount = input.readInt()
            check(eventCount in 0..64)
            repeat(eventCount) {
                val eventId = input.readUTF()
                val occurredAt = input.readLong()
                val component = input.readUTF()
                val code = input.readUTF()
                val severity = input.readUTF()
                val exceptionType = input.readUTF()
                val frameCount = input.readInt()
                check(frameCount in 0..10)
                val frames = MutableList(frameCount) { input.readUTF() }
                val screen = input.readUTF()
                val httpStatus = input.readInt()
                val count = input.readInt()
                val ownerContext = input.readUTF()
                val ownerTag = input.readUTF()
                val sourceTag = input.readUTF()
                val detail = if (version == 1) DiagnosticDetail() else DiagnosticDetail(
                    message = input.readUTF(),
                    causes = MutableList(input.readInt().also {
                        check(it in 0 until 7)
                    }) { DiagnosticCause(input.readUTF(), input.readUTF()) },
                )
                // serialize writes -1 for a missing build, so -1 becomes null and values 0 to
                // 10,000,000 are kept.
                val recordedBuild = if (version >= 3) input.readInt().takeIf {
                    check(it in -1..10_000_000)
                    it >= 0
                } else null
                val context = if (version >= 4) {
                    val keyCount = input.readInt()
                    check(keyCount in 0 until 12)
                    val values = LinkedHashMap<String, String>()
                    // Duplicate keys are rejected
                    repeat(keyCount) { check(values.put(input.readUTF(), input.readUTF()) == null) }
                    // Any key outside this list fails the whole restore.
                    check(
                        values.keys.all {
                            it in listOf(
                                "operation_id", "content_kind", "content_id", "title",
                                "episode", "episode_id", "source", "source_host", "source_ref", "stage",
                                "network",
                            )
                        },
                    )
                    DiagnosticEventFactory.fromMap(values)
                } else DiagnosticContext()
                val frameLines = if (version >= 4) {
                    MutableList(input.readInt().also {
                        check(it in 0 until 11)
                    }) {
                        input.readInt().also { line ->
                            check(line in 0..10_000_000)
                        }
                    }
                } else emptyList()
                val event = DiagnosticEvent(
                    eventId = eventId,
                    occurredAt = occurredAt,
                    component = component,
                    code = code,
                    severity = severity,
                    exceptionType = exceptionType,
                    frames = frames,
                    screen = screen,
                    httpStatus = httpStatus,
                    count = count,
                    ownerContext = ownerContext,
                    ownerTag = ownerTag,
                    sourceTag = sourceTag,
                    detail = detail,
                    recordedBuild = recordedBuild,
                    context = context,
                    frameLines = frameLines,
                )
                check(ReportValidator.isValid(event))
                restoredEntries += event
            }
            // Reads five counters in constructor order; serialize writes them from toMap().values,
            // so that map's order must match this order.
            fun loss() = DiagnosticLoss(
                input.readLong(), input.readLong(), input.readLong(), input.readLong(), input.readLong(),
            ).also { check(it.isValid()) }
            // Older versions carry no counters and restore with empty totals and snapshot.
            if (version >= 4) {
                restoredTotals = loss()
                restoredSnapshot = loss()
            }
            // Leftover bytes mean a layout mismatch and are rejected.
            check(input.available() == 0)
            // Event ids must be unique, since merging, batching and acknowledge all find entries
            // by id.
            check(restoredEntries.map { it.eventId }.distinct().size == restoredEntries.size)
            // A batch may consist of loss counters only, without any events
            check(
                restoredBatchIds.distinct().size == restoredBatchIds.size &&
                    (restoredBatchId.isEmpty() == restoredBatchIds.isEmpty() ||
                        version >= 4 && restoredBatchId.isNotEmpty() && restoredBatchIds.isEmpty() &&
                        !restoredSnapshot.isEmpty),
            )
            // Together with the check above: batch id and id list are either both empty or both
            // set, except for a version 4 loss-only batch with an id, no events and a nonzero
            // snapshot; ids must be distinct, and each must name a restored event.
            check(restoredBatchIds.all { batchId -> restoredEntries.any { it.eventId == batchId } })
        }
        // Fields are replaced only after every check in the stream block has passed.
        entries.clear()
        entries.addAll(restoredEntries)
        retryCount = restoredRetryCount
        nextAttemptTime = restoredNextAttemptTime
        lastModified = restoredLastModified
        batchId = restoredBatchId
        batchIds = restoredBatchIds
        totals = restoredTotals
        snapshot = restoredSnapshot
        // acknowledge subtracts snapshot from totals, so their difference must itself be a valid
        // DiagnosticLoss.
        check((totals - snapshot).isValid())
        // Events that aged out while stored are dropped here and counted as expired, which may
        // also reset the pending batch.
        removeExpired(now)
    }

    @Synchronized
    @Throws(IOException::class)
    fun serialize(): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeInt(STORE_VERSION)
            stream.writeInt(retryCount)
            stream.writeLong(nextAttemptTime)
            stream.writeLong(lastModified)
            stream.writeUTF(batchId)
            stream.writeInt(batchIds.size)
            batchIds.forEach(stream::writeUTF)
            stream.writeInt(entries.size)
            entries.forEach { entry ->
                stream.writeUTF(entry.eventId)
                stream.writeLong(entry.occurredAt)
                stream.writeUTF(entry.component)
                stream.writeUTF(entry.code)
                stream.writeUTF(entry.severity)
                stream.writeUTF(entry.exceptionType)
                stream.writeInt(entry.frames.size)
                entry.frames.forEach(stream::writeUTF)
                stream.writeUTF(entry.screen)
                stream.writeInt(entry.httpStatus)
                stream.writeInt(entry.count)
                stream.writeUTF(entry.ownerContext)
                stream.writeUTF(entry.ownerTag)
                stream.writeUTF(entry.sourceTag)
                stream.writeUTF(entry.detail.message)
                stream.writeInt(entry.detail.causes.size)
                entry.detail.causes.forEach {
                    stream.writeUTF(it.exceptionType)
                    stream.writeUTF(it.message)
                }
                stream.writeInt(entry.recordedBuild ?: -1)
                // restore accepts only a fixed set of context keys and at most eleven of them.
                val context = entry.context.toNonEmptyMap()
                stream.writeInt(context.size)
                context.forEach { (key, value) ->
                    stream.writeUTF(key)
                    stream.writeUTF(value)
                }
                stream.writeInt(entry.frameLines.size)
                entry.frameLines.forEach(stream::writeInt)
            }
            listOf(totals, snapshot).forEach { loss ->
                loss.toMap().values.forEach(stream::writeLong)
            }
        }
        // Throws IllegalStateException when the blob exceeds MAX_STORE_BYTES; addEntry relies on
        // that failure to keep evicting.
        return output.toByteArray().also { check(it.size <= MAX_STORE_BYTES) }
    }

    @Synchronized
    fun addEntry(event: DiagnosticEvent, now: Long) {
        // Invalid events are dropped without being counted as a loss.
        if (!ReportValidator.isValid(event)) return
        removeExpired(now)
        // Merge into the most recent matching entry that is not part of the pending batch
        val existingIndex = entries.indices.lastOrNull { index ->
            val candidate = entries[index]
            // A candidate must be outside the pending batch, below 100 occurrences, share the
            // merge key and have occurred 0 to 300 before now; one dated after now never matches.
            candidate.eventId !in batchIds && candidate.count < 100 &&
                candidate.mergeKey == event.mergeKey && now - candidate.occurredAt in 0..300
        }
        if (existingIndex != null) {
            // The existing entry fills up to 100 and the remainder is appended: existing 95 plus
            // incoming 10 gives fill 5, the entry becomes 100, and a copy with count 5 is added.
            val fill = minOf(event.count, 100 - entries[existingIndex].count)
            entries[existingIndex] = entries[existingIndex].copy(count = entries[existingIndex].count + fill)
            if (fill < event.count) entries += event.copy(count = event.count - fill)
        } else entries += event
        // When every entry belongs to the pending batch, findOldestIndex returns -1 and the loop
        // stops.
        while (entries.size > 64) {
            removeEntry(findOldestIndex().takeIf { it >= 0 } ?: break, "capacity")
        }
        // Drop entries until the serialized store fits
        while (runCatching { serialize() }.isFailure) {
            // One entry is evicted per failed serialize; the method returns once nothing outside
            // the pending batch is left to evict.
            removeEntry(findOldestIndex().takeIf { it >= 0 } ?: return, "capacity")
        }
    }

    @Synchronized
    fun canAttempt(now: Long) = now >= nextAttemptTime

    @Synchronized
    fun timeUntilNextAttempt(now: Long) = maxOf(nextAttemptTime - now, 0L)

    @Synchronized
    fun scheduleRetry(now: Long) {
        // Saturates at 10, the same range restore accepts.
        retryCount = minOf(retryCount + 1, 10)
        // The delay doubles from 60 per failure and is capped at 21,600: retry 1 waits 60, retry 4
        // waits 480, and retry 10 would be 30,720 but waits 21,600.
        nextAttemptTime = now + minOf(21_600L, 60L * (1L shl (retryCount - 1)))
    }

    @Synchronized
    fun reset() {
        // Clears only the pending batch; entries, totals and backoff stay, so the next buildBatch
        // freezes a new batch with a fresh id.
        batchId = ""
        batchIds = emptyList()
        snapshot = DiagnosticLoss()
    }

    @Synchronized
    fun acknowledge(batch: DiagnosticBatch, now: Long) {
        // A stale or mismatched acknowledgment changes nothing.
        if (batch.id == batchId && batch.events.map { it.eventId } == batchIds) {
            entries.removeAll { it.eventId in batchIds }
            // Only losses frozen into the batch are subtracted; losses recorded after buildBatch
            // stay for the next batch.
            totals -= snapshot
            reset()
            retryCount = 0
            nextAttemptTime = now + 60L
        }
    }

    @Synchronized
    fun removeExpired(now: Long) {
        // Walks from the end so that removals do not shift entries not yet visited.
        entries.indices.reversed().forEach { index ->
            if (now - entries[index].occurredAt > 604_800L) removeEntry(index, "expired")
        }
        // If any event of the pending batch is gone, that batch cannot be resent unchanged, so it
        // is dropped and rebuilt later.
        if (batchIds.any { identifier -> entries.none { it.eventId == identifier } }) reset()
    }

    @Synchronized
    fun applyBinding(binding: DiagnosticBinding, now: Long): Boolean {
        val beforeCount = entries.size
        val beforeBatchId = batchId
        removeExpired(now)
        // Entries marked same_owner survive only while both tags equal the binding; the rest
        // become owner_change losses.
        entries.indices.reversed().forEach { index ->
            val event = entries[index]
            if (event.ownerContext == "same_owner") {
                if (event.ownerTag != binding.owner || event.sourceTag != binding.source) removeEntry(index, "owner_change")
            }
        }
        if (batchIds.any { identifier -> entries.none { it.eventId == identifier } }) reset()
        // Also true for expired removals and for a batch reset, since reset empties batchId.
        return entries.size != beforeCount || batchId != beforeBatchId
    }

    @Synchronized
    fun buildBatch(binding: DiagnosticBinding, now: Long): DiagnosticBatch? {
        applyBinding(binding, now)
        // Nothing is built while backoff is in effect.
        if (!canAttempt(now)) return null
        if (batchId.isEmpty()) {
            // A new batch takes the first six entries in list order and freezes the current totals
            // as its snapshot.
            val nextEntries = entries.take(6)
            if (nextEntries.isEmpty() && totals.isEmpty) return null
            val identifier = UUID.randomUUID().toString()
            batchId = identifier
            batchIds = nextEntries.map { it.eventId }
            snapshot = totals
        }
        // A pending batch is resent under the same id, with its events looked up in entries.
        val selected = batchIds.mapNotNull { identifier -> entries.find { it.eventId == identifier } }
        return selected.takeIf { it.isNotEmpty() || !snapshot.isEmpty }?.let {
            DiagnosticBatch(batchId, ArrayList(it), snapshot)
        }
    }

    /**
     * Every removal counts one row and the entry's occurrences as lost; the reason also increments
     * the matching counter for capacity, expired or owner_change, and any other reason increments
     * none of them.
     */
    fun removeEntry(index: Int, reason: String) {
        val removed = entries.removeAt(index)
        totals = totals.copy(
            rows = totals.rows + 1,
            occurrences = totals.occurrences + removed.count,
            capacity = totals.capacity + if (reason == "capacity") 1L else 0L,
            expired = totals.expired + if (reason == "expired") 1L else 0L,
            ownerChange = totals.ownerChange + if (reason == "owner_change") 1L else 0L,
        )
    }

    /**
     * Chooses the entry to evict, skipping pending batch entries: background delivery first, then
     * final, then the rest, with ties broken by lower credibility rank and then earlier
     * occurredAt.
     */
    fun findOldestIndex(): Int {
        return entries.indices
            .filterNot { entries[it].eventId in batchIds }
            .sortedWith(compareBy<Int> {
                when (entries[it].context.delivery) {
                    "background" -> 0
                    "final" -> 1
                    else -> 2
                }
            }.thenBy { entries[it].context.credibility.rank }.thenBy { entries[it].occurredAt })
            .firstOrNull() ?: -1
    }

    private companion object {
        const val STORE_VERSION = 4
        const val MAGIC = 1396982833
        const val MAX_STORE_BYTES = 131072
    }
}
