package app.events

/** Told of changes to a set of items: one delivered, updated or removed, or all cleared or reset. */
interface EventListener {
    fun deliver(payload: EventPayload)
    fun update(payload: EventPayload)
    fun remove(payload: EventPayload)
    fun clear()
    fun reset()
}
