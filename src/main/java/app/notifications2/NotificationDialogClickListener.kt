/*
 * Handles a dialog button for NotificationsActivity and ignores the dialog and which arguments.
 * Type 0 launches ClearDataCoroutine and, without waiting for it, drops both local id sets and
 * empties the list. Any other type chooses between two system paths by Build.VERSION.SDK_INT.
 */
package app.notifications2

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.edit
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.notifications.NotificationsActivity
import kotlinx.coroutines.launch

/**
 * Dialog button handler: type 0 confirms clearing all notifications, any other
 * type requests the notification permission or opens the notification settings.
 */
class NotificationDialogClickListener(
    val activity: NotificationsActivity,
    val type: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> {
                activity.coroutineScope.launch(block = ClearDataCoroutine())

                // ✅ Wipe locally stored read/gone ids and clear the UI list
                SessionStore.sp.edit { 
                    // These are the two sets NotificationActionHandler fills, so all earlier local
                    // read and delete marks are forgotten.
                    remove("notify_read_ids")
                    remove("notify_gone_ids")
                }

                activity.adapter.setAllItems(emptyList())
                activity.showEmptyMessage(activity.getString(R.string.text_no_notifications), false)
            }
            else -> {
                val mtVersion = Build.VERSION.SDK_INT
                if (mtVersion >= 33) {
                    androidx.core.app.ActivityCompat.requestPermissions(
                        activity,
                        arrayOf<String>("android.permission.POST_NOTIFICATIONS"),
                        4412
                    )
                } else {
                    // runCatching swallows any failure, such as no activity handling the intent,
                    // and the click then does nothing.
                    runCatching {
                        // From API 26 the app's notification settings page is targeted through the
                        // package extra; older versions get the app details page through a
                        // package: URI.
                        val mtIf = if (mtVersion >= 26) {
                            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            val action = intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                            action
                        } else {
                            Intent(
                                "android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + activity.packageName)
                            )
                        }
                        activity.startActivity(mtIf)
                    }
                }
            }
        }
    }
}
