package measurement

import android.os.Bundle

/**
 * Records the session's user properties and events, each with its time and origin, for the
 * measurement upload to read.
 */
class SessionEvents {
    class Event(val timeMillis: Long, val params: Bundle, val origin: String, val name: String)

    private val properties = HashMap<String, Any?>()
    private val events = ArrayList<Event>()

    @Synchronized
    fun setProperty(timeMillis: Long, value: Any?, origin: String, name: String) {
        properties[name] = value
    }

    @Synchronized
    fun logEvent(timeMillis: Long, params: Bundle, origin: String, name: String) {
        events.add(Event(timeMillis, params, origin, name))
    }

    @Synchronized
    fun property(name: String): Any? = properties[name]

    @Synchronized
    fun takeEvents(): List<Event> = ArrayList(events).also { events.clear() }
}
