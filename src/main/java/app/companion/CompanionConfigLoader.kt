/*
 * Fetches the companion campaign list from the current server, caches it for a minute per URL, and
 * sends campaign actions. All fetch state is touched only under the mutex, so concurrent callers
 * wait and then usually hit the cache. Any failure leaves an empty list that stays cached for the
 * rest of the minute.
 */
package app.companion

import android.os.SystemClock
import app.ads.SessionRegistry
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.CompanionRequest
import com.garvenix.orgs.data.remote.Panel
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

internal object CompanionConfigLoader {

    private var cachedCampaigns : List<CompanionCampaign> = emptyList()
    private val mutex = Mutex()

    private var lastUrl = ""

    private var lastFetchTime : Long = Long.MIN_VALUE

    suspend fun fetchCampaigns(): List<CompanionCampaign> {
        return mutex.withLock {
            // This clock is monotonic, so the age check ignores wall-clock changes. For example,
            // after a fetch at 10_000 ms, a call at 69_999 reuses the list and a call at 70_000
            // fetches again.
            val now = SystemClock.elapsedRealtime()
            val urlString = ServerConfigManager.apiConfig.currentUrl()

            // reuse the list fetched for the same url within the last minute
            if (urlString == lastUrl && lastFetchTime != Long.MIN_VALUE && now >= lastFetchTime && now - lastFetchTime < 60_000L) return cachedCampaigns

            // These are recorded before the request, so a failed or rejected fetch also counts as
            // fresh for a minute.
            lastUrl = urlString
            lastFetchTime = now

            cachedCampaigns = emptyList()

            try {
                val base = urlString.toHttpUrlOrNull()
                    ?: return cachedCampaigns

                // The server's scheme and host are kept while the path and query are replaced. The
                // m parameter is server time in whole minutes, so 125_000 ms gives 2.
                val url = base
                    .newBuilder()
                    .encodedPath("/companion/config.json")
                    .query(null)
                    .fragment(null)
                    .addQueryParameter("m", (SessionRegistry.serverTimeMillis() / 60_000L).toString())
                    .build()

                val config = ApiClient.requestResult(url = url)
                if (config.code != 200) {
                    return cachedCampaigns
                }

                val root = JSONObject(config.body)

                if (root.optInt("schema") != 1) {
                    return cachedCampaigns
                }

                val array = root.optJSONArray("campaigns") ?: return cachedCampaigns

                // More than 50 entries rejects the whole list rather than truncating it.
                if (array.length() > 50) {
                    return cachedCampaigns
                }

                cachedCampaigns = buildList {
                    for (i in 0 until array.length()) {
                        // An entry that fails to parse is dropped alone, and the rest are sorted
                        // by ascending priority.
                        runCatching { CompanionParser.parse(array.getJSONObject(i)) }
                            .getOrNull()
                            ?.let(::add)
                    }
                }.sortedBy(CompanionCampaign::priority)
            } catch (e: CancellationException) {
                // A cancelled fetch is not kept as fresh, so the next call retries, although the
                // list was already cleared.
                lastFetchTime = Long.MIN_VALUE
                throw e
            } catch (e: Exception) {
                // keep the current list
            }

            cachedCampaigns
        }
    }

    private val POST_ACTIONS = listOf("claim", "visible", "click", "cancel")

    suspend fun postAction(
        action: String,
        payload: JSONObject,
        requestId: String,
    ): Panel.Res {
        require(action in POST_ACTIONS)
        // Without a package hash no request is sent, and an empty response with code 0 is
        // returned.
        if (SessionRegistry.currentPackageHash() == null) return Panel.Res(0, "")
        // JSONObject.put changes the caller's payload in place and returns the same object.
        val contracted = payload.put("contract", 1)

        return withContext(
            Dispatchers.IO,
            CompanionRequest(
                action = action,
                requestId = requestId,
                payload = contracted,
                keyPart = null,
            ),
        )
    }
}
