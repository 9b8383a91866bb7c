/*
 * Saves the current playback position in three places. First come the per-item progress value and
 * the resume pointers. Next an entry is recorded in the account's watch history, under the history
 * lock. Last, the continue-watching progress list is updated. It reads all of its inputs from the
 * player activity at the moment it runs and writes only through SessionStore, HistorySync and
 * LibraryStorage.
 */
package app.playback

import app.library.HistorySync
import app.library.LibraryStorage
import app.library.Operation
import app.library.SessionStore
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.ui.player.PlayerActivity

class SaveProgressTask(
    private val activity: PlayerActivity,
    private val positionMs: Long
) : () -> Unit {
    override fun invoke() {
        // lastSyncPosition is recorded before any storage call, so it is set even if a later write
        // fails.
        activity.lastSyncPosition = positionMs
        SessionStore.putString(activity.getProgressKey(), positionMs.toString())

        SessionStore.setResumePostId(activity.postId)
        // A blank episode id leaves the previously stored resume episode in place.
        if (activity.episodeId.isNotBlank()) SessionStore.setResumeEpisodeId(activity.episodeId)
        SessionStore.setResumeText(activity.channelTitle)

        val hPostId = activity.postId
        // The kind is "serie" when auto play is enabled and "movie" otherwise; the same rule is
        // applied to the progress entry below.
        val hKind = if (activity.autoPlayEnabled) "serie" else "movie"
        val hTitle = activity.channelTitle
        val hImage = activity.channelImage

        if (hPostId.isNotBlank()) {
            val historyItem = Library.Item(
                id = hPostId,
                type = hKind,
                title = hTitle,
                image = hImage,
                at = System.currentTimeMillis()
            )
            // Listeners and sync only run when the item was actually recorded.
            val recorded = synchronized(HistorySync.lock) {
                // The session, policy, history read and write, and the operation log all happen
                // under one lock, so concurrent recorders cannot interleave the read and the
                // write.
                val userId = HistorySync.currentSession()
                val policy = HistorySync.readPolicy(userId)
                if (policy.enabled && historyItem.id.isNotBlank()) {
                    // The item moves to the front and any older entry with the same id is dropped,
                    // so recording A into [B, A, C] gives [A, B, C].
                    val nextItems = listOf(historyItem) + HistorySync.readLibraryHistory(userId).filterNot {
                        it.id == historyItem.id
                    }
                    HistorySync.saveState(userId, policy, nextItems)
                    // The logged operation carries the item's own timestamp, so the history and
                    // the log agree on when it happened.
                    HistorySync.appendOperation(
                        userId,
                        Operation(
                            op = "record",
                            post_id = historyItem.id,
                            at = historyItem.at
                        )
                    )
                    true
                } else {
                    false
                }
            }
            if (recorded) {
                // Listeners and sync are triggered after the lock is released.
                HistorySync.notifyListeners()
                HistorySync.scheduleSync()
            }
        }

        val pId = activity.postId
        val pKind = if (activity.autoPlayEnabled) "serie" else "movie"
        val pTitle = activity.currentTitle.ifBlank { activity.channelTitle }
        val pImage = activity.channelImage
        val pEpisodeId = activity.episodeId
        // A blank source label falls back to the title built by the activity.
        val pEpisodeTitle = activity.sourceLabel.takeIf { it.isNotBlank() } ?: activity.buildEpisodeTitle()
        val pPosition = positionMs
        // With no player, the duration is stored as 0.
        val pDuration = activity.player?.duration ?: 0L
        val pAt = System.currentTimeMillis()

        val savedProgress = Library.Progress(
            id = pId,
            type = pKind,
            title = pTitle,
            image = pImage,
            ep = pEpisodeId,
            epTitle = pEpisodeTitle,
            pos = pPosition,
            dur = pDuration,
            at = pAt
        )

        val progressKey = SessionStore.accountKey("lib_progress_v1")
        val startedGeneration = SessionStore.sessionGeneration
        if (savedProgress.id.isNotBlank()) {
            if (HistorySync.getPolicy().enabled && startedGeneration == SessionStore.sessionGeneration) {
                val currentList = LibraryStorage.loadProgress(progressKey).toMutableList()
                val existingIndex = currentList.indexOfFirst { it.id == savedProgress.id }
                // A completed entry is only removed; it is never re-added, and the list is saved
                // only if it held that id.
                val isCompleted = LibraryStorage.isCompleted(savedProgress)

                if (isCompleted) {
                    if (existingIndex >= 0) {
                        currentList.removeAt(existingIndex)
                        LibraryStorage.saveProgress(progressKey, currentList)
                    }
                } else if (savedProgress.pos >= 45_000L) {
                    if (existingIndex >= 0) {
                        currentList.removeAt(existingIndex)
                    }
                    // The newest entry goes first and the list is capped at 60. Adding a new id to
                    // 60 entries gives 61, and the last one is dropped.
                    currentList.add(0, savedProgress)
                    while (currentList.size > 60) {
                        currentList.removeAt(currentList.size - 1)
                    }
                    LibraryStorage.saveProgress(progressKey, currentList)
                }
            }
        }

    }
}
