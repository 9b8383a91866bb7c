/*
 * Merges and matches playback sources for a channel. Two sources count as the same when both
 * device targets agree via isSameTarget, or when neither has a target and both URL and type are
 * equal. merge replaces matching entries with incoming ones and orders the result by provider
 * rank. The index helpers find a chosen source within a list of choices.
 */
package com.garvenix.orgs.data.model

import app.panel.DevicePlaybackTarget
import util.CloseableUtils

object ChannelSources {

    /**
     * Incoming wins on a match; two equal incoming sources collapse into the later one.
     */
    fun merge(existing: List<Source>, incoming: List<Source>): List<Source> {
        val sources = existing.toMutableList()
        incoming.forEach { candidate ->
            val index = sources.indexOfFirst { same(it, candidate) }
            if (index >= 0) sources[index] = candidate else sources += candidate
        }
        return sources.sortedBy { LiveProviderPriority.rank(provider(it)) }
    }

    /**
     * Every existing source of providerId is dropped first, so any not present in incoming
     * disappears.
     */
    fun replaceProvider(existing: List<Source>, incoming: List<Source>, providerId: String): List<Source> =
        merge(existing.filterNot { provider(it) == providerId }, incoming)

    fun target(source: Source): DevicePlaybackTarget? =
        source.devicePlaybackTarget
            ?: runCatching { CloseableUtils.decode(source.url) }.getOrNull()

    /**
     * A source without a device target has an empty provider.
     */
    fun provider(source: Source): String = source.devicePlaybackTarget?.resolveProvider().orEmpty()

    fun same(first: Source, second: Source): Boolean {
        val firstTarget = first.devicePlaybackTarget
        val secondTarget = second.devicePlaybackTarget
        return if (firstTarget != null && secondTarget != null) {
            firstTarget.isSameTarget(secondTarget)
        } else {
            firstTarget == null && secondTarget == null &&
                first.url == second.url && first.type == second.type
        }
    }

    /**
     * Returns -1 when every choice has a provider.
     */
    fun capoIndex(choices: List<Source>): Int = choices.indexOfFirst { provider(it).isEmpty() }

    fun selectedIndex(source: Source?, choices: List<Source>): Int {
        if (source == null) return -1
        // The reference check runs before same, so the exact object is matched even without a
        // target.
        return choices.indexOfFirst { it === source || same(it, source) }
    }

    fun refreshedIndex(source: Source?, choices: List<Source>): Int {
        // Without a direct match, the one choice sharing provider and quality is used; zero or
        // several candidates give -1.
        selectedIndex(source, choices).takeIf { it >= 0 }?.let { return it }
        return source
            ?.let { current ->
                choices.indices
                    .filter {
                        provider(choices[it]) == provider(current) &&
                            choices[it].quality == current.quality
                    }
                    .singleOrNull()
            } ?: -1
    }
}
