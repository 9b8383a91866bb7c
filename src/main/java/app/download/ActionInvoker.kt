/*
 * Runs one of five callbacks chosen by kind, casting owner, extra and both arguments to what that
 * kind expects. Kind 0 records a track's format and fresh sample stats, and rejects a track that
 * was added twice or whose format changed. Kinds 1 and 3 start playback of an episode from the
 * detail screen, each with its own way of picking the title. Kind 2 starts a download for an
 * episode. Any other kind stores a loaded ad in a preload cache that holds at most three entries.
 */
package app.download

import androidx.media3.common.Format
import app.ads.AdEventTracker
import app.ads.AdManager
import app.detail.DetailCallbacks
import app.detail.EpisodeRow
import app.download2.DownloadDialogs
import app.download2.startDownload
import app.download2.StartAction
import app.library.SessionStore
import app.artwork.ViewUtils
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.detail.DetailActivity
import java.io.IOException
import com.garvenix.orgs.R

/** Several two-argument callbacks in one function object; [kind] picks the one that runs. */
internal class ActionInvoker(
    val owner: Any?,
    val kind: Int,
    val extra: Any?,
) : (Any?, Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? {
        // If owner, extra or an argument has the wrong type for the kind, the cast throws
        // ClassCastException before any work is done.
        when (kind) {
            0 -> {
                val trackIndex = first as Int
                val format = second as Format
                val added = owner as LinkedHashMap<Int, SampleStats>
                // Being present in added is enough to fail, even when the new format equals the
                // one already recorded.
                if (added.containsKey(trackIndex)) {
                    throw IOException("download_gallery_tracks_unsupported")
                }
                val seen = extra as LinkedHashMap<Int, Format>
                val previous = seen[trackIndex]
                // A track may not change its format once seen.
                if (previous != null && (previous.sampleMimeType != format.sampleMimeType || previous.width != format.width || previous.height != format.height ||
                        previous.sampleRate != format.sampleRate || previous.channelCount != format.channelCount || previous.frameRate != format.frameRate ||
                        !previous.initializationDataEquals(format))
                ) {
                    throw IOException("download_gallery_format_changed")
                }
                // Only the first format is stored, so later checks always compare against the
                // format the track was first seen with.
                if (!seen.containsKey(trackIndex)) {
                    seen[trackIndex] = format
                }
                added[trackIndex] = SampleStats(format)
            }
            1 -> {
                val episode = first as Episode
                second as Int
                val sources = episode.sources
                // A missing preference becomes an empty string, so the episode title is used
                // unless non-blank resume text was saved.
                val saved = SessionStore.sp.getString(SessionStore.accountKey("resume_text"), "") ?: ""
                val title = if (saved.isBlank()) episode.title else saved
                (owner as DetailActivity).playSources(extra as String, title, sources)
            }
            2 -> {
                val episode = first as Episode
                val season = second as Int
                val number = episode.number
                val activity = owner as DetailActivity
                val onResult = DetailCallbacks(activity, 5)
                val poster = extra as Poster
                // The download only goes ahead when the activity resolves to a host that is
                // neither destroyed nor finishing; otherwise onResult receives false.
                val host = DownloadDialogs.findActivity(activity) as? androidx.appcompat.app.AppCompatActivity
                if (host != null && !host.isDestroyed && !host.isFinishing) {
                    val list = ArrayList(DownloadDialogs.filterPlayableSources(episode.sources))
                    // With no downloadable sources, a message is shown and onResult receives
                    // false, so the caller always gets an answer.
                    if (list.isEmpty()) {
                        ViewUtils.showToast(host, host.getString(R.string.action_invoker_toast))
                        onResult.invoke(false)
                    } else {
                        // The key joins poster id, season and episode number, e.g. id 7, season 2,
                        // episode 5 gives "e:7:2:5".
                        DownloadDialogs.startDownload(
                            activity,
                            "e:" + poster.id + ":" + season + ":" + number,
                            StartAction(host, poster, list, episode, season, number, onResult),
                        )
                    }
                } else {
                    onResult.invoke(false)
                }
            }
            3 -> {
                val episode = first as Episode
                second as Int
                val sources = episode.sources
                val row = extra as EpisodeRow
                val id = row.episode.id
                val activity = owner as DetailActivity
                // The poster title is used even when blank; the row title is used only when there
                // is no poster title, and the indexed resource string only when that row title is
                // blank.
                var title = activity.post?.title
                if (title == null) {
                    title = row.episode.title
                    if (title.isBlank()) {
                        title = activity.getString(R.string.number_str, row.number)
                    }
                }
                activity.playSources(id, title, sources)
            }
            else -> {
                val tracker = owner as AdEventTracker
                val key = extra as String
                val net = second as String
                val ad = first as Any
                tracker.reportLoad()
                AdManager.adTrackers[ad] = tracker
                val now = System.currentTimeMillis()
                val cache = AdManager.preloadedAds
                synchronized(cache) {
                    // Eviction removes the entry with the smallest load time; with entries loaded
                    // at 100, 200 and 300, the one at 100 goes before the new ad is stored.
                    if (cache.size >= 3) {
                        // Evict the entry loaded longest ago.
                        val oldest = cache.entries.minByOrNull { it.value.third }?.key
                        if (oldest != null) {
                            AdManager.preloadedAds.remove(oldest)
                        }
                    }
                    AdManager.preloadedAds[key] = Triple(ad, net, now)
                }
                // The last-ad fields are written outside the lock, after the cache update, and
                // loading is marked finished.
                AdManager.lastAd = ad
                AdManager.lastLoadedAt = now
                AdManager.lastNet = net
                AdManager.lastKey = key
                AdManager.isLoading.set(false)
                AdManager.log("INTER preloaded net=" + net)
            }
        }
        return Unit
    }
}
