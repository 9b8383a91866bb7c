/*
 * Holds one channel's metadata, with a default for every field so an instance can be built from
 * partial data, and narrows its sources to those playable in place. Filtering reads only sources
 * and returns a new list, leaving the channel unchanged.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class Channel(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val image: String = "",
    val description: String = "",
    val label: String = "",
    val sublabel: String = "",
    val classification: String = "",
    val rating: Double = 0.0,
    val views: Int = 0,
    val shares: Int = 0,
    val comment: Boolean = false,
    val playas: String = "",
    val website: String = "",
    val url: String = "",
    val sources: List<Source> = emptyList(),
    val categories: List<Genre> = emptyList(),
    val countries: List<Country> = emptyList(),
    val logoCandidates: List<String> = emptyList(),
    // The English title and the direct stream address that the home page's channel rows carry.
    @SerializedName("title_en", alternate = ["titleEn"]) val titleEn: String = "",
    @SerializedName("stream_url", alternate = ["streamUrl"]) val streamUrl: String = "",
) {

        // Sources with a non-blank URL, a playable kind, not external and not hosted on YouTube.
        val playableSources: List<Source> get() {
            // An empty kind counts as playable; kind "download" drops a source, as do an external
            // flag, type "YouTube" in any case, or "youtu.be" in the url; survivors keep their
            // order.
            return sources.filter { source ->
                !source.url.isBlank() &&
                        (source.kind.isEmpty() || source.kind == "both" || source.kind == "play") &&
                        !source.external &&
                        !source.type.equals("youtube", ignoreCase = true) &&
                        !source.url.contains("youtube.com", ignoreCase = false) &&
                        !source.url.contains("youtu.be", ignoreCase = false)
            }
        }

    // The home page's channel rows read the card fields under these names; the parsers fill them
    // as id, image, label, sublabel and categories.
    val channelId: String get() = id
    val thumbnail: String get() = image
    val icon: String get() = logoCandidates.firstOrNull().orEmpty().ifBlank { image }
    val overlayText: String get() = label
    val overlayEn: String get() = sublabel
    val categoryId: Int? get() = categories.firstOrNull()?.id
}
