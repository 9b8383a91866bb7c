/*
 * Turns incoming Firebase messages into a single local notification. onMessageReceived gets title
 * and body from the message's notification part, building it from the data bundle when none came
 * attached. It then makes sure the notification channel exists and builds the notification. Last,
 * it either hands it to the shared side channel manager or posts it under a fixed id.
 */
package com.garvenix.orgss.Server_MO.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;

import channels.ChannelFactory;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.garvenix.orgss.R;

import compat.NotificationBuilder;
import compat.NotificationManagerCompat;
import compat.NotifyTask;
import compat.SideChannelManager;

import messaging.NotificationParams;
import messaging.RemoteMessage;

import pushmessage.MessageNotification;

public class PushNotificationService2 extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no notification part, so one is built from the bundle when
        // NotificationParams recognises it as a notification payload.
        if (remoteMessage.notification == null) {
            Bundle bundle = remoteMessage.bundle;
            if (NotificationParams.isNotification(bundle)) {
                remoteMessage.notification = new MessageNotification(new NotificationParams(bundle));
            }
        }
        // Messages that still have no notification part after that are dropped with nothing shown.
        if (remoteMessage.notification == null) {
            return;
        }
        String str = remoteMessage.notification.title;
        if (remoteMessage.notification == null) {
            Bundle bundle = remoteMessage.bundle;
            if (NotificationParams.isNotification(bundle)) {
                remoteMessage.notification = new MessageNotification(new NotificationParams(bundle));
            }
        }
        String str3 = remoteMessage.notification.body;
        int i = Build.VERSION.SDK_INT;
        // Channels exist only from API 26 (O) on, and a notification posted there without a
        // channel is not shown. The channel comes from ChannelFactory.
        if (i >= Build.VERSION_CODES.O) {
            if (i >= 26) {
                NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(ChannelFactory.createChannel());
                }
            }
        }
        // The builder is tied to the "HEADS_UP_NOTIFICATION" channel id. The body passes through
        // limitCharSequenceLength before it is stored.
        NotificationBuilder mBuilder = new NotificationBuilder(this, "HEADS_UP_NOTIFICATION");
        mBuilder.setContentTitle(str);
        mBuilder.contentText = NotificationBuilder.limitCharSequenceLength(str3);
        mBuilder.notification.icon = R.mipmap.ic_launcher_seedramalite;
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        NotificationManagerCompat notificationManager = new NotificationManagerCompat(this);
        Notification completeNotification = mBuilder.build();
        BaseBundle extras = completeNotification.extras;
        // Notifications flagged for the side channel are handed to the side channel manager instead of being posted.
        if ((extras != null && extras.getBoolean("android.support.useSideChannel")) != false) {
            NotifyTask myNotificationService = new NotifyTask(getPackageName(), completeNotification);
            // The class-wide lock keeps the lazy creation of the shared side channel manager to
            // one instance when messages arrive at the same time. The task is sent to that
            // manager's handler as message 0.
            synchronized (NotificationManagerCompat.lock) {
                if (NotificationManagerCompat.sideChannelManager == null) NotificationManagerCompat.sideChannelManager = new SideChannelManager(getApplicationContext());
                NotificationManagerCompat.sideChannelManager.handler.obtainMessage(0, myNotificationService).sendToTarget();
            }
            // On the side-channel path, any notification already posted under tag null and id 1 is
            // cancelled.
            notificationManager.notificationManager.cancel(null, 1);
        } else {
            // Every message is posted under tag null and id 1, so a new message replaces the one
            // shown before it.
            notificationManager.notificationManager.notify(null, 1, completeNotification);
        }
    }
}
