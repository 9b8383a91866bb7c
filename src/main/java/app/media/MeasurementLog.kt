package app.media

import android.util.Log

/** The measurement log: one writer per level, all under [getLogTag]. */
class MeasurementLog(private val tag: String) {
    @JvmField val error = LogWriter(tag, Log.ERROR)
    @JvmField val warn = LogWriter(tag, Log.WARN)
    @JvmField val verbose = LogWriter(tag, Log.VERBOSE)

    fun getLogTag(): String = tag

    companion object {
        /** An app id as it may appear in a log: its first characters only. */
        @JvmStatic
        fun safeAppId(appId: String?): String? =
            if (appId == null || appId.length <= 6) appId else appId.substring(0, 6) + "…"
    }
}
