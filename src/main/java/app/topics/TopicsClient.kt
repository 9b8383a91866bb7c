/*
 * Picks a topics provider from the device's API level and ad services extension version and wraps
 * it in a client, giving null on unsupported devices. Requests then run as a coroutine on the main
 * dispatcher and go back to callers as a ListenableFuture.
 */
package app.topics

import android.adservices.topics.TopicsManager
import android.content.Context
import android.os.Build
import app.adservices.SdkExtensionVersion
import app.adservices.SdkVersionHelper
import app.future.FutureAdapter
import app.topics2.TopicsProvider
import app.topics2.TopicsRequest
import app.topics2.VersionedTopicsProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class TopicsClient(@JvmField val impl: TopicsProvider) {
    companion object {
        @JvmStatic
        fun fromContext(context: Context): TopicsClient? {
            // The when takes the first matching branch, so higher version thresholds must stay
            // above lower ones; extension version 12 on API 34 matches the first branch, not the
            // second.
            val manager = when {
                Build.VERSION.SDK_INT >= 33 && SdkExtensionVersion.extensionVersion() >= 11 -> {
                    VersionedTopicsProvider(context.getSystemService(TopicsManager::class.java)!!, 2)
                }

                // Extension version >= 5 on API 33+
                Build.VERSION.SDK_INT >= 33 && SdkExtensionVersion.extensionVersion() >= 5 -> {
                    VersionedTopicsProvider(context.getSystemService(TopicsManager::class.java)!!, 4)
                }

                // Extension version 4 on API 33+
                Build.VERSION.SDK_INT >= 33 && SdkExtensionVersion.extensionVersion() == 4 -> {
                    VersionedTopicsProvider(context.getSystemService(TopicsManager::class.java)!!, 3)
                }

                // Ad Services >= 11 on API 31-32
                (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) && SdkVersionHelper.adServicesVersion() >= 11 -> try {
                    VersionedTopicsProvider(TopicsManager.get(context), 0)
                } catch (e: NoClassDefFoundError) {
                    // The version is read again here; its value is not used
                    if (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) {
                        SdkVersionHelper.adServicesVersion()
                    }
                    null
                }

                // Ad Services >= 9 on API 31-32
                (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) && SdkVersionHelper.adServicesVersion() >= 9 -> try {
                    VersionedTopicsProvider(TopicsManager.get(context), 1)
                } catch (e: NoClassDefFoundError) {
                    // The version is read again here; its value is not used
                    if (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) {
                        SdkVersionHelper.adServicesVersion()
                    }
                    null
                }

                else -> null
            }

            // A null provider from any branch, including the catch blocks, becomes a null client.
            return if (manager != null) TopicsClient(manager) else null
        }
    }

    fun fetchTopics(request: TopicsRequest): ListenableFuture<*> {
        return FutureAdapter.toFuture(
            CoroutineScope(Dispatchers.Main).async {
                impl.requestTopics(request)
            }
        )
    }
}
