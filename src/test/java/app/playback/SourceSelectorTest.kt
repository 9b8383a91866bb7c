/*
 * Builds channel targets whose playback URLs differ only by provider and ref. The tests record a
 * failure with an HTTP code on one target and check which list index pickSource returns.
 */
package app.playback

import app.panel.DevicePlaybackTarget
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channel screen's source order: a 429 blocks its provider, and a failed provider is tried again only with autoFallback. */
@RunWith(RobolectricTestRunner::class)
class SourceSelectorTest {
    /**
     * Provider and ref travel as query parameters of playback_url, so two refs can share one
     * provider.
     */
    private fun target(provider: String, ref: Int) = DevicePlaybackTarget(JsonObject().apply {
        addProperty("kind", "channel")
        addProperty("playback_url", "http://127.0.0.1/play?do=extra_live_play&provider=$provider&ref=$ref")
    })

    @Test
    fun rateLimitedProviderIsSkipped() {
        val sources = arrayListOf<DevicePlaybackTarget?>(target("alpha", 1), target("alpha", 2), target("beta", 1))
        val selector = SourceSelector()
        selector.recordFailure(sources[0], 429)
        // After a 429 on alpha, both alpha entries are skipped and beta at index 2 is picked.
        assertEquals(2, selector.pickSource(sources))
        assertEquals(429, selector.lastHttpCode)
    }

    @Test
    fun failedProviderComesBackOnlyWithAutoFallback() {
        val sources = arrayListOf<DevicePlaybackTarget?>(target("alpha", 1), target("alpha", 2))
        val selector = SourceSelector()
        selector.recordFailure(sources[0], 500)
        // -1 means no source is chosen: the only other entry belongs to the same failed provider.
        assertEquals(-1, selector.pickSource(sources))
        selector.autoFallback = true
        // With autoFallback, the pick is index 1, the alpha ref that did not fail itself.
        assertEquals(1, selector.pickSource(sources))
    }
}
