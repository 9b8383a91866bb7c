/*
 * Runs the "speech" CompanionRequest2 for the activity's current account on the IO dispatcher and
 * returns the response's code and body as a pair. Callers must invoke it from a coroutine.
 */
package app.voice

import com.garvenix.orgs.data.remote.CompanionRequest2
import com.garvenix.orgs.ui.companion.SahrawyActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class fetchReply(val activity: SahrawyActivity) {
    suspend operator fun invoke(payload: JSONObject): Pair<Int, String> {
        // The speech request runs on the IO dispatcher.
        val response = withContext(
            Dispatchers.IO,
            { CompanionRequest2("speech", activity.currentAccount, payload).run() },
        )
        return response.code to response.body
    }
}
