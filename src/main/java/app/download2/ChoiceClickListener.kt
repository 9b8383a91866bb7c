/*
 * Handles dialog clicks, casting its untyped constructor slots according to type. Mode 0 copies a
 * saved path to the clipboard, mode 1 applies a playback speed, and any other value records a
 * play-quality choice. The casts are only checked inside onClick, so each caller must pass objects
 * matching its mode or a ClassCastException is thrown on click.
 */
package app.download2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.databinding.SettingsSheetBinding
import app.artwork.ViewUtils
import app.download.SavedMediaInfo
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity

class ChoiceClickListener(
    val target: Any,
    val choices: Any,
    val items: Any,
    val type: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> {
                // copies the saved file's path to the clipboard
                val ctx = target as AppCompatActivity
                val frag = choices as DownloadsFragment
                val info = items as SavedMediaInfo
                // as? yields null if the service is not a ClipboardManager. The copy is then
                // skipped, but the done toast still shows.
                val clipboard = ctx.getSystemService("clipboard") as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText(frag.getString(R.string.pd_download_history), info.path))
                ViewUtils.showToast(ctx, frag.getString(R.string.download_copy_path_done))
            }
            1 -> {
                // playback speed choice
                dialog.dismiss()
                // which is the tapped row. choices and items must be parallel arrays, so the same
                // index gives both the speed value and its label.
                val speed = (choices as FloatArray)[which]
                val pa = target as PlayerActivity
                pa.playbackSpeed = speed
                pa.player?.setPlaybackSpeed(speed)
                pa.b.brightnessLabel.setText((items as Array<String>)[which])
            }
            else -> {
                // play quality choice
                val qualities = target as Array<String>
                SessionStore.sp.edit().putString("play_quality", qualities[which]).apply()
                val owner = choices as SettingsSheetBinding
                (owner.qualityValue as TextView).setText((items as Array<String>)[which])
                dialog.dismiss()
            }
        }
    }
}
