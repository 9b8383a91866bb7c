/*
 * Runs a no-argument function reference by branching on the kind fixed at construction. Each
 * branch casts the bound receiver to the type that branch expects, so a mismatched receiver throws
 * ClassCastException. Kinds 6, 13, 14 and 15 ignore the receiver and read SessionRegistry,
 * ServerConfigManager or ConnectionRouter instead. Branches with no result return Unit.
 */
package app.extractor

import app.diagnostics.Diagnostics
import app.library.GuardController
import app.library.SessionStore
import app.library.UpdateGate
import app.ads.SessionRegistry
import app.ads.SessionState
import app.artwork.Cancelable
import app.panel.DeviceSourceClient
import android.os.Build
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.remote.ConnectionRouter
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.matches.MatchActivity
import e.w_2
import Z7.h_2

/**
 * The first six parameters pass unchanged to FunctionReferenceImpl, which holds the receiver the
 * branches cast, and kind alone picks the branch.
 */
class NoArgReferenceInvoker(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    Function0<Any?> {

    override fun invoke(): Any? {
        when (kind) {
            // Returns the value read from the tracker's started holder with get(), not the holder.
            0 -> return (receiver as CallTracker).started.get()
            1 -> return (receiver as Diagnostics).secondsNow()
            2 -> { (receiver as Diagnostics).persistEvents(); return Unit }
            3 -> return (receiver as Diagnostics).ownerKey
            4 -> {
                val svc = receiver as DownloadService
                // Once the service's stopping flag is set, this branch does nothing but return
                // Unit.
                if (!svc.stopping) {
                    // The preference defaults to true, so connections are cancelled unless
                    // download_wifi_only was stored as false.
                    if (SessionStore.sp.getBoolean("download_wifi_only", true)) {
                        svc.cancelAllConnections()
                    }
                    // stopSelf runs later on the main handler's thread, after this call has
                    // returned.
                    svc.mainHandler.post { svc.stopSelf() }
                }
                return Unit
            }
            5 -> return (receiver as DeviceSourceClient).timeoutMs
            // Kind 6 and any unlisted kind both return SessionRegistry's current time.
            6 -> return SessionRegistry.currentTimeMillis()
            7 -> { (receiver as ChannelActivity).reload(); return Unit }
            8 -> { (receiver as ChannelActivity).reload(); return Unit }
            9 -> { (receiver as Cancelable).cancel(); return Unit }
            10 -> { (receiver as Cancelable).cancel(); return Unit }
            11 -> { (receiver as MatchActivity).reload(); return Unit }
            12 -> { (receiver as MatchActivity).reload(); return Unit }
            13 -> return ServerConfigManager.apiConfig.cached
            14 -> return ServerConfigManager.apiConfig.fetch()
            15 -> {
                // Reports no connectivity while either gate is active, before the network is
                // checked.
                if (GuardController.active || UpdateGate.active) return false
                val cm = ConnectionRouter.connectivityManager ?: return false
                return try {
                    // From API 23 the active network must report both capability 12 and capability
                    // 16, and older releases only check that the active network info is connected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val net = cm.activeNetwork ?: return false
                        val caps = cm.getNetworkCapabilities(net) ?: return false
                        caps.hasCapability(12) && caps.hasCapability(16)
                    } else {
                        @Suppress("DEPRECATION") cm.activeNetworkInfo?.isConnected == true
                    }
                } catch (e: SecurityException) {
                    false
                }
            }
            16 -> return (receiver as SessionRegistry).sessionKey()
            17 -> return (receiver as SessionRegistry).isRequired()
            18 -> return (receiver as SessionRegistry).currentPackageHash()
            19 -> {
                val key = (receiver as SessionRegistry).sessionKey()
                // Replaces the shared state with a new SessionState built from the receiver's
                // session key and true.
                SessionRegistry.state = SessionState(key, true)
                return Unit
            }
            20 -> { (receiver as h_2).d(); return Unit }
            21 -> { (receiver as w_2).d(); return Unit }
            22 -> { (receiver as w_2).d(); return Unit }
            else -> return SessionRegistry.currentTimeMillis()
        }
    }
}
