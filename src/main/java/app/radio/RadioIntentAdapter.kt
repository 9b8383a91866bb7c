package app.radio

import android.content.Context
import android.content.Intent
import com.garvenix.orgs.ui.radio.RadioActivity

/**
 * Builds the Intent that opens one radio channel in RadioActivity without starting it, the radio
 * counterpart of ChannelIntentAdapter.createChannelIntent. The extra keys are the ones
 * RadioActivity reads.
 */
object RadioIntentAdapter {
    fun createRadioIntent(ctx: Context, id: String, title: String, image: String): Intent =
        Intent(ctx, RadioActivity::class.java).apply {
            putExtra("radio_channel_id", id)
            putExtra("radio_channel_title", title)
            putExtra("radio_channel_image", image)
        }
}
