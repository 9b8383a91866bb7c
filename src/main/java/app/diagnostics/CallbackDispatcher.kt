/*
 * Runs one of many small behaviours on a single argument. An integer kind, fixed at construction,
 * picks the behaviour, and the target object supplies the state that behaviour acts on. Both
 * values are untyped, so each branch casts p1 and target to the types it expects; a wrong pairing
 * fails with a ClassCastException only when the callback is invoked. The branches cover crash
 * recording, stack-frame filtering, download connection and file bookkeeping, screen navigation,
 * badge dialogs and view visibility. Most branches return Unit, while kinds 1, 2, 4, 7, 20 and the
 * default return a frame, Boolean, View or the called method's result.
 */
package app.diagnostics

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.AtomicFile
import android.view.View
import android.widget.TextView
import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.NameBadge
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.UserReport
import com.garvenix.orgs.data.remote.Community.Profile
import com.garvenix.orgs.data.remote.Repo.ListResult
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.SplashActivity
import com.garvenix.orgs.ui.account.ReportThreadActivity
import com.garvenix.orgs.ui.account.ReportsActivity
import com.garvenix.orgs.ui.actor.ActorActivity
import com.garvenix.orgs.ui.actor.ActorsActivity
import com.garvenix.orgs.ui.catalog.SectionActivity
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.company.CompaniesActivity
import com.garvenix.orgs.ui.company.CompanyActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.library.MyRatingsActivity
import com.garvenix.orgs.ui.matches.MatchActivity
import com.garvenix.orgs.ui.radio.RadioActivity
import app.artwork.WatchTarget
import app.artwork.WatchUrlParser
import app.artwork.setVisible
import app.artwork.showToast
import app.base.ActivityBase
import app.download.Asset
import app.download.DownloadUtils
import app.detail.DetailUtils
import app.download.ConnectionDisconnector
import app.home.BannerViewHolder
import app.home.BlockViewHolder
import app.home.FooterViewHolder
import app.jobs.ActivityLauncher
import app.library.SessionStore
import app.playback.PlaybackLoader
import app.ui2.NameBadgeLoader
import app.ui2.ScopeKey
import app.ui2.UserBadgePainter
import kotlin.jvm.internal.Ref
import java.net.HttpURLConnection

/**
 * Single-argument callback whose behaviour is selected by [kind] and applied to [target].
 */
