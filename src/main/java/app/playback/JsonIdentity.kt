/*
 * The text StreamController remembers a playback target by (SourceSwitchMemory's fromTarget and
 * toTarget, findSourceIndex's match): the target's JSON as written, so two targets are the same
 * one when all their fields match.
 */
package app.playback

import com.google.gson.JsonObject

internal fun JsonObject.identity(): String = toString()
