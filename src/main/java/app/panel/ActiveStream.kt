/*
 * The live stream LambdaAction kind 0 closes when the network changes: a device playback session
 * of the stream (PlaybackSession; close ends it).
 */
package app.panel

typealias ActiveStream = PlaybackSession
