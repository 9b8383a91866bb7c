package measurement

import android.content.Context

/**
 * The measurement controller: the session's stored values, the clock, the log and the recorded
 * events. Measurement can be turned off, and then no session starts.
 */
class Controller(context: Context) {
    @JvmField val prefs: SessionPrefs = SessionPrefs(context.getSharedPreferences("measurement.session", Context.MODE_PRIVATE))
    @JvmField val clock: Any = Any()
    @JvmField val logger: ControllerLog = ControllerLog("FA")
    @JvmField val events: SessionEvents = SessionEvents()
    private val engagement = Engagement()

    @Volatile
    var enabled: Boolean = true

    fun isEnabled(): Boolean = enabled

    fun engagement(): Engagement = engagement

    companion object {
        @JvmStatic
        fun ensurePrefs(prefs: SessionPrefs?) {
            if (prefs == null) throw IllegalStateException("Component not created")
        }

        @JvmStatic
        fun ensureLogger(logger: ControllerLog?) {
            if (logger == null) throw IllegalStateException("Component not created")
        }

        @JvmStatic
        fun ensureEvents(events: SessionEvents?) {
            if (events == null) throw IllegalStateException("Component not created")
        }
    }
}
