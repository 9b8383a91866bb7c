package app.panel

import app.download.DiskCacheWrapper

/**
 * Holds a single catalogue body for one owner and fingerprint. The entry
 * expires after [maxAgeMillis]; stores made against an older version are
 * ignored.
 */
class CatalogueCache(
    private val maxAgeMillis: Long,
) {
    private var entry: DiskCacheWrapper? = null
    private var version: Long = 0L
    private var policy: ExecutionPolicy? = null

    @Synchronized
    fun currentVersion(): Long = version

    /** Causes the next lookup to miss and starts a new version. */
    @Synchronized
    fun invalidate() {
        entry = null
        version += 1L
    }

    /** A change of policy drops the entry and starts a new version. */
    @Synchronized
    fun updatePolicy(newPolicy: ExecutionPolicy?) {
        val p = policy ?: entry?.lock as ExecutionPolicy?
        if (p != null && p != newPolicy) {
            entry = null
            version += 1L
        }
        policy = newPolicy
    }

    /** Returns the body for a matching, unexpired entry; otherwise drops the entry. */
    @Synchronized
    fun lookup(nowMillis: Long, owner: String, entries: String?): String? {
        val current = entry ?: return null
        if (owner != current.helper || entries != current.entries ||
            nowMillis < current.generation || nowMillis - current.generation >= maxAgeMillis
        ) {
            entry = null
            return null
        }
        return current.state as String?
    }

    /** Replaces the entry when [generation] still equals the current version. */
    @Synchronized
    fun store(
        owner: String,
        fingerprint: String,
        policy: ExecutionPolicy,
        baseUrl: String,
        storedAtMillis: Long,
        generation: Long,
    ) {
        if (owner.isBlank() || fingerprint.isBlank() || storedAtMillis < 0L ||
            baseUrl.toByteArray(Charsets.UTF_8).size > 4194304
        ) {
            throw InvalidResponseException()
        }
        if (generation != version) return
        this.policy = policy
        val stored = DiskCacheWrapper()
        stored.helper = owner
        stored.entries = fingerprint
        stored.lock = policy
        stored.state = baseUrl
        stored.generation = storedAtMillis
        entry = stored
    }

    override fun toString() = "NativeCatalogueCache([redacted])"
}
