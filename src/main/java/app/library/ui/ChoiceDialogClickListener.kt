/*
 * Serves as the positive or item button handler for many unrelated dialogs, with [action] choosing
 * the behaviour and deciding how [target] and [owner] are cast. Each branch casts them to the
 * types that branch expects, so a wrong pairing fails with a ClassCastException when the button is
 * pressed. Branches cover removing carry progress and history entries, unsaving an item, disabling
 * a notification, retrying playback, radio quality and sleep timer choices, download destination
 * and parallel limit settings, and sign-out. Most branches write through SessionStore or
 * LibraryStorage and then tell the owning screen to reload.
 */
package app.library.ui

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import app.auth.AuthSession
import app.download.DispatchTask
import app.library.HistorySync
import app.library.LibraryStorage
import app.library.SessionStore
import app.notifications.PushReportManager
import app.notifications.PushManager
import app.playback.PlayerTask
import radio.RadioSession
import app.settings.DownloadDestinationSaver
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.library.CarryActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.library.MyListActivity
import com.garvenix.orgs.ui.notifications.NotificationsActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.radio.ratingText
import kotlinx.coroutines.launch

// Button handler shared by several dialogs; [action] selects which dialog it serves.
class ChoiceDialogClickListener(private val target: Any, private val action: Int, private val owner: Any) : DialogInterface.OnClickListener {
    /**
     * Routes to action 9, with options as target and callback as owner; the activity argument is
     * not stored.
     */
    constructor(activity: AppCompatActivity, options: IntArray, callback: () -> Unit) : this(options, 9, callback)

