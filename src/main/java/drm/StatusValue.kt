package drm

/** Whether content protection is supported for a format. */
class StatusValue private constructor(@JvmField val supported: Boolean) {
    companion object {
        @JvmField
        val unsupported = StatusValue(false)
    }
}
