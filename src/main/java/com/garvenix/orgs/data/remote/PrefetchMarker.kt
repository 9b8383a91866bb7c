/*
 * Coroutine context element that marks a prefetch: inside it ApiClient.fetchShared runs the fetch in
 * its own scope and keeps the result for the next caller of the same url.
 */
package com.garvenix.orgs.data.remote

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class PrefetchMarker : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<PrefetchMarker>
}
