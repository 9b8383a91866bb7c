package app.media

import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import java.util.ArrayDeque

/**
 * The measurement host's client of the measurement service. While no service is connected,
 * [service] is null and the work handed to [runWhenConnected] waits in a queue, which a connection
 * drains in order.
 */
class ServiceClient(@JvmField val owner: MeasurementHost) {
    /** The calls the measurement service answers. */
    interface Service {
        @Throws(RemoteException::class)
        fun requestTriggerUris(metadata: AppMetadata?, extras: Bundle?, callback: TriggerUrisCallback)

        @Throws(RemoteException::class)
        fun requestUploadBatches(metadata: AppMetadata?, query: UploadBatchQuery?, callback: UploadBatchesCallback)

        @Throws(RemoteException::class)
        fun bundleEvent(event: EventParcel?, appId: String?): ByteArray?
    }

    @JvmField
    @Volatile
    var service: Service? = null
    private val pending = ArrayDeque<Runnable>()
    private var lastUsedMillis = 0L
    private val initialized = true

    /** Called after a successful call, so an idle connection can be dropped later. */
    fun markServiceUsed() {
        lastUsedMillis = System.currentTimeMillis()
    }

    /** The service is only used from the measurement worker, never from the main thread. */
    fun assertWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw IllegalStateException("Call expected from worker thread")
    }

    fun assertInitialized() {
        if (!initialized) throw IllegalStateException("Not initialized")
    }

    fun runWhenConnected(task: Runnable) {
        val queued = synchronized(pending) {
            if (service == null) pending.add(task) else false
        }
        if (!queued) {
            task.run()
            return
        }
        owner.logger.verbose.writeWith(pending.size, "Service not connected; task queued. pending")
    }

    /** Hands the service in and runs what waited for it. */
    fun onConnected(connected: Service) {
        synchronized(pending) { service = connected }
        while (true) {
            val task = synchronized(pending) { pending.poll() } ?: break
            task.run()
        }
    }

    fun buildAppMetadata(includeVersion: Boolean): AppMetadata {
        val context = owner.context
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return AppMetadata(context.packageName, if (includeVersion) info.versionName else null, info.firstInstallTime)
    }
}
