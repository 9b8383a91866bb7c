package com.garvenix.orgs.data.model

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home channel cards read back from their cache, and a directory's duplicate channels collapsing into one card. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChannelCardsTest {

    @Test
    fun cachedCardsKeepOnlyValidDistinctChannels() {
        val cards = JsonParser.parseString(
            """[{"id":"c1","title":" News ","type":"tv","image":"https://img.test/a.png"},
               {"id":"c1","title":"Again","type":"tv"},
               {"id":"c1","title":"Radio one","type":"radio","image":"ftp://img.test/b.png"},
               {"id":"-bad","title":"Bad id"},
               {"id":"c2","title":7},
               {"id":"c3","title":"Cinema","type":"movie"}]"""
        ).asJsonArray
        val parsed = HomeChannelWire.parse(cards)
        // The second c1 of type tv is a repeat; the radio c1 is another channel; a non-string title
        // and an unknown type drop their item; only http(s) images are kept.
        assertEquals(listOf("tv:c1:News:https://img.test/a.png", "radio:c1:Radio one:"),
            parsed.map { "${it.type}:${it.id}:${it.title}:${it.image}" })
        val card = HomeChannelWire.card(Channel(id = "c9", type = "anything", title = "Nine", description = "long", image = "javascript:x"))
        assertEquals(Channel(id = "c9", type = "tv", title = "Nine"), card)
    }

    @Test
    fun duplicateChannelsCollapseWithTheirImagesAsLogoCandidates() {
        val first = Channel(id = "emperor:1", title = "Sports One", image = "https://img.test/1.png",
            sources = listOf(Source(url = "https://live.test/1.m3u8", kind = "play")))
        val second = Channel(id = "director:2", title = "sports one", image = "https://img.test/2.png", views = 9,
            sources = listOf(Source(url = "https://live.test/2.m3u8", kind = "download")))
        val merged = ChannelDirectoryFilters.distinctChannels(listOf(first, second)).single()
        assertEquals("emperor:1", merged.id)
        assertEquals(9, merged.views)
        // Only the playable source survives, and both images stay on offer.
        assertEquals(listOf("https://live.test/1.m3u8"), merged.sources.map { it.url })
        assertEquals(listOf("https://img.test/1.png", "https://img.test/2.png"), merged.logoCandidates)
    }

    @Test
    fun livePlayUrlsDecodeToComparableTargets() {
        val a = ChannelSources.target(Source(url = "https://live.test/p?do=extra_live_play&provider=ostora.live.v1&ref=77&t=1"))!!
        val b = ChannelSources.target(Source(url = "https://live.test/q?do=extra_live_play&provider=ostora.live.v1&ref=77&t=2"))!!
        val c = ChannelSources.target(Source(url = "https://live.test/q?do=extra_live_play&provider=ostora.live.v1&ref=78"))!!
        assertEquals("ostora.live.v1", a.resolveProvider())
        // An extra provider's urls name one stream by ref.
        assertTrue(a.isSameTarget(b))
        assertFalse(a.isSameTarget(c))
        assertNull(ChannelSources.target(Source(url = "https://live.test/plain.m3u8")))
    }
}
