/*
 * Thin static wrappers around platform calls for notification channels, broadcast-receiver
 * registration and MediaMuxer creation. Each registration method passes the flags value 4 to
 * Context.registerReceiver. Every call here uses APIs the platform provides from API level 26, so
 * callers must not reach them on older devices. Channel creation and lookup share fixed ids, so a
 * channel made by one method is found by another.
 */
package app.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMuxer;

import app.tracking.ConnectivityReceiver;

import android.content.BroadcastReceiver;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class NotificationChannels {
    public static void registerBroadcastReceiver(Context context, ConnectivityReceiver trackingReceiver, IntentFilter intentFilter) {
        context.registerReceiver(trackingReceiver, intentFilter, 4);
    }

    public static void enableLightsOnChannel(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void registerDownloadReceiver(Context context, ConnectivityReceiver trackingReceiver, IntentFilter intentFilter) {
        context.registerReceiver(trackingReceiver, intentFilter, 4);
    }

    public static void showBadgeOnChannel(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(true);
    }

    /**
     * This id is the one getOfflineNotificationChannel looks up, so the two must stay identical.
     */
    public static NotificationChannel createOfflineNotificationChannel(int i) {
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", i);
    }

    public static NotificationChannel createNotificationChannel(int i, String str, String str2) {
        return new NotificationChannel(str, str2, i);
    }

    public static NotificationChannel getOfflineNotificationChannel(NotificationManager notificationManager) {
        // Returns null when no channel with this id has been created.
        return notificationManager.getNotificationChannel("offline_notification_channel");
    }

    /**
     * Importance is fixed at 2, the same value createNamedChannel uses; only the display name
     * varies.
     */
    public static NotificationChannel createDownloadsChannel(String str) {
        return new NotificationChannel("downloads", str, 2);
    }

    public static NotificationChannel createNamedChannel(String str, String str2) {
        return new NotificationChannel(str, str2, 2);
    }

    public static Intent registerReceiverForIntent(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // Unlike the other registration wrappers, this returns the result of registerReceiver: the
        // first sticky broadcast that matches the filter, or null when there is none.
        return context.registerReceiver(broadcastReceiver, intentFilter, 4);
    }

    public static MediaMuxer createMediaMuxer(FileDescriptor fileDescriptor) throws IOException {
        // An IOException from the MediaMuxer constructor passes straight to the caller.
        return new MediaMuxer(fileDescriptor, 0);
    }

    public static void noOp() {
    }

    public static void hideBadgeOnChannel(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void registerNetworkReceiver(Context context, ConnectivityReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, 4);
    }

    public static void registerNotificationReceiver(Context context, BroadcastReceiver retryViewHolder, IntentFilter intentFilter) {
        context.registerReceiver(retryViewHolder, intentFilter, 4);
    }

    public static NotificationChannel getMessagesChannel(NotificationManager notificationManager) {
        // Also returns null when no channel with the id sd_messages exists.
        return notificationManager.getNotificationChannel("sd_messages");
    }

    public static void enableVibrationOnChannel(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }
}
