/*
 * Styles a channel list row as a radio card: a padded card background behind a fixed radio icon,
 * with the title hidden.
 */
package radio

import androidx.recyclerview.widget.RecyclerView
import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.artwork.ViewUtils
import app.account.MultiTypeAdapter
import app.databinding.ChannelBinding
import com.garvenix.orgs.R

class RadioChannelHolder(
    val listener: MultiTypeAdapter,
    val binding: ChannelBinding,
) : RecyclerView.ViewHolder(binding.root as LinearLayout) {
    /**
     * Converts 7 dp to pixels for the display, for example 14 px at density 2, and applies it to
     * all four sides of the icon frame. No per-channel data is set, so every row bound here looks
     * the same.
     */
    public fun bindViews() {
        val context: Context = (binding.root as LinearLayout).getContext()
        val padding: Int = ViewUtils.dpToPx(context, 7f)
        val frame: FrameLayout = binding.iconFrame as FrameLayout
        frame.setBackgroundResource(R.drawable.bg_radio_channel_card)
        frame.setPadding(padding, padding, padding, padding)
        val icon: ImageView = binding.icon as ImageView
        icon.setImageResource(R.drawable.ic_radio)
        ViewUtils.setVisible(binding.title as TextView, false)
        ViewUtils.setVisible(icon, true)
    }
}
