/*
 * The titles whose new episodes the user wants a push for. Each is a messaging topic; the wanted
 * topics are kept so they can be subscribed again once the notification permission is granted.
 */
package push

import com.google.firebase.messaging.FirebaseMessaging
import storage.Prefs

object PushDispatcher {
    private const val KEY = "push_post_topics"

    @JvmStatic
    fun setSubscribed(postId: String, subscribed: Boolean) {
        val topics = HashSet(Prefs.sp.getStringSet(KEY, emptySet())!!)
        if (subscribed) topics.add(postId) else topics.remove(postId)
        Prefs.sp.edit().putStringSet(KEY, topics).apply()
        apply(postId, subscribed)
    }

    /** After the permission answer every wanted topic is asked for again. */
    @JvmStatic
    fun afterPermission() {
        for (postId in Prefs.sp.getStringSet(KEY, emptySet())!!) apply(postId, true)
    }

    // Without a messaging backend (no Firebase app) the wish stays stored only.
    private fun apply(postId: String, subscribed: Boolean) {
        runCatching {
            val messaging = FirebaseMessaging.getInstance()
            if (subscribed) messaging.subscribeToTopic("post_$postId") else messaging.unsubscribeFromTopic("post_$postId")
        }
    }
}

object PushTracker {
    /** The topic for live-channel news follows the stored setting. */
    @JvmStatic
    fun refreshLiveSubscription() {
        val wanted = Prefs.sp.getBoolean("notify_live", true)
        runCatching {
            val messaging = FirebaseMessaging.getInstance()
            if (wanted) messaging.subscribeToTopic("live") else messaging.unsubscribeFromTopic("live")
        }
    }
}
