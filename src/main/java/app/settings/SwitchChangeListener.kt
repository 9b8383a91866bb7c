/*
 * Persists each toggle to the session preferences before follow-up work; apply() updates the
 * in-memory values at once, so that work sees the new state.
 */
package app.settings

import android.widget.CompoundButton
import app.download.DownloadServiceTask2
import app.library.SessionStore
import app.notifications.PushManager
import com.garvenix.orgs.data.download.DownloadService
import androidx.appcompat.app.AppCompatActivity

class SwitchChangeListener : CompoundButton.OnCheckedChangeListener {
    // 0: notifications switch; 1: Wi-Fi-only downloads switch
    private val kind: Int

    constructor() {
        kind = 0
    }

    /**
     * Chosen by signature: passing an activity gives kind 1.
     */
    constructor(activity: AppCompatActivity) {
        kind = 1
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (kind) {
            0 -> {
                SessionStore.sp.edit().putBoolean("notif_master", isChecked).apply()
                PushManager.resubscribeTopics()
            }
            else -> {
                SessionStore.sp.edit().putBoolean("download_wifi_only", isChecked).apply()

                // With no service instance only the preference changes; otherwise open connections
                // are cancelled before a service task is posted to its main handler.
                val service = DownloadService.instance
                if (service != null) {
                    service.cancelAllConnections()
                    service.mainHandler.post(DownloadServiceTask2(service, 3))
                }
            }
        }
    }
}
