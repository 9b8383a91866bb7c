/*
 * Handles notification taps: it reads the route extras from the incoming intent, saves a pending
 * copy for the signed-in user, then opens either the routed screen directly or MainActivity
 * carrying the same extras, and finishes itself. onCreate and onNewIntent both lead into
 * handleIntent. onNewIntent calls setIntent first so getIntent reflects the latest tap. The
 * pending-route write happens while holding the PendingRouteStore lock.
 */
package com.garvenix.orgs.notifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.ads.AdManager
import app.capture.SupportReport
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.MainActivity
import app.library.GuardController
import app.library.SessionStore
import app.library.UpdateGate
import org.json.JSONObject
import app.notifications.DeepLinkRouter
import app.notifications.NotificationSource
import app.notifications.PendingRouteStore
import app.notifications.PushManager
import app.notifications.PushReportManager
import app.notifications.RouteUtils
import app.session2.SessionTracker
import java.util.UUID

class NotificationOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        // When openStartupError returns true, nothing is cleared, stored or routed.
        if (SupportReport.openStartupError(this)) return
        PushManager.clearNotificationImage(intent)
        SessionTracker.resetState()
        val routeExtras =
            synchronized(PendingRouteStore) {
                var extras = DeepLinkRouter.readRouteExtras(intent)
                val route = RouteUtils.parseRoute(extras)
                // A null route or an EXTERNAL one skips the pending store and returns the extras
                // unchanged.
                if (route != null && route.kind != NotificationSource.EXTERNAL) {
                    val recipientId = extras["recipient_id"].orEmpty()
                    // A recipient that differs from the stored user_id gets no pending job. An
                    // empty recipient counts as a match.
                    if (recipientId.isNotEmpty() &&
                        recipientId != SessionStore.sp.getString("user_id", "").orEmpty()
                    ) {
                        return@synchronized extras
                    }
                    // Gives a 32-character hex token, the UUID without its four dashes, that marks
                    // this delivery.
                    val deliveryToken =
                        UUID.randomUUID()
                            .toString()
                            .replace("-", "")
                    // Keeps only keys listed in routeExtraKeys and cuts each value to 2048
                    // characters. The token is added after filtering, so it is not dropped.
                    extras =
                        extras.filterKeys { it in DeepLinkRouter.routeExtraKeys }
                            .mapValues { it.value.take(2048) } +
                            ("sd_pending_notification_delivery_v1" to deliveryToken)
                    val pendingJob =
                        JSONObject()
                            .put("owner", PendingRouteStore.ownerHash())
                            .put("at", System.currentTimeMillis())
                            .put("data", JSONObject(extras))
                    // The job is saved only if its UTF-8 JSON is at most 16384 bytes. A larger one
                    // is not stored, but routing still continues.
                    if (pendingJob.toString().toByteArray(Charsets.UTF_8).size <= 16 * 1024) {
                        SessionStore
                            .putAndCommit("sd_pending_notification_route_v1", pendingJob.toString())
                    }
                }
                extras
            }
        // The recipient check is repeated outside the lock. A mismatch closes the activity without
        // opening any screen.
        val recipientId = routeExtras["recipient_id"].orEmpty()
        if (recipientId.isNotEmpty() && recipientId != SessionStore.sp.getString("user_id", "").orEmpty()) {
            finish()
            return
        }
        val route = RouteUtils.parseRoute(routeExtras)
        // Only POST and SERIES routes may open directly. A null route gives false because null is
        // not in the list.
        val deferredPostRoute = route?.kind in listOf(NotificationSource.POST, NotificationSource.SERIES)
        // If a guard or update gate is active, the remote maintenance flag is set, a forced update
        // needs a min_version above 161, or AdManager.isLoading() is true, the tap goes through
        // MainActivity.
        val shouldMain =
            GuardController.active || UpdateGate.active ||
                ServerConfigManager.getRemoteBoolean("maintenance", false) ||
                (
                    ServerConfigManager.getRemoteInt(0, "min_version") > 161 &&
                        ServerConfigManager.getRemoteBoolean("force_update", false)
                ) ||
                AdManager.isLoading()
        val startIntent =
            if (deferredPostRoute && !shouldMain) {
                DeepLinkRouter.buildRouteIntent(this, routeExtras)
            } else {
                null
            }
        if (startIntent != null) {
            startActivity(startIntent)
            PushReportManager.handleOpenIntent(intent)
            if (!deferredPostRoute) PendingRouteStore.clearPendingRoute(routeExtras)
        } else {
            val mainIntent = Intent(this, MainActivity::class.java)
            // With both flags, an existing MainActivity at the top of the task receives this
            // intent through onNewIntent instead of a new instance.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Every route key is put, with an empty string for absent ones, so MainActivity always
            // finds each key present.
            DeepLinkRouter.routeExtraKeys.forEach { key ->
                mainIntent.putExtra(key, routeExtras[key].orEmpty())
            }
            intent.data?.let { mainIntent.data = it }
            startActivity(mainIntent)
        }
        // Both paths close this activity after starting the next screen.
        finish()
    }
}
