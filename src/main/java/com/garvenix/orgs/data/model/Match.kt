/*
 * Holds one fixture as parsed by Gson, which accepts both snake_case and camelCase keys for the
 * multi-word fields. Every constructor parameter has a default, so Kotlin gives the class a no-arg
 * constructor and keys absent from the JSON stay empty, zero or false. The computed getters then
 * turn these raw fields into display values: team labels, match state, the centre text, and the
 * key used for engagement.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class Match(
    val id: String = "",
    val key: String = "",
    // Preferred key for engagement, see engageKey.
    val interaction: String = "",
    val title: String = "",
    val home: String = "",
    @SerializedName("home_logo", alternate = ["homeLogo"]) val homeLogo: String = "",
    val away: String = "",
    @SerializedName("away_logo", alternate = ["awayLogo"]) val awayLogo: String = "",
    val competition: String = "",
    @SerializedName("competition_id", alternate = ["competitionId"]) val competitionId: String = "",
    @SerializedName("league_logo", alternate = ["leagueLogo"]) val leagueLogo: String = "",
    val round: String = "",
    val channel: String = "",
    @SerializedName("channel_logo", alternate = ["channelLogo"]) val channelLogo: String = "",
    val time: String = "",
    @SerializedName("time_ts", alternate = ["timeTs"]) val timeTs: Long = 0L,
    @SerializedName("time_label", alternate = ["timeLabel"]) val timeLabel: String = "",
    @SerializedName("day_label", alternate = ["dayLabel"]) val dayLabel: String = "",
    @SerializedName("date_label", alternate = ["dateLabel"]) val dateLabel: String = "",
    val status: String = "",
    @SerializedName("status_label", alternate = ["statusLabel"]) val statusLabel: String = "",
    val live: Boolean = false,
    val score: String = "",
    @SerializedName("home_score", alternate = ["homeScore"]) val homeScore: String = "",
    @SerializedName("away_score", alternate = ["awayScore"]) val awayScore: String = "",
    val viewers: Int = 0,
    val comments: Int = 0,
    val venue: String = "",
    val referee: String = "",
    @SerializedName("has_stream", alternate = ["hasStream"]) val hasStream: Boolean = false,
    val source: String = "",
    // The match's id at its source provider, which its sources are fetched by (else id).
    @SerializedName("source_id", alternate = ["sourceId"]) val sourceId: String = ""
) {
    // Falls back to the part of the title before / after "×" when the team name is blank.
    val homeLabel: String get() = home.ifBlank { title.substringBefore("×").trim() }
    // substringAfter returns "" when there is no "×", but substringBefore returns the whole title.
    // So "A × B" gives home "A" and away "B", while "A vs B" gives home "A vs B" and a blank away.
    val awayLabel: String get() = away.ifBlank { title.substringAfter("×", "").trim() }
    // Any status other than finished, with live false, counts as not started; a "postponed"
    // status, for example, does.
    val notStarted: Boolean get() = !live && !finished
    // Compares without regard to case, so "FINISHED" also matches.
    val finished: Boolean get() = status.equals("finished", true)
    // Once live or finished, shows the score, or timeLabel if the score is blank; before that it
    // always shows timeLabel and ignores any score.
    val centerText: String get() = if (live || finished) score.ifBlank { timeLabel } else timeLabel
    // False only when the chosen text is blank, for example a match not yet started with an empty
    // timeLabel.
    val hasCenter: Boolean get() = centerText.isNotBlank()
    /** First non-blank of interaction, key and id. */
    val engageKey: String get() = interaction.ifBlank { key.ifBlank { id } }
}
