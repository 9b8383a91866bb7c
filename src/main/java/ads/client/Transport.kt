package ads.client

/**
 * The credential a device transport request carries: a handle (a playback lease's handle, or
 * empty for a public request) and its kind. [toString] hides the handle.
 */
class Transport(val handle: String, val kind: Int) {
    override fun toString(): String = "Transport([redacted], $kind)"
}
