/*
 * Reads the live_player_profile object of the ad center response into a LivePlayerProfile. A
 * missing object gives the profile's defaults (cues off).
 */
package player

import app.ads.LivePlayerProfile
import org.json.JSONObject

fun parseLivePlayerProfile(json: JSONObject?): LivePlayerProfile {
  if (json == null) return LivePlayerProfile()
  val d = LivePlayerProfile()
  val arr = json.optJSONArray("cue_positions_seconds")
  val cues = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optInt(it) }.filter { it > 0 }.distinct().sorted()
  return LivePlayerProfile(
    enabled = json.optBoolean("enabled", d.enabled),
    cueSeconds = cues,
    noticeSeconds = json.optInt("notice_seconds", d.noticeSeconds).coerceIn(1, 30),
    preloadSeconds = json.optInt("preload_seconds", d.preloadSeconds).coerceIn(5, 60),
  )
}
