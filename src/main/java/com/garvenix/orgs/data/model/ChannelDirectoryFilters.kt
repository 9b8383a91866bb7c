/*
 * Builds the filter options for a channel directory and collapses duplicate channels into single
 * cards. categories and countries turn category groups and channel country data into value/label
 * options, using categoryKey and countryKey to tell topic categories from country ones.
 * distinctChannels first groups channels by a normalized title identity plus their country-code
 * set. It then reduces each group to one representative channel with merged views, sources,
 * countries and image options.
 */
package com.garvenix.orgs.data.model

import java.text.Normalizer
import java.util.Locale
import util.CloseableUtils

object ChannelDirectoryFilters {
    /**
     * Category id that categories leaves out of its options.
     */
    const val ALL = "all"

    data class Option(val value: String, val label: String)

    /**
     * Also drops blank labels and anything countryKey accepts as a country; categories mapping to
     * one facet keep only the first, so labels "رياضة" and "Sports" both become facet:sports and
     * give one option.
     */
    fun categories(groups: List<ChannelCategory>): List<Option> = groups
        .filter { it.id != ALL && it.label.isNotBlank() && countryKey(it) == null }
        .map { Option(categoryKey(it), it.label) }
        .distinctBy(Option::value)

    fun countries(groups: List<ChannelCategory>, channels: List<Channel>): List<Option> {
        // Country-category labels go in first and are never overwritten, because channel countries
        // below only add keys that are still missing.
        val labels = linkedMapOf<String, String>()
        groups.forEach { category ->
            val key = countryKey(category) ?: return@forEach
            labels[key] = category.label
        }
        channels.forEach { channel ->
            channel.countries.forEach { country ->
                val key = country.code.ifBlank { country.id }.lowercase(Locale.ROOT)
                // Only two-letter keys qualify: "EG" lowercases to "eg" and is kept, while "egy"
                // is skipped.
                if (key.matches(Regex("[a-z]{2}")) && !labels.containsKey(key)) {
                    labels[key] = country.title.ifBlank {
                        // An untitled country falls back to the JDK's Arabic display name for that
                        // region code.
                        Locale("", key.uppercase(Locale.ROOT)).getDisplayCountry(Locale("ar"))
                    }
                }
            }
        }
        return labels.map { (key, label) -> Option(key, label) }
            .sortedBy { it.label }
    }

