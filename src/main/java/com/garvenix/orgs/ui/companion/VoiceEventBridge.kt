/*
 * VoiceRecognizer sends its events as (String, JSONObject) -> Unit; SahrawyActivity hands it the
 * BridgeFunction (label 2) that forwards an event to the page, through this typed entry.
 */
package com.garvenix.orgs.ui.companion

import app.diagnostics.BridgeFunction
import org.json.JSONObject

fun BridgeFunction.invokeVoiceEvent(event: String, data: JSONObject) {
    invoke(event, data)
}
