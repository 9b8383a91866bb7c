package app.events

/** Hands an event's payload to a listener, in the way the dispatcher was made for. */
interface EventDispatcher {
    fun dispatchEvent(listener: EventListener, payload: EventPayload, modifierState: Boolean)
}
