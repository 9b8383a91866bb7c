/*
 * Wraps one refreshSourceList call over a fixed binding, shared selection holder, server list and
 * adapter as a function object; showServerPicker hands it to ServerResolver.observe, so every
 * invocation refills the open server sheet.
 */
package app.download2

import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.databinding.SheetServersBinding
import com.garvenix.orgs.ui.player.ServerAdapter
import kotlin.jvm.internal.Ref

// Rebinds the server sheet to the current server list.
internal class RebindServersFunction(
    private val binding: SheetServersBinding,
    private val selectedRef: Ref.ObjectRef<ArrayList<Source>?>,
    private val servers: ArrayList<Source>,
    private val adapter: ServerAdapter,
) : () -> Unit {
    override fun invoke() = DownloadDialogs.refreshSourceList(binding, selectedRef, servers, adapter)
}
