/*
 * Passes the dismissed notification's broadcast intent unchanged to
 * PushManager.clearNotificationImage.
 */
package com.garvenix.orgs.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notifications.PushManager

class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PushManager.clearNotificationImage(intent)
    }
}
