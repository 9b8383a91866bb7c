/*
 * ActionThunk packs a receiver, a payload and an integer selector into one no-argument callable,
 * so each deferred action can be passed around as a plain function value. Each branch casts
 * receiver and payload to the types it expects, so a mismatched pair fails with ClassCastException
 * only when invoke runs. The result is whatever the branch yields: Unit, a Boolean, the file
 * bytes, null, or the return value of the called method. Any kind outside 0..19, including
 * negative values, falls through to the stop action.
 * Kinds 2, 5, 8, 9, 13, 15 and 18, that nothing builds and whose members exist nowhere (or in an obfuscated library form), are not kept.
 */
package app.download

import android.content.Intent
import android.util.AtomicFile
import android.widget.EditText
import app.diagnostics.CallbackDispatcher
import app.cast.CastDevicePicker
import app.cast.DlnaRenderer
import app.voice.CompanionJsBridge
import app.download2.DownloadsFragment
import app.home.ButtonViewHolder
import app.home.HomeAdapter
import app.home.HomeSectionAdapter
import app.home.ItemViewHolder
import app.settings.UiOrUnregisterAction
import app.playback.PlaybackLoader
import app.library.HistorySync
import app.library.SessionStore
import app.auth.PlaybackTracker
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.SubscriptionPlan
import com.garvenix.orgs.data.remote.ServerResolver
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.SubscriptionActivity
import com.garvenix.orgs.ui.companion.SahrawyActivity
import com.garvenix.orgs.ui.home.QuickBrowseActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.ui.points.PointsActivity
import java.io.File
import java.net.HttpURLConnection
import org.json.JSONObject

// Runs one of several deferred actions chosen by [kind] on the given receiver and payload.
class ActionThunk(
    private val receiver: Any?,
    private val kind: Int,
    private val payload: Any?,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                (receiver as ConnectionRegistry).closeConnection(payload as HttpURLConnection)
            }
            // The read runs when either the file or its ".bak" sibling exists, which covers the
            // case where only AtomicFile's backup remains. When neither exists the branch returns
            // null rather than attempting the read.
            1 -> {
                (receiver as File).let { file ->
                    if (
                        file.exists() ||
                        File(file.path + ".bak").exists()
                    ) {
                        (payload as AtomicFile).readFully()
                    } else {
                        null
                    }
                }
            }
            3 -> {
                (receiver as MainActivity).let { act ->
                    if (act.pendingIntent === payload as android.content.Intent?) {
                        act.pendingIntent = null
                    }
                }
            }
            4 -> {
                (receiver as SubscriptionActivity).let { act ->
                    act.refresh()
                    val me = SessionStore.sp.getString("user_id", "").orEmpty()
                    if (me.isNotEmpty()) {
                        act.selectPlan(payload as SubscriptionPlan)
                    }
                }
            }
            6 -> {
                (receiver as CompanionJsBridge).let { b ->
                    if (b.isReady()) {
                        (payload as SahrawyActivity).let { act ->
                            if (act.destroyWebView(b.container, b.webView)) {
                                act.setupWebView(b.container)
                            }
                        }
                    }
                }
            }
            7 -> {
                (receiver as androidx.appcompat.app.AppCompatActivity).let { act ->
                    act.startActivity(
                        Intent(act, SahrawyActivity::class.java).also { intent ->
                            (payload as JSONObject?)?.let { public ->
                                intent.putExtra("public_work", public.toString())
                            }
                        },
                    )
                }
            }
            10 -> {
                (receiver as ItemViewHolder).let { holder ->
                    val position = holder.bindingAdapterPosition
                    // Position -1 skips the click. getOrNull guards against stale indexes, and
                    // only HomeButton items reach pendingHolder, which may be null.
                    if (position != -1) {
                        (payload as HomeAdapter).let { adapter ->
                            adapter.items.getOrNull(position)
                                ?.takeIf { it is HomeButton }
                                ?.let { adapter.pendingHolder?.invoke(it as HomeButton) }
                        }
                    }
                }
            }
            11 -> {
                (receiver as QuickBrowseActivity)
                    .showLoading(payload as String)
            }
            12 -> {
                (receiver as ButtonViewHolder).let { holder ->
                    val position = holder.bindingAdapterPosition
                    if (position != -1) {
                        (payload as HomeSectionAdapter).let { adapter ->
                            val item = (adapter.primary as List<HomeButton>)[position]
                            (adapter.items as (HomeButton) -> Unit)(item)
                        }
                    }
                }
            }
            14 -> {
                (receiver as PlaybackLoader)
                    .onSourceSelected(ServerResolver.selectIndex(-1, -1, payload as List<com.garvenix.orgs.data.model.Source>))
            }
            16 -> {
                (receiver as PointsActivity).let { act ->
                    !act.isFinishing &&
                        !act.isDestroyed &&
                        (act.lifecycle.currentState.let { it < androidx.lifecycle.Lifecycle.State.STARTED } != true) &&
                        (payload as () -> Boolean).invoke()
                }
            }
            17 -> {
                (receiver as HashSet<String>).remove((payload as Comment).id)
                Unit
            }
            19 -> {
                (receiver as CastDevicePicker).let { picker ->
                    picker.dismiss()
                    picker.onDismissRequested(payload as DlnaRenderer)
                }
            }
            else -> {
                (receiver as CastDevicePicker).let { picker ->
                    picker.dismiss()
                    // The stop path also dismisses first, then passes the payload to
                    // onStopRequested.
                    picker.onStopRequested(payload as androidx.mediarouter.media.MediaRouter.RouteInfo)
                }
            }
        }
}
