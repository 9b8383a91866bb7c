/*
 * Builds the Intent that opens RadioActivity on one station, with the three extras the radio
 * screen reads (radio_channel_id, radio_channel_title, radio_channel_image).
 */
package intents

import android.content.Context
import android.content.Intent
import com.garvenix.orgs.ui.radio.RadioActivity

object RadioIntents {
    fun createIntent(context: Context, id: String, title: String, image: String): Intent =
        Intent(context, RadioActivity::class.java)
            .putExtra("radio_channel_id", id)
            .putExtra("radio_channel_title", title)
            .putExtra("radio_channel_image", image)
}