    override fun onClick(dialog: DialogInterface, which: Int) {
        // A stored limit of 0 maps to this value for the running download service.
        val fallbackLimit = 3
        when (action) {
            0 -> {
                // The progress list is stored under an account-scoped key, so removal only touches
                // the current account's data.
                val key = SessionStore.accountKey("lib_progress_v1")
                val collection = target as List<*>
                if (collection.isNotEmpty()) {
                    val list = LibraryStorage.loadProgress(key).toMutableList()
                    // Entries whose id is among the chosen ids are
                    // removed, and the list is written back only when something was removed.
                    if (list.removeAll { collection.contains(it.id) }) {
                        LibraryStorage.saveProgress(key, list)
                    }
                }
                (owner as CarryActivity).run {
                    exitSelectionMode()
                    refreshList()
                }
            }
            1 -> {
                val item = target as Library.Item
                HistorySync.removeItems(listOf(item.id))
                (owner as HistoryActivity).refreshList()
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val list = target as List<String>
                HistorySync.removeItems(list)
                (owner as HistoryActivity).run {
                    // Selection is reset on the adapter directly, and refreshList then rebinds
                    // with it cleared.
                    adapter.run {
                        selectedIds.clear()
                        selectionMode = false
                    }
                    refreshList()
                }
            }
            3 -> {
                val mediaId = target as String
                val list = LibraryStorage.loadSavedItems()
                // The saved list is persisted as JSON only when at least one
                // entry for mediaId was removed.
                if (list.removeAll { it.id == mediaId }) {
                    SessionStore.putString(SessionStore.accountKey("lib_saved_v1"), LibraryStorage.gson.toJson(list, LibraryStorage.itemListType))
                }
                // The list is reloaded from storage after the write, so the screen shows what was
                // actually persisted.
                val posters = LibraryStorage.loadSavedItems().map { it.toPoster() }
                val activity = owner as MyListActivity
                activity.showItems(posters)
                val userId = SessionStore.sp.getString("user_id", "")
                // A missing or empty user_id skips the CacheEntry job, so signed-out users only
                // get the local removal.
                if ((userId ?: "").isNotEmpty()) {
                    activity.scope.launch(block = CacheEntry(mediaId, null))
                }
            }
            4 -> {
                val activity = target as NotificationsActivity
                // The pending permission key is cleared before the notification key in owner is
                // disabled. The list, push topics and notification centre are then refreshed in
                // that order.
                activity.pendingPermissionKey = null
                SessionStore.setNotificationEnabled(owner as String, false)
                activity.loadNotifications()
                PushManager.resubscribeTopics()
                PushReportManager.reportCapability()
            }
            5 -> {
                val activity = target as PlayerActivity
                // Buffering and retry state are reset before the PlayerTask runs, so the retry
                // starts from a count of zero.
                activity.isBuffering2 = false
                activity.retryCount = 0
                (owner as PlayerTask).invoke()
            }
            6 -> {
                val activity = target as RadioActivity
                val channel = owner as Channel
                val sources = channel.playableSources
                // which is taken as the source index. An out-of-range value changes nothing, but
                // the dialog is still dismissed.
                if (which in sources.indices) {
                    activity.selectedSourceIndex = which
                    RadioSession.play(activity, channel, sources.map { it.url }, which)
                    activity.updateQualityLabel(channel)
                    val name = ServerConfigManager.getRemoteString(which, sources[which])
                    ViewUtils.showToast(activity, activity.getString(R.string.switched_radio_quality, name))
                }
                dialog.dismiss()
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val labels = owner as Array<String>
                val activity = target as RadioActivity
                // Items 0, 1 and 2 start 30, 60 and 90 minute timers labelled with labels[which].
                // For example, which = 1 gives startSleepTimer(60, labels[1]). Any other item
                // cancels the timer by removing every handler callback posted with the "sleep"
                // token and resetting the badge text.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            activity.handler.removeCallbacksAndMessages("sleep")
                            activity.binding.ratingText.setText(R.string.cast)
                            ViewUtils.showToast(activity, activity.getString(R.string.sleep_timer_cancelled))
                        } else {
                            activity.startSleepTimer(90, labels[2])
                        }
                    } else {
                        activity.startSleepTimer(60, labels[1])
                    }
                } else {
                    activity.startSleepTimer(30, labels[0])
                }
            }
            8 -> {
                dialog.dismiss()
                val activity = owner as AppCompatActivity
                // Items 0 and 1 pick a URI from the target array and save it; the remember flag is
                // "0" for item 0 and "1" for item 1. Any later item launches
                // DownloadDestinationSaver instead.
                if (which < 2) {
                    @Suppress("UNCHECKED_CAST")
                    val uri = (target as Array<String>)[which]
                    SessionStore.sp.edit().putString("download_destination_default_v2", uri).apply()
                    val remember = if (which == 0) "0" else "1"
                    SessionStore.sp.edit().putString("download_remember_destination_v3", remember).apply()
                    ViewUtils.showToast(activity, activity.getString(R.string.download_destination_saved))
                } else {
                    activity.lifecycleScope.launch { DownloadDestinationSaver(activity).save() }
                }
            }
            9 -> {
                val options = target as IntArray
                @Suppress("UNCHECKED_CAST")
                val callback = owner as () -> Unit
                val limit = options[which]
                // Values outside 0..4 throw IllegalArgumentException before anything is saved.
                require(limit in 0..4)
                val value = limit.toString()
                SessionStore.sp.edit().putString("download_parallel_limit", value).apply()
                // The preference keeps the raw choice, while the service receives the fallback for
                // 0. For example, options[which] = 0 stores "0" and sets parallelLimit to 3.
                DownloadService.maxConcurrent = if (limit != 0) limit else fallbackLimit
                // A DispatchTask is posted only when a service instance and its handler exist;
                // otherwise the new limit waits in parallelLimit.
                DownloadService.instance?.mainHandler?.post(DispatchTask(2))
                dialog.dismiss()
                callback.invoke()
            }
            else -> {
                // Signs the user out first, then closes the bottom sheet passed as owner.
                AuthSession.signOut(target as AppCompatActivity)
                (owner as BottomSheetDialog).dismiss()
            }
        }
    }
}
