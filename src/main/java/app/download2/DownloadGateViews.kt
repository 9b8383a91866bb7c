/*
 * The download unlock gate's sheet (layout sheet_download_gate) held in SettingsBinding's second
 * shape, and the names the gate's tasks read its views by: oLogView is the title, oInfoView the
 * message, nameLabel the rewarded-ad button, versionLabel the points button, notificationsSwitch
 * the status line and autoplaySwitch the retry shown when the gate blocks. statusView is the
 * loading indicator.
 */
package app.download2

import android.view.LayoutInflater
import app.databinding.SettingsBinding
import android.widget.LinearLayout
import android.widget.TextView
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlaybackLoadingView

val SettingsBinding.oLogView: TextView get() = titleText
val SettingsBinding.oInfoView: TextView get() = subtitleText
val SettingsBinding.nameLabel: TextView get() = firstOption
val SettingsBinding.versionLabel: TextView get() = secondOption
val SettingsBinding.notificationsSwitch: TextView get() = thirdOption
val SettingsBinding.autoplaySwitch: TextView get() = fourthOption

/** Inflates the gate's sheet; the second shape's slots this layout has no view for stay null. */
fun inflateDownloadGate(inflater: LayoutInflater): SettingsBinding {
    val root = inflater.inflate(R.layout.sheet_download_gate, null, false)
    return SettingsBinding(
        null, null, root.findViewById(R.id.download_gate_title), null,
        root.findViewById(R.id.download_gate_body), null, null, null, null,
        root.findViewById<PlaybackLoadingView>(R.id.download_gate_loading), null, null, null,
        root as LinearLayout, root.findViewById(R.id.download_gate_buttons),
        root.findViewById(R.id.download_gate_ad), root.findViewById(R.id.download_gate_points),
        root.findViewById(R.id.download_gate_status), root.findViewById(R.id.download_gate_retry), null,
    )
}
