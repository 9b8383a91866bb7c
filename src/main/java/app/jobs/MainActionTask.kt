/*
 * Runs one startup or refresh step on a MainActivity, chosen by the integer given at construction.
 * Action 0 applies remote config and then shows at most one blocking server dialog: a maintenance
 * dialog, or else an update dialog that stops the rest of the step. Only when neither applies does
 * it continue startup and then surface a server message, once per message id, as a dialog and a
 * notification. The notification path reads user switches from SessionStore preferences, checks
 * the system's notification state, and picks or creates a channel before posting.
 */
package app.jobs

import android.app.PendingIntent
import app.download.NotificationChannels
import app.home.reloadHome
import app.notifications.ChannelLevel
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.MainActivity

/**
 * actionId selects the branch: 0 is config plus server dialogs, 1 re-handles the launch intent, 2
 * continues startup, and any other value reloads home.
 */
class MainActionTask(private val activity: MainActivity, private val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                activity.applyRemoteConfig()
                activity.refreshUiFromConfig()

                // Remote server dialogs (do NOT affect app data).
                // Shown when maintenance/update toggles are enabled.
                if (com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteBoolean("maintenance", false)) {
                    // Failures while building or showing the maintenance dialog are swallowed.
                    // This branch never calls continueStartup either way, and the dialog cannot be
                    // cancelled.
                    kotlin.runCatching {
                        // A blank remote message falls back to the bundled string through ifBlank,
                        // while the title relies only on the default passed to
                        // getRemoteStringOrDefault.
                        val msg = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("maintenance_msg", "")
                            .ifBlank { activity.getString(R.string.server_maintenance_msg) }
                        val title = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault(
                            "maintenance_title",
                            app.library.LocalizedStrings.getString(R.string.server_maintenance_title)
                        )
                        com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }
                } else {
                    // getRemoteInt takes the default first and the key second. With no min_version
                    // the value is 0, hasMinVersion is false, and startup goes on normally.
                    val minV = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteInt(0, "min_version")
                    val hasMinVersion = minV > 161

                    if (hasMinVersion) {
                        // With forceUpdate the dialog is not cancelable and gets no Later button,
                        // so the Update button is its only exit.
                        val forceUpdate = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteBoolean("force_update", false)
                        val title = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault(
                            "update_title",
                            app.library.LocalizedStrings.getString(R.string.server_update_title)
                        )
                        val msg = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("update_msg", "")
                            .ifBlank { activity.getString(R.string.server_update_msg) }

                        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(R.string.update, UpdateDialogClickListener(activity, forceUpdate))
                            .setCancelable(!forceUpdate)

                        if (!forceUpdate) {
                            builder.setNegativeButton(R.string.later) { _, _ -> activity.continueStartup() }
                            builder.setOnCancelListener { activity.continueStartup() }
                        }

                        // If show() throws, the error is swallowed. The method still returns,
                        // skipping continueStartup and the message step.
                        kotlin.runCatching {
                            builder.show()
                        }
                        return
                    }

                    // Startup continues before the server message is considered, so a message
                    // never holds it back.
                    activity.continueStartup()

                    // Message dialog (non-blocking). Shown once per message.
                    if (!com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message", "").isBlank() && !com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message", "").isBlank()) {
                        // Without an explicit sd_message_id, the id is "auto:" plus the text's
                        // hashCode. Editing the text therefore shows it again, while unchanged
                        // text shows only once.
                        val msgId = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message_id", "")
                            .ifBlank { "auto:" + com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message", "").hashCode() }

                        val prefs = app.library.SessionStore.sp
                        val lastSeen = prefs.getString("sd_message_seen_id", null)
                        // The seen id is stored before the dialog and notification are attempted.
                        // A failed dialog or a skipped notification is not retried for the same
                        // id.
                        if (lastSeen != msgId) {
                            prefs.edit().putString("sd_message_seen_id", msgId).apply()

                            if (!com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message", "").isBlank()) {
                                kotlin.runCatching {
                                    val title = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault(
                                        "sd_message_title",
                                        app.library.LocalizedStrings.getString(R.string.server_sd_message_title)
                                    )
                                    val msg = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message", "")
                                    com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                                        .setTitle(title)
                                        .setMessage(msg)
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.ok, NoOpDialogClickListener())
                                        .show()
                                }
                            }

                            // Also post a general notification for the message.
                            val localTitle = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault(
                                "sd_message_title",
                                app.library.LocalizedStrings.getString(R.string.server_sd_message_title)
                            )
                            val localMsg = com.garvenix.orgs.data.remote.ServerConfigManager.getRemoteStringOrDefault("sd_message", "")

                            // Both switches default to true, so the notification is allowed until
                            // the user turns either off.
                            val p = app.library.SessionStore.sp
                            val anyUiOn = p.getBoolean("notif_master", true)
                            val genOn = p.getBoolean("notify_general", true)
                            if (anyUiOn && genOn && !localMsg.isBlank()) {
                                // Every early return from here on skips only the notification,
                                // because the dialog has already been shown.
                                val nm = activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
                                if (nm == null) return
                                // Never post while notifications are disabled for the app.
                                if (!androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()) return
                                // Do not post if the runtime permission isn't granted.
                                if (android.os.Build.VERSION.SDK_INT >= 33 && androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
                                // The sound points at a raw resource in this package. On API 26+
                                // it is attached to a newly created channel; below 26 it is set on
                                // the notification itself.
                                val sound = android.net.Uri.parse("android.resource://" + activity.packageName + "/raw/kc_tone_garvenix")

                                // Default channel id. Below API 26 it is passed to the builder as
                                // is and no channel logic runs.
                                var channelId = "kc_general_loud_v11"
                                if (android.os.Build.VERSION.SDK_INT >= 26) {
                                    // An exception reading the messages channel abandons the
                                    // notification. A null result means that channel does not
                                    // exist yet.
                                    val msgCh = kotlin.runCatching { NotificationChannels.getMessagesChannel(nm) }.getOrElse { return }

                                    val channelExists = msgCh != null
                                    val importance = msgCh?.importance ?: android.app.NotificationManager.IMPORTANCE_DEFAULT
                                    val currentSound = if (msgCh != null && android.os.Build.VERSION.SDK_INT >= 30) kotlin.runCatching { msgCh.hasUserSetSound() }.getOrNull() else null
                                    val currentImportance = if (msgCh != null && android.os.Build.VERSION.SDK_INT >= 30) kotlin.runCatching { msgCh.hasUserSetImportance() }.getOrNull() else null
                                    // No messages channel gives GENERAL. A blocked one gives NONE,
                                    // and nothing is posted. On API 30+, a channel whose sound and
                                    // importance the user never changed, still at default
                                    // importance, gives GENERAL. Everything else gives LEGACY and
                                    // reuses sd_messages with its user settings. For example, on
                                    // API 29 an existing channel yields null flags, so the result
                                    // is LEGACY.
                                    val level = when {
                                        !(android.os.Build.VERSION.SDK_INT >= 26 && channelExists) -> ChannelLevel.GENERAL
                                        importance == android.app.NotificationManager.IMPORTANCE_NONE -> ChannelLevel.NONE
                                        android.os.Build.VERSION.SDK_INT >= 30 && currentSound == false && currentImportance == false && importance == android.app.NotificationManager.IMPORTANCE_DEFAULT -> ChannelLevel.GENERAL
                                        else -> ChannelLevel.LEGACY
                                    }

                                    if (level == ChannelLevel.NONE) return
                                    channelId = if (level == ChannelLevel.LEGACY) "sd_messages" else "kc_general_loud_v11"

                                    // Create the general channel with the custom sound when it is missing.
                                    if (channelId == "kc_general_loud_v11" && nm.getNotificationChannel(channelId) == null) {
                                        val attrs = android.media.AudioAttributes.Builder()
                                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build()
                                        // The helpers prepare and configure the fresh channel
                                        // before the sound is attached. If
                                        // createNotificationChannel throws, nothing is posted.
                                        NotificationChannels.noOp()
                                        val newChannel = NotificationChannels.createNotificationChannel(
                                            android.app.NotificationManager.IMPORTANCE_HIGH,
                                            channelId,
                                            app.library.LocalizedStrings.getString(R.string.notifications_section_messages)
                                        )
                                        NotificationChannels.enableLightsOnChannel(newChannel)
                                        NotificationChannels.enableVibrationOnChannel(newChannel)
                                        NotificationChannels.showBadgeOnChannel(newChannel)
                                        newChannel.setSound(sound, attrs)
                                        if (kotlin.runCatching { nm.createNotificationChannel(newChannel) }.isFailure) return
                                    }

                                    // If the channel is blocked, do not post.
                                    val ch = nm.getNotificationChannel(channelId)
                                    if (ch != null && ch.importance == android.app.NotificationManager.IMPORTANCE_NONE) return
                                }

                                // If the package has no launch intent, the notification is posted
                                // without a tap action. Request code 0 with FLAG_UPDATE_CURRENT
                                // means each post updates the same PendingIntent.
                                val openIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                                val pi = if (openIntent != null) {
                                    val tapFlags = PendingIntent.FLAG_UPDATE_CURRENT or (if (android.os.Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
                                    PendingIntent.getActivity(activity, 0, openIntent, tapFlags)
                                } else null

                                val b = androidx.core.app.NotificationCompat.Builder(activity, channelId)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setLargeIcon(android.graphics.BitmapFactory.decodeResource(activity.resources, R.drawable.ic_launcher))
                                    .setContentTitle(localTitle)
                                    .setContentText(localMsg)
                                    .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(localMsg))
                                    .setAutoCancel(true)
                                    .let { builder ->
                                        builder.also { bb ->
                                            if (pi != null) bb.setContentIntent(pi)
                                            if (android.os.Build.VERSION.SDK_INT < 26) {
                                                bb.setSound(sound)
                                            }
                                        }
                                    }

                                // Switches and system state are read again right before posting.
                                // importanceOk is always true below API 26, and also when the
                                // channel lookup returns null, since null != IMPORTANCE_NONE.
                                val notaA = app.library.SessionStore.sp.getBoolean("notif_master", true)
                                val notaB = app.library.SessionStore.sp.getBoolean("notify_general", true)
                                val okB = androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()
                                // Double-check the channel importance before notify().
                                val importanceOk = if (android.os.Build.VERSION.SDK_INT < 26) true else nm.getNotificationChannel(channelId)?.importance != android.app.NotificationManager.IMPORTANCE_NONE
                                if (notaA && notaB && okB && importanceOk) {
                                    // A fixed id means a newer server message replaces the
                                    // previous notification instead of stacking. A failure in
                                    // notify() is swallowed.
                                    kotlin.runCatching { nm.notify(501 + 0, b.build()) }
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                // This guard skips intent handling when the activity is already finishing or
                // destroyed by the time the task runs.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.handleIntent(activity.getIntent())
                }
            }
            2 -> {
                activity.continueStartup()
            }
            else -> {
                // Every id other than 0, 1 and 2 lands here.
                activity.reloadHome()
            }
        }
    }
}
