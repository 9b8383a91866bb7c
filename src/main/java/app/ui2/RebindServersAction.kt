/*
 * A no-argument callback that captures the server sheet's binding, selection ref, server list,
 * adapter and index, and passes them to UiUtils.rebind when invoked.
 */
package app.ui2

import com.garvenix.orgs.databinding.SheetServersBinding
import com.garvenix.orgs.ui.player.ServerAdapter
import kotlin.jvm.internal.Ref

class RebindServersAction(
    @JvmField val binding: SheetServersBinding,
    @JvmField val selectedRef: Ref.ObjectRef<*>,
    @JvmField val servers: List<*>,
    @JvmField val adapter: ServerAdapter,
    @JvmField val index: Int
) : () -> Unit {

    /**
     * The selection is read through the ref inside rebind, so any change made to it after
     * construction is seen.
     */
    override fun invoke() {
        UiUtils.rebind(binding, selectedRef, servers, adapter, index)
    }
}
