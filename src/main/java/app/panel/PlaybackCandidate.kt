package app.panel

/**
 * A resolved candidate for on-device playback. [toString] hides its contents.
 *
 * @param source          provider id; not stored.
 * @property uri             the upstream URI.
 * @property headers         headers to send on every request for this track.
 * @property quality         quality label.
 * @property uriReplacements per-host URI rewrite map.
 * @property mediaHttpsPorts additional https ports allowed by this candidate.
 * @property key             key bytes, when present.
 * @property mediaHttpPorts  additional http (cleartext) ports allowed by
 *            this candidate.
 */
class PlaybackCandidate(
    source: String?,
    val uri: String?,
    val headers: LinkedHashMap<String, String>?,
    val title: String?,
    val quality: String,
    val uriReplacements: Map<String, String>,
    val mediaHttpsPorts: Set<Int>,
    val key: ByteArray?,
    val mediaHttpPorts: Set<Int>,
) {
    override fun toString(): String = "DevicePlaybackCandidate([redacted])"
}