class CallbackDispatcher(
    private val kind: Int,
    private val target: Any
) : Function1<Any?, Any?> {

    /**
     * Binds kind 1, so the predicate becomes the target that the stack-frame filter branch
     * consults.
     */
    constructor(isAllowedClass: (String, String) -> Boolean) : this(1, isAllowedClass)

    /**
     * Casts to generic types such as the function type, Set, List and Collection check only the
     * raw type, so a wrong element type surfaces later, when elements are used.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                // Kind 0 records the Throwable as a fatal uncaught runtime event and passes
                // recordedVia = true, so the store is written at once.
                val throwable = p1 as Throwable
                (target as Diagnostics).recordEvent(
                    AnalyticsArea.RUNTIME,
                    AnalyticsEvent.UNCAUGHT,
                    Severity.FATAL,
                    throwable,
                    recordedVia = true
                )
                Unit
            }

            1 -> {
                val isAllowedClass = target as (String, String) -> Boolean
                val element = p1 as StackTraceElement
                // sanitize is given a limit of 128; if it returns an empty name, the frame is
                // rejected below, and a null method name becomes empty.
                val className = ReportValidator.sanitize(128, element.className)
                val methodName = element.methodName.orEmpty()
                // The frame is dropped when the method name is over 64 characters or fails the
                // member-name pattern, or when "class#method" would exceed 160 characters; for
                // example, a 120-character class and a 40-character method give 161 and are
                // rejected.
                if (className.isEmpty() || methodName.length > 64 ||
                    !ReportValidator.MEMBER_NAME_PATTERN.matches(methodName) ||
                    className.length + methodName.length + 1 > 160
                ) {
                    null
                } else {
                    // Any exception from the predicate counts as not allowed, so a faulty
                    // predicate drops the frame instead of aborting the report.
                    val allowed = runCatching {
                        isAllowedClass(className, methodName)
                    }.getOrDefault(false)
                    if (allowed) {
                        // Line numbers outside 1..10,000,000 are stored as 0, which includes the
                        // negative values Java uses for unknown or native frames.
                        StackFrame(
                            "$className#$methodName",
                            element.lineNumber.takeIf { it in 1..10_000_000 } ?: 0
                        )
                    } else {
                        null
                    }
                }
            }

            // Kind 2 returns true when the event's id is one of the filter's ids.
            2 -> (p1 as DiagnosticEvent).eventId in (target as EventBatchStore).batchIds
            3 -> {
                val connection = p1 as HttpURLConnection
                val service = target as DownloadService
                // The connection is removed from both tracking collections before the disconnect
                // is scheduled, so later bookkeeping no longer sees it even if scheduling fails.
                service.connections.remove(connection)
                service.connectionOwners.remove(connection)
                // Disconnecting may block, so it runs off the caller's thread; failures are ignored
                runCatching {
                    DownloadService.cleanupExecutor.execute(ConnectionDisconnector(service, connection, 1))
                }
                Unit
            }

            // Kind 4 persists the given set of download ids through the context and returns
            // whatever persistDownloads returns.
            4 -> DownloadUtils.persistDownloads(target as Context, p1 as Set<Int>, true)
            5 -> {
                // Kind 5 replaces the file contents with the bytes, and a null argument deletes
                // the file instead.
                val data = p1 as ByteArray?
                val file = target as AtomicFile
                if (data == null) {
                    file.delete()
                } else {
                    // AtomicFile writes to a separate new file, and the sync forces those bytes to
                    // disk before finishWrite swaps it in, so a crash leaves either the old or the
                    // new contents.
                    val stream = file.startWrite()
                    try {
                        stream.write(data)
                        stream.fd.sync()
                        file.finishWrite(stream)
                    } catch (error: Exception) {
                        // On failure the partial new file is discarded, the previous contents are
                        // kept, and the exception is rethrown to the caller.
                        file.failWrite(stream)
                        throw error
                    }
                }
                Unit
            }

            6 -> {
                // Kind 6 treats range.first as the start offset and range.second as the length,
                // with an inclusive end: start 100 and length 50 give "bytes=100-149". Assets
                // without a range request the whole resource.
                val connection = p1 as HttpURLConnection
                (target as Asset).range?.let { range ->
                    connection.setRequestProperty("Range", "bytes=${range.first}-${range.first + range.second - 1}")
                }
                Unit
            }

            // Kind 7 looks up a descendant view by id and may return null.
            7 -> (target as View).findViewById<View>(p1 as Int)
            8 -> {
                val link = p1 as WatchTarget
                val context = target as MainActivity
                // Both a null resolution and an unrecognised type end in IllegalStateException, so
                // no activity starts for them and the caller must expect the throw. Series and
                // movies share the detail screen, with the episode id passed for highlighting.
                val resolved = WatchUrlParser.createTarget(link.type, link.id, link.episode)
                val intent = if (resolved == null) {
                    null
                } else {
                    when (resolved.type) {
                        "series", "movie" -> DetailUtils.detailIntent(context, resolved.id, null, null, null, null)
                            .putExtra("highlight_episode_id", resolved.episode)

                        "match" -> MatchActivity.newIntent(context, Match(resolved.id))
                        "radio" -> Intent(context, RadioActivity::class.java).apply {
                            putExtra("radio_channel_id", resolved.id)
                            putExtra("radio_channel_title", "")
                            putExtra("radio_channel_image", "")
                        }

                        "channel" -> Intent(context, ChannelActivity::class.java).apply {
                            putExtra("channel_id", resolved.id)
                            putExtra("channel_title", "")
                            putExtra("channel_image", "")
                        }

                        else -> null
                    }
                } ?: throw IllegalStateException("Invalid public target")
                context.startActivity(intent)
                Unit
            }

            9 -> {
                // Kind 9 acts only while the splash screen is active and the intro has not been
                // skipped.
                val enabled = p1 as Boolean
                val activity = target as SplashActivity
                if (!activity.paused && !activity.isFinishing && !activity.isDestroyed && !activity.introSkipped) {
                    if (enabled) {
                        activity.intro.start()
                    } else {
                        val intro = activity.intro
                        // Rebases the start time so elapsed progress is kept: at uptime 5000 with
                        // 1200 ms elapsed, startTime becomes 3800.
                        intro.startTime = SystemClock.uptimeMillis() - intro.elapsed
                        intro.pendingFrame = null
                    }
                }
                Unit
            }

            10 -> {
                // Kind 10 shows the profile's badge, subscription and id, using the tapped view's
                // context.
                UserBadgePainter.showBadgeDetails(
                    context = (p1 as TextView).context,
                    badge = (target as Profile).name_badge,
                    subscription = target.subscribed,
                    reviewer = target.username.orEmpty()
                )
                Unit
            }

            11 -> {
                // Kind 11 opens the report thread and passes the id as a string extra.
                val report = p1 as UserReport
                val context = target as ReportsActivity
                context.startActivity(
                    Intent(context, ReportThreadActivity::class.java).putExtra("report_id", report.id.toString())
                )
                Unit
            }

            12 -> {
                // Kinds 12, 14, 18 and 24 hand the poster to the owning activity's openPoster, and
                // kind 13 does the same with openActor.
                val poster = p1 as Poster
                ActivityLauncher.openPoster(target as ActorActivity, poster)
                Unit
            }

            13 -> {
                val actor = p1 as Actor
                ActivityLauncher.openActor(target as ActorsActivity, actor)
                Unit
            }

            14 -> {
                val poster = p1 as Poster
                ActivityLauncher.openPoster(target as SectionActivity, poster)
                Unit
            }

            15 -> {
                val view = p1 as TextView
                val current = target as ScopeKey
                // The last loaded badge is shown only while this key is still the loader's current
                // key, so a tap on a stale view does nothing. A stored user id must also be
                // present.
                if (current == NameBadgeLoader.currentKey()) {
                    val currentUser = SessionStore.sp.getString("user_id", "").orEmpty()
                    if (currentUser.isNotEmpty()) {
                        UserBadgePainter.showBadgeDetails(
                            context = view.context,
                            badge = NameBadgeLoader.lastBadge,
                            subscription = null,
                            reviewer = current.user
                        )
                    }
                }
                Unit
            }

            16 -> {
                // Kind 16 shows a fixed badge with no subscription and an empty reviewer.
                UserBadgePainter.showBadgeDetails(
                    context = (p1 as TextView).context,
                    badge = target as NameBadge,
                    subscription = null,
                    reviewer = ""
                )
                Unit
            }

            17 -> {
                val company = p1 as Company
                val context = target as CompaniesActivity
                // Companies with id 0 are ignored; any other company opens its screen with the id
                // and display name.
                if (company.id != 0) {
                    context.startActivity(
                        Intent(context, CompanyActivity::class.java)
                            .putExtra("company_id", company.id)
                            .putExtra("company_name", company.displayName)
                    )
                }
                Unit
            }

            18 -> {
                val poster = p1 as Poster
                ActivityLauncher.openPoster(target as CompanyActivity, poster)
                Unit
            }

            19 -> {
                // Kind 19 shows the toast only when the flag is true.
                if (p1 as Boolean) {
                    val activity = target as ActivityBase
                    showToast(activity, activity.getString(2131886501))
                }
                Unit
            }

            // Kind 20 removes the listed download ids and returns whatever removeDownloads
            // returns.
            20 -> DownloadUtils.removeDownloads(p1 as Context, target as List<Int>)

            21 -> {
                val hideLabels = p1 as Boolean
                val label = (target as BlockViewHolder).binding.initials as TextView
                // Kinds 21 and 22 use GONE rather than INVISIBLE, so a hidden label also gives up
                // its layout space; true hides it.
                label.visibility = if (hideLabels) View.GONE else View.VISIBLE
                Unit
            }

            22 -> {
                val hideLabels = p1 as Boolean
                val label = (target as BannerViewHolder).binding.initials as TextView
                label.visibility = if (hideLabels) View.GONE else View.VISIBLE
                Unit
            }

            23 -> {
                val loading = p1 as Boolean
                (target as FooterViewHolder).binding.initials.setVisible(!loading)
                Unit
            }

            24 -> {
                val poster = p1 as Poster
                ActivityLauncher.openPoster(target as MyRatingsActivity, poster)
                Unit
            }

            25 -> {
                val index = p1 as Int
                (target as PlaybackLoader).onSourceSelected(index)
                Unit
            }

            26 -> {
                val channel = p1 as Channel
                (target as RadioActivity).changeChannel(channel)
                Unit
            }

            27 -> {
                val result = p1 as ListResult<*>
                (target as Ref.BooleanRef).element = result.ok
                Unit
            }

            28 -> {
                val bitmap = target as Bitmap
                // Kind 28 skips bitmaps that are already recycled.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                Unit
            }

            else -> {
                // Every other kind, including negatives and values above 28, is treated as a
                // membership test: it returns true when the download's id is in the target
                // collection.
                val download = p1 as Progress
                download.id in (target as Collection<String>)
            }
        }
    }
}
