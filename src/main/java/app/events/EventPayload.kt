package app.events

/** What an event carries to its listener. */
interface EventPayload