    /**
     * Channels in displayed are preferred as group representatives, and their current image is
     * kept when still available.
     */
    fun distinctChannels(channels: List<Channel>, displayed: List<Channel> = emptyList()): List<Channel> {
        val groups = linkedMapOf<String, MutableList<Channel>>()
        // Keyed by channel id, so a repeated id stays in the group chosen for its first
        // occurrence.
        val assignedGroupKeys = hashMapOf<String, String>()
        val displayedById = displayed.associateBy { it.id }
        // Pass 1: compute each channel's normalized identity and known country codes.
        data class Row(val channel: Channel, val identity: String?, val countryCodes: String)
        val rows = channels.map { channel ->
            val identity = LiveProviderPriority.channelIdentity(channel.title)
            val codes = channel.countries
                .map { it.code.ifBlank { it.id }.lowercase(Locale.ROOT) }
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
                .joinToString(",")
            // Channels with a beIN identity number are grouped without a country segment.
            val countrySegment = if (LiveProviderPriority.arabicBeinIdentityNumber(identity) != null) "" else codes
            Row(channel, identity, countrySegment)
        }
        // Pass 2: collect the distinct country code sets seen for each identity.
        val distinctCodeSetsByIdentity = rows
            .filter { it.identity != null && it.countryCodes.isNotBlank() }
            .groupBy({ it.identity!! }, { it.countryCodes })
            .mapValues { it.value.distinct() }
        rows.forEach { (channel, identity, countryCodesRaw) ->
            // A row without country codes takes its identity's code set only when exactly one is known.
            val countryCodes = if (countryCodesRaw.isNotBlank()) {
                countryCodesRaw
            } else {
                // If identity X has rows coded "eg" and "sa", a code-less X row gets "" and forms
                // its own group "name:X:".
                distinctCodeSetsByIdentity[identity].orEmpty().singleOrNull().orEmpty()
            }
            // Channels without an identity never merge, because each is keyed by its own id.
            val glueKey = identity?.let { "name:$it:$countryCodes" } ?: "id:${channel.id}"
            val groupKey = assignedGroupKeys.getOrPut(channel.id) { glueKey }
            groups.getOrPut(groupKey) { mutableListOf() }.add(channel)
        }
        return groups.values.map { group ->
            val ranked = group
                .sortedBy { LiveProviderPriority.rank(LiveProviderPriority.matchProvider(it.id)) }
            val representative = ranked.firstOrNull { it.id in displayedById }
                ?: ranked.first()
            // Keep the displayed card's image while it is still one of the group's options;
            // otherwise take the first option in provider-rank order.
            val imageOptions = ranked
                .flatMap { channel ->
                    CloseableUtils.imageUrls(channel.image)
                        .plus(channel.logoCandidates)
                }
                .filter(String::isNotBlank)
                .distinct()
            val displayedImage = displayedById[representative.id]?.image
                ?.takeIf { it in imageOptions }
            // Falls back to an empty string when no channel supplies any image.
            val image = displayedImage ?: imageOptions.firstOrNull().orEmpty()
            // Sources are folded in rank order, so a later channel's matching source replaces an
            // earlier one before merge re-sorts by rank; countries keep the first entry per
            // code-or-id.
            representative.copy(
                image = image,
                views = ranked.maxOf { it.views },
                sources = ranked.fold(emptyList<Source>()) { merged, channel ->
                    ChannelSources.merge(merged, channel.playableSources)
                },
                countries = ranked.flatMap { it.countries }.distinctBy {
                    it.code.ifBlank { it.id }.lowercase(Locale.ROOT)
                },
                logoCandidates = imageOptions,
            )
        }
    }

    // Normalizes case and Arabic letter variants so keyword matching ignores them.
    private fun folded(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(Regex("[أإآ]"), "ا")
            .replace('ة', 'ه')
            .replace('ى', 'ي')

    /**
     * Values already prefixed "facet:" pass through; otherwise aliases are checked in list order
     * on the folded label, so "أخبار الرياضة" hits "رياض" and becomes facet:sports before news is
     * tried.
     */
    fun categoryKey(category: ChannelCategory): String {
        if (category.value.startsWith("facet:")) return category.value
        val label = folded(category.label)
        return listOf(
            "sports" to listOf("رياض", "سبورت", "sport", "football"),
            "kids" to listOf("اطفال", "kids"),
            "news" to listOf("اخبار", "news"),
            "documentary" to listOf("وثائ", "document"),
            "religion" to listOf("دين", "اسلام", "religion", "قران"),
            "movies" to listOf("افلام", "movie"),
            "music" to listOf("موسيق", "music"),
            "drama" to listOf("دراما", "drama"),
            "cooking" to listOf("طبخ", "kitchen"),
        ).firstOrNull { (_, aliases) -> aliases.any(label::contains) }?.let { "facet:${it.first}" }
            ?: "category:${category.id}"
    }

    /**
     * Values prefixed "country:" are not lowercased, so "country:EG" fails the two-letter check
     * and yields null; type "country" uses value or id, lowercased.
     */
    fun countryKey(category: ChannelCategory): String? {
        val key = when {
            category.value.startsWith("country:") -> category.value.substringAfter("country:")
            category.type == "country" -> category.value.ifBlank { category.id }.lowercase(Locale.ROOT)
            else -> return null
        }
        return key.takeIf { it.matches(Regex("[a-z]{2}")) }
    }
}
