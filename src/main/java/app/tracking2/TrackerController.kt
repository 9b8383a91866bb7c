/*
 * Carries one untyped `payload` whose type depends on the constructor, and each interface method
 * casts it to the type it needs. Calling a method whose payload type does not match throws
 * `ClassCastException`. With WorkManager's Trackers, the payload becomes a list of constraint
 * controllers that `filterMatchingTrackers` checks a WorkSpec against. The other methods send a
 * binder transaction, forward an ad request, move a pager back one page, or pass permission
 * results on to the next pending request.
 */
package app.tracking2

import access.ViewCommand
import app.ads.AdManager
import app.ads.AdResultListener
import android.os.Parcel
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import androidx.fragment.app.Fragment
import api.RemoteInvocation
import androidx.work.impl.constraints.controllers.BatteryChargingController
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.controllers.NetworkConnectedController
import androidx.work.impl.constraints.controllers.NetworkMeteredController
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController
import androidx.work.impl.constraints.controllers.StorageNotLowController
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.model.WorkSpec
import app.data.HomeLayoutCache
import app.library.ElapsedRealtimeRef
import app.media.AdResponse
import app.update.DataSource
import androidx.work.Logger
import appset.client.TaskCallbackBinder
import host.BoxWriter
import host.RetryViewHolder
import java.lang.ref.WeakReference
import model.ProgressSink
import remote.ClientConnection
import remote.ServiceProxy
import result.ResultCallback
import tasks.TaskSource

class TrackerController : RemoteInvocation, ResultCallback, AdResultListener, ViewCommand {
    @JvmField
    var payload: Any? = null

    constructor()

    constructor(trackers: Trackers) {
        // The network state tracker is shared by four controllers: connected, unmetered,
        // not-roaming and metered.
        val tracker = trackers.networkStateTracker
        payload = listOf<ConstraintController<*>>(
            BatteryChargingController(trackers.batteryChargingTracker),
            BatteryNotLowController(trackers.batteryNotLowTracker),
            StorageNotLowController(trackers.storageNotLowTracker),
            NetworkConnectedController(tracker),
            NetworkUnmeteredController(tracker),
            NetworkNotRoamingController(tracker),
            NetworkMeteredController(tracker)
        )
    }

    constructor(authors: Any?) {
        payload = authors
    }

    /**
     * Checks if the specified work's constraints are currently satisfied.
     */
    fun filterMatchingTrackers(workSpec: WorkSpec): Boolean {
        val matchingControllers: MutableList<ConstraintController<*>> = ArrayList()
        for (controller in payload as List<*>) {
            val constraint = controller as ConstraintController<*>
            // A controller counts only when both checks are true: the work spec uses its
            // constraint, and the tracker's current state reports it as constrained.
            if (constraint.isConstrained(workSpec)) {
                matchingControllers.add(constraint)
            }
        }

        if (!matchingControllers.isEmpty()) {
            Logger.get()
            matchingControllers.joinToString { it.javaClass.simpleName }
        }
        // The result is true when no controller matched; if one of the seven matched, it is false.
        return matchingControllers.isEmpty()
    }

    override fun accept(client: Any?, source: Any?) {
        val connection = client as ClientConnection
        val taskSource = source as TaskSource
        // This binder is written into the request so the remote side can call back to the task
        // source.
        val callback = TaskCallbackBinder(1, taskSource)
        val service = connection.getService() as ServiceProxy
        val data = Parcel.obtain()
        // Writes go in a fixed order: token, callback binder, the int 1, then the request. The 1
        // is the usual marker that a non-null parcelable follows, and the receiver must read the
        // fields in this same order.
        data.writeInterfaceToken(service.descriptor)
        data.writeStrongBinder(callback)
        val request = payload as ProgressSink
        data.writeInt(1)
        request.writeToParcel(data, 0)
        val reply = Parcel.obtain()
        try {
            // Transaction code 1 with flags 0 is a blocking call; `readException` rethrows any
            // exception the remote side reported.
            service.remote.transact(1, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun onResult(signature: String, list: List<*>, response: AdResponse) {
        // The placement depends on the signature: "player|entry|42" gives "player_preroll", and
        // any signature without that marker gives "player_midroll".
        AdManager.requestAds(
            payload as WeakReference<*>, list, 0, response,
            if (signature.contains("player|entry|"))
                "player_preroll"
            else
                "player_midroll"
        )
    }

    override fun perform(view: View): Boolean {
        // The index comes from the view passed in, but the move is applied to the pager held in
        // the payload.
        val currentItem = (view as ViewPager2).currentItem
        val pager = payload as ViewPager2
        // The move happens only when user input is enabled on the pager, yet `perform` returns true either way.
        if (pager.isUserInputEnabled) {
            pager.setCurrentItem(currentItem - 1, true)
        }
        return true
    }

    override fun deliver(result: Any?) {
        val permissionMap = result as Map<*, *>
        // Keys and values come from the same map iteration, so `permissions[i]` pairs with
        // `results[i]`; true becomes 0 and false becomes -1.
        val permissions = (permissionMap.keys as Set<String>).toTypedArray()
        val results = ArrayList(permissionMap.values)
        val permissionResults = IntArray(results.size)
        for (i in results.indices) {
            permissionResults[i] = if ((results[i]) as Boolean) 0 else -1
        }
        val owner = payload as BoxWriter
        val nextPendingPermissionRequest: RetryViewHolder =
            owner.pendingRequests.pollFirst() as RetryViewHolder? ?: return
        (owner.store.find(nextPendingPermissionRequest.key) as? Fragment)?.onRequestPermissionsResult(
            nextPendingPermissionRequest.requestCode, permissions, permissionResults)
    }

    companion object {
        @JvmStatic
        fun isWithinTenSeconds(controller: TrackerController, lastCheckedTimestamp: Long): Boolean {
            (controller.payload as DataSource).invoke()
            val eventLatency =
                (ElapsedRealtimeRef.provider.invoke() as Number).toLong() - lastCheckedTimestamp
            // The window is 0 inclusive to 10000 ms exclusive. With a last check at 5000, a
            // current time of 14999 gives true and 15000 gives false; a negative gap also gives
            // false.
            return 0L <= eventLatency && eventLatency < 10000L
        }
    }
}
