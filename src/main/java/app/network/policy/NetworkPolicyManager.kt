/*
 * Decides whether the app may go on over the current network route. The registry's replies say
 * whether the policy is enforced; while it is, a private DNS server or an HTTP proxy blocks, and a
 * VPN blocks unless a connection probe (TaskRunnable kind 4) found the traffic going through
 * Cloudflare WARP. A block shows the network policy screen over the current activity and retries
 * on a timer; ActivityTracker mode 1 feeds the current activity, and a route change starts a new
 * generation so that older probes' results are dropped.
 */
package app.network.policy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ads.SessionRegistry
import app.net.request.ResolverMode
import app.task2.TaskRunnable
import com.garvenix.orgs.data.remote.ServerConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future

object NetworkPolicyManager {

    private const val POLICY_SCREEN = "com.garvenix.orgs.ui.network.NetworkPolicyActivity"
    private const val RETRY_MS = 30_000L
    private const val PROBE_INTERVAL_MS = 10_000L

    val mainHandler = Handler(Looper.getMainLooper())
    val retryRunnable = Runnable { updatePolicy() }
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    val notifier2 = ProbeNotifier()
    val checks = CheckCounter(3)
    private val probeExecutor = Executors.newSingleThreadExecutor()

    var currentActivity: WeakReference<Activity> = WeakReference(null)
    var policyActivityShown = false
    var onBlockedDismissCallback: () -> Unit = {}

    /** Bumped on pause so that a probe started before it is dropped. */
    var requestSeq = 0L
    /** Bumped on each route change and reset. */
    var generation = 0L
    var pendingProbeGeneration: Long? = null
    var pendingCheck: Future<*>? = null
    var lastProbeTimeMs = 0L
    var routeState: RouteState? = null
    var lastResult: PolicyResult? = null
    var lastCheckedAt = 0L

    /** Whether the registry's last reply for the current binding enforces the policy. */
    @Volatile var enforced = false
    private var lastRoute: Route? = null

    fun currentBinding(): Binding = Binding(SessionRegistry.sessionKey())

    fun isExemptActivity(activity: Activity): Boolean = activity.javaClass.name == POLICY_SCREEN

    /**
     * Applies a registry reply sent under [binding]: only while that binding is still current and
     * the reply came from the API's own origin.
     */
    fun onPolicyResponse(body: JSONObject, binding: Binding?, origin: String?) {
        val endpoint = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull() ?: return
        if (binding != currentBinding() || origin != SessionRegistry.originOf(endpoint)) return
        val policy = body.optJSONObject("network_policy") ?: return
        mainHandler.post {
            enforced = policy.optBoolean("enforce", false)
            updatePolicy()
        }
    }

    fun currentRoute(): Route {
        val context: Context = currentActivity.get()?.applicationContext
            ?: return Route(null, false, null, null)
        val manager = context.getSystemService(ConnectivityManager::class.java)
            ?: return Route(null, false, null, null)
        val network = manager.activeNetwork ?: return Route(null, false, null, null)
        val vpn = manager.getNetworkCapabilities(network)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        val links = manager.getLinkProperties(network)
        val privateDns = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            links?.privateDnsServerName
        } else null
        return Route(network, vpn, links?.httpProxy?.host, privateDns)
    }

    /** Starts over: the caller has cleared the last result and bumped the generation. */
    fun refresh() {
        routeState = null
        lastRoute = null
        lastProbeTimeMs = 0L
        updatePolicy()
    }

    fun updatePolicy() {
        mainHandler.removeCallbacks(retryRunnable)
        val route = currentRoute()
        if (route != lastRoute) {
            if (lastRoute != null) generation++
            lastRoute = route
            routeState = null
            checks.reset()
        }
        val result = evaluate(route)
        lastResult = result
        lastCheckedAt = SystemClock.elapsedRealtime()
        // The policy screen hears every new decision (it closes itself once the route is allowed).
        for (listener in listeners.toList()) listener.invoke()
        val activity = currentActivity.get() ?: return
        if (result.action == RoutePolicy.ALLOW) {
            onBlockedDismissCallback.invoke()
            policyActivityShown = false
            return
        }
        if (route.vpn && route.network != null && routeState == null) startProbe(route)
        if (!policyActivityShown && !isExemptActivity(activity)) {
            policyActivityShown = true
            runCatching { activity.startActivity(Intent().setClassName(activity, POLICY_SCREEN)) }
        }
        mainHandler.postDelayed(retryRunnable, RETRY_MS)
    }

    private fun evaluate(route: Route): PolicyResult {
        if (!enforced) return PolicyResult(RoutePolicy.ALLOW, null, null)
        route.privateDnsServer?.let { return PolicyResult(RoutePolicy.BLOCK, "private_dns", it) }
        route.proxyHost?.let { return PolicyResult(RoutePolicy.BLOCK, "system_proxy", it) }
        if (!route.vpn) return PolicyResult(RoutePolicy.ALLOW, null, null)
        val state = routeState?.takeIf { it.generation == generation }
        return when (state?.mode) {
            ResolverMode.WARP -> PolicyResult(RoutePolicy.ALLOW, null, null)
            ResolverMode.DEFAULT -> PolicyResult(RoutePolicy.BLOCK, "vpn_bypass_warning", null)
            else -> PolicyResult(RoutePolicy.BLOCK, "unreviewed_vpn", null)
        }
    }

    /** One probe per generation at a time, at most every ten seconds and three times a route. */
    private fun startProbe(route: Route) {
        val network = route.network ?: return
        if (pendingProbeGeneration == generation) return
        val now = SystemClock.elapsedRealtime()
        if (lastProbeTimeMs != 0L && now - lastProbeTimeMs < PROBE_INTERVAL_MS) return
        if (!checks.tryTake()) return
        lastProbeTimeMs = now
        pendingProbeGeneration = generation
        pendingCheck = probeExecutor.submit(TaskRunnable(requestSeq, network, generation, route))
    }
}
