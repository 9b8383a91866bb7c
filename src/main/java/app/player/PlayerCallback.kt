/*
 * The player callback FlagVariant's back-press constructor takes beside the live player frame.
 * That constructor only keeps the type; no member of it is called.
 */
package app.player

interface PlayerCallback
