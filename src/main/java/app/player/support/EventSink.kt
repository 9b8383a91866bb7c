/*
 * The marker interface BaseConstraintLayout implements; no file names a member of it.
 */
package app.player.support

interface EventSink
