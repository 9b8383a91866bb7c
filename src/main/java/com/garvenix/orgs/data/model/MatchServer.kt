package com.garvenix.orgs.data.model

data class MatchServer(
    val name: String = "",
    val url: String = "",
    val quality: String = ""
) {
    // Playback details filled in later; not part of equals/hashCode/toString.
    var liveHeaders: Map<String, String> = emptyMap(); internal set
    /**
     * Internal setters limit assignment of these playback fields to this module.
     */
    var liveType: String = ""; internal set
    var liveMimeType: String = ""; internal set
    /** The server's playback target, when its address needs resolving on the device. */
    var devicePlaybackTarget: app.panel.DevicePlaybackTarget? = null
}
