package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

// ── Media / Source ────────────────────────────────────────────────────────

data class Source(
    val id: Int = 0,
    val title: String = "",
    val quality: String = "",
    val size: String = "",
    val kind: String = "",
    val premium: Int = 0,
    val external: Boolean = false,
    val type: String = "",
    val url: String = "",
    // Intro timestamps (seconds)
    @SerializedName("intro_start_seconds") val introStartSeconds: Long = 0,
    @SerializedName("intro_end_seconds") val introEndSeconds: Long = 0,
) {
    // Set at runtime; not part of equals/hashCode/toString
    var liveHeaders: Map<String, String> = emptyMap()
        /**
         * Only this module can assign it. copy() rebuilds from constructor values, so a copied
         * Source starts with empty headers.
         */
        internal set
    /**
     * Also reset to empty by copy().
     */
    var liveMimeType: String = ""
        internal set

    /** Where a live provider's or a match's source plays from; set at runtime like the headers. */
    var devicePlaybackTarget: app.panel.DevicePlaybackTarget? = null
        internal set
}
