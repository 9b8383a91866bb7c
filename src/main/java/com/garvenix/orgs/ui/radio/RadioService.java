/*
 * Keeps radio playback running as a foreground service, driven by static state on Cancellable:
 * mediaInfo, track, mediaSession, notificationBuilder and appContext. onCreate registers a
 * notification channel on API 26+. Each start command stops the service when there is no media
 * info. Otherwise it goes to the foreground with a notification built by Cancellable.INSTANCE,
 * then either updates the stored MediaNotificationBuilder or creates a new MediaSession and
 * builder and stores both back into Cancellable. A headphone-noisy receiver is registered at most
 * once per instance and removed in onDestroy.
 */
package com.garvenix.orgs.ui.radio;

import mediautil.NotificationUtils;
import mediautil.SdkVersion;
import mediautil.TokenRegistry;

import session.MediaSessionCallback;

import radiostate.Cancellable;
import receiver.NoisyReceiver;

import player.TrackInfo;

import servicecompat.ForegroundCompat;

import intents.IntentFactory;

import content.ContextHelper;

import actions.ActionHandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;

import com.bumptech.glide.d_2;

import notification.MediaNotificationBuilder;

/**
 * Foreground service that keeps radio playing in the background
 * and posts a persistent media notification.
 */
public final class RadioService extends Service {

    /**
     * Kept as a field because unregisterReceiver in onDestroy must receive the same instance that
     * was registered.
     */
    public final NoisyReceiver noisyReceiver = new NoisyReceiver(0);
    /**
     * Stops repeated onStartCommand calls from registering the receiver twice, and stops onDestroy
     * from unregistering one that was never registered.
     */
    public boolean receiverRegistered = false;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26, so older releases skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) NotificationUtils.getNotificationManager(this);
                TokenRegistry.prepare();
                NotificationChannel ch = TokenRegistry.createDefaultChannel(getString(com.garvenix.orgs.R.string.radio_notification_channel));
                ch.setDescription(getString(com.garvenix.orgs.R.string.radio_notification_channel_desc));
                nm.createNotificationChannel(ch);
            } catch (Throwable e) {
                // Any channel failure is caught here, so onCreate still finishes.
                d_2.k(e);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Cancellable state = Cancellable.INSTANCE;

        // If no radio info, stop service
        if (Cancellable.mediaInfo == null) {
            // With no media info there is nothing to play; START_NOT_STICKY keeps the system from
            // recreating the service.
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Start foreground with notification
        try {
            // A started foreground service must call startForeground promptly, so the notification
            // is built before any session or builder work.
            Notification notif = state.buildNotification(this);
            // Android 10+ (API 29): specify the media playback service type
            int serviceType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : 0; // pre-Android 10: no service type needed
            try {
                // 23841 is the notification id, and the same id is passed to the
                // MediaNotificationBuilder below. If the typed call throws an Exception, the plain
                // two-argument startForeground is used without a service type.
                ForegroundCompat.startForeground(
                        this, 23841, notif, serviceType);
            } catch (Exception e) {
                // Fallback: plain startForeground
                startForeground(23841, notif);
            }
        } catch (Throwable e) {
            // If building the notification or entering the foreground fails, the service stops
            // rather than run without a notification.
            d_2.k(e);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Set up MediaSession and media notification
        TrackInfo track = Cancellable.track;
        if (track != null) {
            Cancellable.appContext = getApplicationContext();
            MediaNotificationBuilder existingBuilder = Cancellable.notificationBuilder;
            // A builder stored by an earlier start command is reused with the current track, so
            // repeated starts do not create a second MediaSession.
            if (existingBuilder != null) {
                existingBuilder.update(track);
                state.refresh();
            } else {
                // Create standalone MediaSession
                try {
                    MediaSession sess =
                            new MediaSession(RadioService.this, "garvenix_radio");
                    sess.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    sess.setCallback(new MediaSessionCallback(RadioService.this, 1));
                    // The session must be active before it receives media buttons and transport
                    // controls.
                    sess.setActive(true);
                    // The token is read back from here further down; if construction threw, this
                    // field keeps its previous value.
                    Cancellable.mediaSession = sess;
                } catch (Throwable e) {
                    d_2.k(e);
                }

                // Notification action and content-intent handlers
                ActionHandler actionHandler = new ActionHandler(5, this);
                IntentFactory onContentIntent = new IntentFactory(5, this);

                // Create notification channel on API 26+
                if (SdkVersion.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nm =
                            (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    TokenRegistry.prepare();
                    NotificationChannel ch = TokenRegistry.createChannel(
                            "garvenix_radio",
                            getString(com.garvenix.orgs.R.string.radio_notification_channel)
                    );
                    ch.setDescription(getString(com.garvenix.orgs.R.string.radio_notification_channel_desc));
                    nm.createNotificationChannel(ch);
                }

                // Build the media notification
                MediaNotificationBuilder builder = new MediaNotificationBuilder(
                        this, "garvenix_radio", 23841, actionHandler, onContentIntent, com.garvenix.orgs.R.drawable.ic_radio
                );
                try {
                    // Each setting is compared before it is changed, so rebuild runs only when a
                    // value actually differs.
                    if (!builder.useChronometer) {
                        builder.useChronometer = true;
                        builder.rebuild();
                    }
                    if (!builder.showStopAction) {
                        builder.showStopAction = true;
                        builder.rebuild();
                    }

                    // Set accent color
                    int accentColor = ContextHelper.getColor(this, com.garvenix.orgs.R.color.header);
                    if (builder.accentColor != accentColor) {
                        builder.accentColor = accentColor;
                        builder.rebuild();
                    }
                } catch (Throwable e) {
                    d_2.k(e);
                }

                // Connect MediaSession token
                try {
                    MediaSession mediaSession = Cancellable.mediaSession;
                    if (mediaSession != null) {
                        MediaSession.Token token = mediaSession.getSessionToken();
                        // The builder is rebuilt only when the session token has changed.
                        if (!SdkVersion.equalsCompat(builder.sessionToken, token)) {
                            builder.sessionToken = token;
                            builder.rebuild();
                        }
                    }
                } catch (Throwable e) {
                    d_2.k(e);
                }

                // Update and store builder
                builder.update(track);
                // Once stored, later start commands take the update branch above instead of
                // building again.
                Cancellable.notificationBuilder = builder;

                // Refresh notification
                state.refresh();
            }
        }

        // Register noisy receiver for headphone disconnect
        if (!receiverRegistered) {
            try {
                // The flag is set only after registration succeeds, so a failed attempt is retried
                // on the next start command.
                ContextHelper.registerReceiver(this, noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
                receiverRegistered = true;
            } catch (Throwable e) {
                d_2.k(e);
            }
        }

        // Every path returns START_NOT_STICKY, so a killed process does not bring the service back
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(noisyReceiver);
            } catch (Throwable e) {
                d_2.k(e);
            }
            // The flag is cleared even if unregistering threw, so no further unregister is
            // attempted.
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
