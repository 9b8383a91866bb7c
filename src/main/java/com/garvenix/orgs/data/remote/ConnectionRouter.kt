/*
 * Holds the process-wide host resolver and gives it a health probe that classifies a base URL as
 * READY, REACHABLE or UNAVAILABLE. The resolver reads endpoints and base from ServerConfigManager
 * and uses the elapsed-realtime clock. It can fetch and accept recovery routes only after
 * connectivityManager is set. All probes share one lazily built OkHttp client.
 */
package com.garvenix.orgs.data.remote

import android.net.ConnectivityManager
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import http.awaitResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import com.google.gson.JsonObject

object ConnectionRouter {

    /**
     * Recovery is allowed only while this is non-null. Volatile makes a write on one thread
     * visible to resolver calls on others.
     */
    @Volatile
    var connectivityManager: ConnectivityManager? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val connections: HostResolver = HostResolver(
        endpoints = ServerConfigManager::connections,
        base = ServerConfigManager::base,
        clock = { SystemClock.elapsedRealtime() },
        probe = ::probe,
        selectConnection = ServerConfigManager::selectConnection,
        canRecover = ::canRecover,
        fetchRecoveryRoute = ServerConfigManager::fetchRecoveryRoute,
        acceptRecoveryRoute = RecoveryRouteAcceptor(),
    )

    private val client: OkHttpClient by lazy { OkHttpClient() }

    private fun canRecover(): Boolean = connectivityManager != null

    /**
     * Sends a panel request for [section] with [params] as its query through ApiClient, capped at
     * the default seven-second timeout.
     */
    suspend fun withTimeout(section: String, params: JsonObject): Panel.Res {
        val query = params.entrySet().associate { (key, value) ->
            key to if (value.isJsonPrimitive) value.asString else value.toString()
        }
        return ApiClient.getWithDefaultTimeout(ServerConfigManager.buildApiUrl("$section/"), query)
    }

    private suspend fun probe(rawUrl: String): ResolvedHost {
        // A URL that normalizeBase rejects counts as REACHABLE, and no request is made.
        if (ServerConfigManager.normalizeBase(rawUrl) == null) return ResolvedHost.REACHABLE
        return try {
            val request = Request.Builder()
                .url("${rawUrl}connection-health.php")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store")
                .get()
                .build()
            val result = awaitResponse(client.newCall(request), 1024L)
            // A reply that came from another address is not taken as a health answer
            if (result.url != request.url) return ResolvedHost.REACHABLE
            parseStatus(result.code, result.body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseLimitException) {
            ResolvedHost.REACHABLE
        } catch (e: IOException) {
            ResolvedHost.UNAVAILABLE
        } catch (e: Exception) {
            ResolvedHost.REACHABLE
        }
    }

    private fun parseStatus(code: Int, body: String): ResolvedHost {
        // -1 maps to UNAVAILABLE, the same as 502, 503 and 504; every other non-200 code is
        // REACHABLE.
        if (code == -1) return ResolvedHost.UNAVAILABLE
        return when (code) {
            502, 503, 504 -> ResolvedHost.UNAVAILABLE
            200 -> {
                // Malformed JSON throws here, and probe's catch-all turns that into REACHABLE.
                // Example: contract 1 and ready true with authority "secondary" gives REACHABLE.
                // "ready" must be the JSON boolean true, since the string "true" fails.
                val json = JSONObject(body)
                val ready = json.optString("service") == "garvenix-api" &&
                    json.optInt("contract") == 1 &&
                    json.opt("ready") == true &&
                    json.optString("authority") == "primary"
                if (ready) ResolvedHost.READY else ResolvedHost.REACHABLE
            }
            else -> ResolvedHost.REACHABLE
        }
    }
}
