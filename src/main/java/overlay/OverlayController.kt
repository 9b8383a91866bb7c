/*
 * State of the ads SDK's overlay shown over the app: the last message it carried, the request it
 * waits on and whether it is open. Listeners are told of each overlay event by name with its
 * parameters.
 */
package overlay

class OverlayController {
    var lastMessage: String? = null
    var pendingRequest: Any? = null
    var active = false
    private val listeners = ArrayList<(String, Map<String, String>) -> Unit>()

    fun addListener(listener: (String, Map<String, String>) -> Unit) {
        synchronized(listeners) { listeners += listener }
    }

    fun notifyListeners(event: String, params: HashMap<String, String>) {
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { it(event, params) }
    }
}
