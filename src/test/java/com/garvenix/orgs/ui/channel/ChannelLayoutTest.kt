package com.garvenix.orgs.ui.channel

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.garvenix.orgs.R
import databinding.ReactionBarBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The channel screen's layout inflates with the live player and the reaction bar as the screen binds them. */
@RunWith(RobolectricTestRunner::class)
class ChannelLayoutTest {
    @Test
    fun playerAndReactionsBind() {
        val root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_channel, null, false)
        // The casts are the ones ChannelActivity and LivePlayerBinding make.
        val player = root.findViewById<View>(R.id.player) as LivePlayerFrame
        assertTrue(player.findViewById<View>(R.id.player_view_4) is PlayerView)
        assertTrue(player.findViewWithTag<View>("live_sources") is ImageView)
        val reactions = ReactionBarBinding.bind(root.findViewById<View>(R.id.reactions)!!)
        assertEquals(R.id.btn_like, reactions.likeRow.id)
    }
}
