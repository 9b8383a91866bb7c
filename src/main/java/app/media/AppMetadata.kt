package app.media

/** What the measurement service is told of the app a call comes from. */
class AppMetadata(
    @JvmField val packageName: String,
    @JvmField val versionName: String?,
    /** When the app first started measuring, in wall-clock milliseconds. */
    @JvmField val startTimestamp: Long,
)
