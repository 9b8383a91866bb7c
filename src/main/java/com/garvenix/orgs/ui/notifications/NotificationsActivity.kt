/*
 * Shows a notification list and four per-category notification switches, and asks for notification
 * permission when a category is switched on without it. onCreate wires the click listeners, the
 * list adapter and the switches, and onResume runs loadNotifications each time the screen returns.
 * loadNotifications uses loadingInProgress as a guard and launches LoadNotifications in
 * coroutineScope with the current session generation. setNotificationEnabled saves a category
 * choice and, when permission is missing, stores the key in pendingPermissionKey and opens a
 * dialog. That key is read and cleared in onRequestPermissionsResult, or in onResume below Android
 * 13, where the category is turned back off if permission is still missing.
 */
package com.garvenix.orgs.ui.notifications

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.databinding.SettingsBinding
import app.home.HomeSectionAdapter
import app.jobs.BaseActivity
import app.library.SessionStore
import app.library.ui.ChoiceDialogClickListener
import app.notifications.PushManager
import app.notifications.PushReportManager
import app.notifications2.LoadNotifications
import app.notifications2.NotificationAction
import app.notifications2.NotificationActionHandler
import app.notifications2.NotificationDialogClickListener
import app.notifications2.NotificationDismissListener
import app.notifications2.NotificationSwitchListener
import app.notifications2.NotificationsClickListener
import app.ui2.AnchoredOverlays
import app.ui2.clearPendingAction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class NotificationsActivity : BaseActivity() {
    lateinit var binding: app.databinding.NotificationsBinding
    /**
     * Set to true just before a load is launched, and loadNotifications returns at once while it
     * is true, so repeated resumes or refreshes cannot start overlapping loads.
     */
    var loadingInProgress = false
    /**
     * Category key whose enabling is waiting on notification permission; null when nothing is
     * pending.
     */
    var pendingPermissionKey: String? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the other loads, and Main.immediate
     * runs work on the main thread without a redispatch when already there; onDestroy cancels the
     * whole scope.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val adapter = HomeSectionAdapter(
        NotificationActionHandler(this, NO_FLAGS),
        NotificationActionHandler(
            this,
            1
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = app.databinding.NotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fallbackAction = NotificationAction(this, NO_FLAGS)
        binding.phoneLabel.setOnClickListener(NotificationsClickListener(this, NO_FLAGS))
        ViewUtils.attachSwipeRefresh(this, NotificationAction(this, 2))
        binding.avatarImage.setOnClickListener(NotificationsClickListener(this, 1))
        binding.separatorView.setOnClickListener(NotificationsClickListener(this, 2))
        binding.emailLabel.setOnClickListener(NotificationsClickListener(this, 3))
        binding.nameLabel.setOnClickListener(NotificationsClickListener(this, 4))

        binding.bottomDivider.layoutManager = LinearLayoutManager(this)
        binding.bottomDivider.adapter = adapter
        bindSwitches()
    }

    override fun onDestroy() {
        // Cancelled before super so that running loads stop before the activity is torn down.
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Below Android 13 the user enables notifications in system settings; check the outcome on return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Copied and cleared before the check, so one trip to system settings triggers the
            // revert at most once.
            val pendingKey = pendingPermissionKey
            if (pendingKey != null) {
                pendingPermissionKey = null
                if (!hasNotificationPermission()) {
                    SessionStore.setNotificationEnabled(pendingKey, false)
                    // Re-reads the preferences so the switch shows the category as off again.
                    bindSwitches()
                    ViewUtils.showToast(this, getString(R.string.enable_notifications_settings))
                }
            }
        }
        // Runs on every resume, whether or not a permission check happened above.
        PushManager.syncSubscriptions(this)
        loadNotifications()
    }

    fun showEmptyMessage(text: String, showExtra: Boolean) {
        binding.phoneLabel.visibility = View.GONE
        binding.versionLabel.text = text
        binding.nameLabel.visibility = if (showExtra) View.VISIBLE else View.GONE
        binding.switchContainer.visibility = View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode != 4412) return
        val pendingKey = pendingPermissionKey
        pendingPermissionKey = null
        // Turn the category back off when the permission was denied
        if (pendingKey != null && !hasNotificationPermission()) {
            SessionStore.setNotificationEnabled(pendingKey, false)
        }
        // Rebinds even when permission was granted, so each switch matches its stored preference.
        bindSwitches()
        PushManager.resubscribeTopics()
        PushReportManager.reportCapability()
    }

    fun bindSwitches() {
        // Listeners are removed before isChecked is set so these programmatic changes do not fire
        // them and write back or prompt again.
        binding.notificationsSwitch.setOnCheckedChangeListener(null)
        binding.darkModeSwitch.setOnCheckedChangeListener(null)
        binding.autoplaySwitch.setOnCheckedChangeListener(null)
        binding.subtitlesSwitch.setOnCheckedChangeListener(null)

        // Defaults to true, so a category with no stored value shows as enabled.
        binding.notificationsSwitch.isChecked = SessionStore.sp.getBoolean("notify_movies", true)
        binding.darkModeSwitch.isChecked = SessionStore.sp.getBoolean("notify_series", true)
        binding.autoplaySwitch.isChecked = SessionStore.sp.getBoolean("notify_channels", true)
        binding.subtitlesSwitch.isChecked = SessionStore.sp.getBoolean("notify_general", true)

        binding.notificationsSwitch.setOnCheckedChangeListener(
            NotificationSwitchListener(
                this,
                1
            )
        )
        binding.darkModeSwitch.setOnCheckedChangeListener(
            NotificationSwitchListener(
                this,
                2
            )
        )
        binding.autoplaySwitch.setOnCheckedChangeListener(
            NotificationSwitchListener(
                this,
                3
            )
        )
        // The general switch uses NO_FLAGS (0), and the other three use 1 to 3.
        binding.subtitlesSwitch.setOnCheckedChangeListener(
            NotificationSwitchListener(
                this,
                NO_FLAGS
            )
        )
    }

    fun loadNotifications() {
        if (loadingInProgress) return
        // Called before the session check, so the early return for a missing session also runs it.
        clearPendingAction(binding.root)
        // With a blank user or token, no load starts: the list is emptied, the not-configured
        // message shows with its extra label, and any refresh spinner is stopped.
        if (SessionStore.getUserId().isBlank() || SessionStore.getSessionKey().isBlank()) {
            adapter.setAllItems(emptyList())
            showEmptyMessage(getString(R.string.not_configured), true)
            findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.nestedScrollView)?.isRefreshing = false
            return
        }
        // Only when the list is empty, for example on the first load, the container is hidden and
        // overlay 6 is anchored to the list. Later refreshes keep the current items visible.
        if (adapter.itemSource.size == 0) {
            binding.switchContainer.visibility = View.GONE
            AnchoredOverlays.setAnchorOverlay(6, binding.bottomDivider, false)
        }

        loadingInProgress = true
        // Captured now so the loader receives the session generation from the moment of the
        // request.
        val requestGeneration = SessionStore.sessionGeneration
        coroutineScope.launch(block = LoadNotifications(this@NotificationsActivity, requestGeneration))
    }

    /** Loads the list again (a retry offered after a failed load). */
    fun refresh() = loadNotifications()

    fun hasNotificationPermission(): Boolean {
        // From Android 13 on, this checks the POST_NOTIFICATIONS runtime permission. Earlier
        // versions check the app-wide notifications-enabled setting.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                "android.permission.POST_NOTIFICATIONS"
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        }
    }

    /**
     * The choice is saved, topics are resubscribed and capability is reported before permission is
     * checked, so an enable is stored at once and is reverted later if permission never arrives.
     */
    fun setNotificationEnabled(key: String, enabled: Boolean) {
        SessionStore.setNotificationEnabled(key, enabled)
        PushManager.resubscribeTopics()
        PushReportManager.reportCapability()
        // Turning a category off never prompts; only enabling without permission opens the dialog.
        if (enabled && !hasNotificationPermission()) {
            pendingPermissionKey = key
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notifications_disabled_title)
                .setMessage(R.string.notifications_permission_message)
                .setPositiveButton(R.string.notifications_permission_enable, NotificationDialogClickListener(this, 1))
                .setNegativeButton(R.string.notifications_permission_not_now, ChoiceDialogClickListener(this, 4, key))
                .setOnDismissListener(NotificationDismissListener(this@NotificationsActivity, key))
                .show()
        }
    }

    companion object {
        /**
         * Flag value 0, passed to several listeners and handlers next to the explicit values 1 to
         * 4.
         */
        const val NO_FLAGS = 0
    }
}
