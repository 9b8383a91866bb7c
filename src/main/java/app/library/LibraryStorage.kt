/*
 * Persists saved library items and watch progress as JSON strings in SessionStore, turning posters
 * into library items when saving. Saved items live under the account-scoped lib_saved_v1 key and
 * are always loaded, changed and rewritten as a whole list. Progress lists use keys the caller
 * supplies. Pruning and clearing load a list, filter it and write back what survives. History
 * syncing runs under HistorySync's lock.
 */
package app.library

import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.model.Poster
import java.lang.reflect.Type
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LibraryStorage {
    internal val gson = Gson()

    /**
     * If primaryTitle is blank, title is used instead. savedAt is taken from the caller.
     */
    fun toLibraryItem(p: Poster, savedAt: Long): Library.Item = Library.Item(
        p.id,
        p.type,
        p.primaryTitle.ifBlank { p.title },
        p.titleAr,
        p.titleEn,
        p.image,
        p.cover,
        p.year,
        p.imdb,
        savedAt,
    )

    internal val itemListType: Type = object : TypeToken<List<Library.Item>>() {}.type
    private val progressListType: Type = object : TypeToken<List<Library.Progress>>() {}.type

    fun pruneOldProgress(days: Int, key: String) {
        // Zero days means keep everything. Otherwise, days = 30 gives a cutoff 2,592,000,000 ms
        // before now, and an entry whose at equals the cutoff is kept.
        if (days == 0) return
        val cutoff = System.currentTimeMillis() - days.toLong() * 86_400_000L
        saveProgress(key, loadProgress(key).filterTo(ArrayList()) { it.at >= cutoff })
    }

    fun loadSavedItems(): ArrayList<Library.Item> {
        val key = SessionStore.accountKey("lib_saved_v1")
        // A missing key and malformed JSON both give an empty list, so callers never see a parse
        // error.
        val json = SessionStore.getString(key, null) ?: return arrayListOf()
        val items = runCatching { gson.fromJson<List<Library.Item>>(json, itemListType) }.getOrNull()
        return items?.let { ArrayList(it) } ?: arrayListOf()
    }

    fun saveSavedItems(items: List<Poster>) {
        val now = System.currentTimeMillis()
        // Blank ids are dropped before indexing, and each savedAt is now minus the index. With now
        // = 1000, three items get 1000, 999 and 998, which keeps list order in strictly decreasing
        // timestamps.
        val stored = items.filter { it.id.isNotBlank() }.mapIndexed { i, p -> toLibraryItem(p, now - i) }
        SessionStore.putString(SessionStore.accountKey("lib_saved_v1"), gson.toJson(stored, itemListType))
    }

    fun isSavedItem(id: String): Boolean {
        if (id.isBlank()) return false
        return loadSavedItems().any { it.id == id }
    }

    fun toggleSavedItem(p: Poster): Boolean {
        if (p.id.isBlank()) return false
        val current = loadSavedItems()
        val isSaved = current.any { it.id == p.id }
        // Saving puts the item at the front. Unsaving removes every entry with that id.
        if (isSaved) current.removeAll { it.id == p.id } else current.add(0, toLibraryItem(p, System.currentTimeMillis()))
        SessionStore.putString(SessionStore.accountKey("lib_saved_v1"), gson.toJson(current, itemListType))
        // Returns the new state: true means the poster is now saved.
        return !isSaved
    }

    fun loadProgress(key: String): List<Library.Progress> {
        // The key is used exactly as given, so the caller must include any account prefix.
        val json = SessionStore.sp.getString(key, null) ?: return emptyList()
        return runCatching { gson.fromJson<List<Library.Progress>>(json, progressListType) }.getOrNull() ?: emptyList()
    }

    fun saveProgress(progressKey: String, progress: List<Library.Progress>) {
        val json = gson.toJson(progress, progressListType)
        SessionStore.sp.edit().putString(progressKey, json).apply()
    }

    /** Clears all watch progress of the current owner. */
    fun clearAllProgress() = clearProgressFor(HistorySync.currentSession().prefKey, null)

    /** Clears the watch progress of one title for the current owner. */
    fun deleteProgress(id: String) = clearProgressFor(HistorySync.currentSession().prefKey, setOf(id))

    /** Removes one entry from the watch history (HistorySync.removeItems). */
    fun deleteItem(item: Library.Item) = HistorySync.removeItems(listOf(item.id))

    /** Clears watch progress for specific ids, or all entries when ids is null. */
    fun clearProgressFor(ownerPrefix: String, ids: Set<String>?) {
        // Progress and the resume pointers are read before anything is removed, because the
        // episode keys and the resume check below depend on them.
        val progressKey = ownerPrefix + "lib_progress_v1"
        val progress = loadProgress(progressKey)
        val resumeId = SessionStore.sp.getString(ownerPrefix + "resume_post_id", "") ?: ""
        val resumeEpisodeId = SessionStore.sp.getString(ownerPrefix + "resume_episode_id", "") ?: ""
        if (ids == null) {
            // Wiping everything is only allowed for a well-formed account prefix.
            require(Regex("account_v2_(guest|[a-f0-9]{64})_").matches(ownerPrefix))
            val editor = SessionStore.sp.edit()
            // Removes every per-title and per-episode key under the prefix, such as prefix +
            // prog_42 and prefix + prog_42_7.
            SessionStore.sp.all.keys.filter { key -> key.startsWith(ownerPrefix + "prog_") }.forEach { editor.remove(it) }
            editor.apply()
        } else {
            ids.forEach { id ->
                SessionStore.sp.edit().remove(ownerPrefix + "prog_" + id).apply()
            }
            // Episode keys add _ and the episode id to the title key. The episode ids come from
            // the loaded progress list.
            val episodeIds = progress.filter { it.id in ids && it.ep.isNotBlank() }
            episodeIds.forEach { item ->
                SessionStore.sp.edit().remove(ownerPrefix + "prog_" + item.id + "_" + item.ep).apply()
            }
            // The resume episode may have no entry in the progress list, so its key is removed
            // separately.
            if (resumeId in ids && resumeEpisodeId.isNotBlank()) {
                SessionStore.sp.edit().remove(ownerPrefix + "prog_" + resumeId + "_" + resumeEpisodeId).apply()
            }
        }
        // Resume pointers are cleared when everything is wiped or when their title is among the
        // ids.
        if (ids == null || resumeId in ids) {
            SessionStore.sp.edit().remove(ownerPrefix + "resume_post_id").apply()
            SessionStore.sp.edit().remove(ownerPrefix + "resume_episode_id").apply()
            SessionStore.sp.edit().remove(ownerPrefix + "resume_text").apply()
        }
        if (ids == null) {
            SessionStore.sp.edit().remove(progressKey).apply()
        } else {
            // An empty ids set removes nothing and rewrites the list unchanged.
            saveProgress(progressKey, progress.filterTo(ArrayList()) { it.id !in ids })
        }
    }

    /**
     * The lock is held across read, filter and write, so the pruned history cannot interleave with
     * another update under the same lock.
     */
    fun syncSavedItems(): List<Library.Item> = synchronized(HistorySync.lock) {
        val user = HistorySync.currentSession()
        val policy = HistorySync.readPolicy(user)
        val items = HistorySync.readLibraryHistory(user)
        val recent = HistorySync.filterRecent(policy.retentionDays, items)
        // The list is written back only when filtering dropped entries.
        if (items.size != recent.size) HistorySync.saveState(user, policy, recent)
        recent
    }

    fun getRecentProgress(): ArrayList<Library.Progress> {
        val retentionDays = HistorySync.getPolicy().retentionDays
        // Zero retention means no time limit: a Long.MIN_VALUE cutoff lets every timestamp pass.
        val cutoff = if (retentionDays == 0) Long.MIN_VALUE else System.currentTimeMillis() - retentionDays * 86_400_000L
        return loadProgress(SessionStore.accountKey("lib_progress_v1")).filterTo(ArrayList()) { !isCompleted(it) && it.at >= cutoff }
    }

    // Finished at 95%, or within the last two minutes of a video at least ten minutes long.
    fun isCompleted(progress: Library.Progress): Boolean {
        // A zero or negative duration never counts as complete. For dur = 1,000,000 ms, pos
        // 880,000 completes by the two-minute rule, before the 95% mark of 950,000. For dur =
        // 300,000 ms only the 95% rule applies, so completion starts at pos 285,000.
        if (progress.dur <= 0) return false
        return progress.pos >= (progress.dur * 0.95).toLong() ||
            (progress.dur >= 600_000L && progress.dur - progress.pos <= 120_000L)
    }

    // --- shellb ---
    /** Removes the current account's whole progress list. */
    fun clearAllProgress() {
        SessionStore.sp.edit().remove(SessionStore.accountKey("lib_progress_v1")).apply()
    }

    /** Removes the current account's progress entry [id]; the list is rewritten only when it held it. */
    fun deleteProgress(id: String) {
        val key = SessionStore.accountKey("lib_progress_v1")
        val list = loadProgress(key).toMutableList()
        if (list.removeAll { it.id == id }) saveProgress(key, ArrayList(list))
    }

    /** Removes [item] from the stored history through HistorySync. */
    fun deleteItem(item: Library.Item) {
        HistorySync.removeItems(listOf(item.id))
    }
}
