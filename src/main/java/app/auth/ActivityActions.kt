/*
 * Packs four activity actions into one no-argument function selected by actionId: recreate the
 * activity, build and return a CaptureTarget on the window's decor view, open the count dialog, or
 * open a settings screen. Every id except 1 returns Unit, and any id other than 0, 1 or 2 takes
 * the settings path.
 */
package app.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.capture.CaptureTarget
import app.extractor.ClientFactory
import app.settings.SettingsDialogs
import com.garvenix.orgs.R

class ActivityActions(
    private val activity: ActivityBase,
    private val actionId: Int,
) : () -> Any {

    override fun invoke(): Any {
        when (actionId) {
            0 -> {
                // A finishing or destroyed activity is not recreated.
                if (!activity.isDestroyed && !activity.isFinishing) {
                    activity.recreate()
                }
            }
            1 -> {
                return CaptureTarget(activity, activity.window.decorView)
            }
            2 -> {
                SettingsDialogs.showCountDialog(activity, ClientFactory(5))
            }
            else -> {
                // Open the first settings screen the device can handle
                val settingsIntents = buildList {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        add(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
                        )
                    }
                    add(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                    add(Intent(Settings.ACTION_SETTINGS))
                }
                // any stops at the first intent that starts. A missing handler or a
                // SecurityException moves on to the next intent, and the toast appears only when
                // all candidates fail.
                val opened = settingsIntents.any { intent ->
                    try {
                        activity.startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        false
                    } catch (e: SecurityException) {
                        false
                    }
                }
                if (!opened) {
                    ViewUtils.showToast(activity, activity.getString(R.string.settings_not_available_on_device))
                }
            }
        }
        return Unit
    }
}
