/*
 * A result handed to a screen's callback while the screen is alive (CallbackDispatcher's default
 * label).
 */
package app.payload

interface Payload
