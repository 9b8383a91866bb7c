/*
 * A movie or series catalogue entry that Gson decodes from JSON, with getters that turn the raw
 * fields into display text and type checks. Every constructor field has a default, so Kotlin also
 * generates a no-argument constructor and keys missing from the JSON keep those defaults.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class Poster(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    @SerializedName(value = "title_ar", alternate = ["titleAr"]) val titleAr: String = "",
    @SerializedName(value = "title_en", alternate = ["titleEn"]) val titleEn: String = "",
    val label: String = "",
    val sublabel: String = "",
    val description: String = "",
    val year: Int = 0,
    val rating: Double = 0.0,
    val imdb: Double = 0.0,
    @SerializedName(value = "likes_count", alternate = ["likesCount", "likes"]) val likesCount: Int = 0,
    @SerializedName(value = "dislikes_count", alternate = ["dislikesCount", "dislikes"]) val dislikesCount: Int = 0,
    @SerializedName(value = "user_reaction", alternate = ["userReaction"]) val userReaction: String = "none",
    val comment: Boolean = false,
    val duration: String = "",
    val downloadas: String = "",
    val playas: String = "",
    val classification: String = "",
    val image: String = "",
    val cover: String = "",
    val genres: List<Genre> = emptyList(),
    val sources: List<Source> = emptyList(),
    val trailer: Trailer? = null,
    @SerializedName(value = "airing_now", alternate = ["airingNow"]) val airingNow: Boolean = false,
    @SerializedName(value = "episode_badge", alternate = ["episodeBadge"]) val episodeBadge: String = "",
    @SerializedName(value = "latest_season", alternate = ["latestSeason"]) val latestSeason: Int = 0,
    @SerializedName(value = "latest_episode", alternate = ["latestEpisode"]) val latestEpisode: Int = 0,
    @SerializedName(value = "latest_episode_title", alternate = ["latestEpisodeTitle"]) val latestEpisodeTitle: String = "",
    @SerializedName(value = "airing_days", alternate = ["airingDays"]) val airingDays: String = "",
    @SerializedName(value = "airing_time", alternate = ["airingTime"]) val airingTime: String = "",
    @SerializedName(value = "airing_note", alternate = ["airingNote"]) val airingNote: String = ""
) {
    // Falls back to the plain title only when the Arabic title is blank, so titleAr "" and title
    // "Dune" give "Dune".
    val primaryTitle: String get() = titleAr.ifBlank { title }
    // Takes the first of titleEn and sublabel that is non-blank and differs from primaryTitle
    // ignoring case, then trims it. For example, primaryTitle "Dune" with titleEn "dune" and
    // sublabel "2021" gives "2021". The comparison happens before trimming, so " Dune" still
    // counts as different.
    val subtitle: String get() = listOf(titleEn, sublabel).firstOrNull { it.isNotBlank() && !it.equals(primaryTitle, ignoreCase = true) }?.trim().orEmpty()
    // A year of zero or below, including the default, shows as empty text.
    val yearText: String get() = if (year > 0) year.toString() else ""
    // Two type spellings count for each check, ignoring case; any other type value leaves both
    // isMovie and isSerie false.
    val isMovie: Boolean get() = type.equals("movie", ignoreCase = true) || type.equals("anime_movie", ignoreCase = true)
    val isSerie: Boolean get() = type.equals("serie", ignoreCase = true) || type.equals("anime_series", ignoreCase = true)
    // The airing schedule sheet has something to show (app.detail.DetailClickListener kind 20).
    val hasEpisodeSchedule: Boolean get() = airingDays.isNotBlank() || airingTime.isNotBlank() || airingNote.isNotBlank()
    // The trending rows' rank data: a score above zero marks a trending poster, and the index is
    // its place shown on the row's label. Gson fills them; posters without them stay at zero.
    @SerializedName(value = "trending_score", alternate = ["trendingScore"]) var trendingScore: Long = 0L
    // Both trending fields sit in the class body, so the data class's equals, hashCode, copy and
    // toString ignore them, and posters that differ only in rank compare equal.
    @SerializedName(value = "trending_index", alternate = ["trendingIndex"]) var trendingIndex: Int = 0
}
