/*
 * The listener type HistorySync.listeners holds: each is called with no argument after a history
 * change or sync, so a screen can reload.
 */
package sync

typealias SyncListener = () -> Unit
