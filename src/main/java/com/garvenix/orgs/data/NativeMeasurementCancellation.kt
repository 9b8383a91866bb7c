/*
 * Tells native measurement to stop once the wrapped job is no longer active.
 */
package com.garvenix.orgs.data

import androidx.annotation.Keep
import kotlinx.coroutines.Job

@Keep
class NativeMeasurementCancellation(private val job: Job) {
    @Keep fun isCancelled(): Boolean = !job.isActive
}
