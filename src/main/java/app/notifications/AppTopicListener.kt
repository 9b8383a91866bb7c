/*
 * Hears the answer to the all-users topic (un)subscription that PushManager's sync number seq
 * started: while no newer sync has started, the topic counts as confirmed when the app wants it
 * (enabled) and the subscription went through.
 */
package app.notifications

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class AppTopicListener(private val seq: Long, private val enabled: Boolean) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (seq != PushManager.syncSequence) return
        PushReportManager.saveTopicAck(enabled, task.isSuccessful)
    }
}
