/*
 * The reload action a screen hands to its connection watchers (the offline snackbar and the
 * server check): the same function type as BaseActivity.fallbackAction, run again on retry or
 * when the network comes back.
 */
package app.jobs

typealias ViewClickAction = () -> Unit
