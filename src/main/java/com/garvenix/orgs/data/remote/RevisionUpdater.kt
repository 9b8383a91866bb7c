/*
 * One server-order check of ServerResolver.attachObserver, launched on the sheet's scope. It
 * fetches the policy (fetchServerOrder keeps the cache right); the reply is dropped once observing
 * stopped, the sheet closed or the server configuration changed since launch. A revision other
 * than the last one seen is recorded and onRevisionChanged runs, so the open sheet refills in the
 * new order. The origin the policy was read for is recorded in originSnapshot.
 */
package com.garvenix.orgs.data.remote

import android.app.Dialog
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope

internal class RevisionUpdater(
    private val generation: Long,
    private val originSnapshot: ObjectRef<String>,
    private val requestedOrigin: String,
    private val pathSnapshot: ObjectRef<String>,
    private val started: BooleanRef,
    private val stopped: BooleanRef,
    private val sheet: Dialog,
    private val recentState: ObjectRef<String?>,
    private val onRevisionChanged: () -> Unit,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = ServerResolver.fetchServerOrder()
        if (!started.element || stopped.element || !sheet.isShowing) return
        if (generation != ServerConfigManager.getConfigGeneration()) return
        val policy = result.policy ?: return
        originSnapshot.element = ServerConfigManager.getOriginUrl()
        if (policy.revision == recentState.element) return
        recentState.element = policy.revision
        onRevisionChanged()
    }
}
