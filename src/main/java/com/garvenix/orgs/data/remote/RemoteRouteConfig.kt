/*
 * fetchRouteConfig's reads of Remote Config: awaitSuccessful suspends until a config task
 * completes and tells whether it succeeded; readString gives a key's value, or null when it is
 * empty.
 */
package com.garvenix.orgs.data.remote

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object RemoteRouteConfig {

    suspend fun awaitSuccessful(task: Task<*>): Boolean {
        if (task.isComplete) return task.isSuccessful
        return suspendCancellableCoroutine { continuation ->
            task.addOnCompleteListener { done ->
                if (continuation.isActive) continuation.resume(done.isSuccessful)
            }
        }
    }

    fun readString(config: FirebaseRemoteConfig, key: String): String? =
        config.getString(key).takeIf { it.isNotEmpty() }
}
