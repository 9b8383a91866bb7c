/*
 * Keeps radio playback running as a foreground service, with the shared RadioSession object as its
 * only link to the player and channel. onCreate registers a notification channel. onStartCommand
 * first stops when no channel is set. Otherwise it goes to the foreground and points
 * RadioSession.serviceRef at this instance. The first time a player exists, it builds a
 * MediaSession and a notification manager wired to that player. Later starts only hand the current
 * player to the existing servicePlayer. onDestroy undoes the player binding and the noisy-audio
 * receiver registration that onStartCommand set up.
 */
package com.garvenix.orgs.ui.radio

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.h_2
import android.support.v4.media.session.j_2
import androidx.core.app.ServiceCompat
import androidx.media3.ui.PlayerNotificationManager
import com.garvenix.orgs.R
import androidx.core.content.ContextCompat
import app.player.support.TypedHolder
import app.download.NotificationChannels
import radio.RadioSession
import receiver.NoisyReceiver
import java.lang.ref.WeakReference

class RadioService : Service() {
    /**
     * Filled in through session.serviceRef at the end of the first-player branch of
     * onStartCommand, and released in onDestroy.
     */
    var notificationManager: PlayerNotificationManager? = null
    val noisyReceiver = NoisyReceiver(3)
    /**
     * Tracks whether noisyReceiver is registered, so repeated start commands register it once and
     * onDestroy unregisters it only when needed.
     */
    var noisyReceiverRegistered = false

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26 on. runCatching keeps a failure here from
        // stopping the service from being created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                val nm = getSystemService(NotificationManager::class.java)
                NotificationChannels.noOp()
                val channel = android.app.NotificationChannel("garvenix_radio", getString(R.string.radio), NotificationManager.IMPORTANCE_LOW)
                channel.description = getString(R.string.radio_streaming)
                nm?.createNotificationChannel(channel)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = RadioSession
        // Without a selected channel there is nothing to play, so the service stops at once and
        // asks not to be restarted.
        if (session.channel == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        runCatching {
            val notification: Notification = session.buildNotification(this)
            // The media-playback service type is passed only on API 29+, and 0 is passed on older
            // versions.
            val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                0
            }
            // If the compat call throws, the two-argument startForeground is tried with the same
            // id and notification, so the service still reaches the foreground.
            try {
                ServiceCompat.startForeground(this, 23841, notification, fgsType)
            } catch (e: Exception) {
                startForeground(23841, notification)
            }
        }.onFailure {
            stopSelf()
            return START_NOT_STICKY
        }

        // Identity comparison: when the session still references another service instance, that
        // instance's player binding is cleared before this one takes over.
        if (session.serviceRef?.get() !== this) {
            session.servicePlayer?.setPlayer(null)
            session.serviceRef = WeakReference(this)
        }

        val player = session.player
        if (player != null) {
            session.appContext = applicationContext
            // A null servicePlayer means no notification setup exists yet, so everything is built.
            // Otherwise the else branch reuses it and only swaps in the player.
            if (session.servicePlayer == null) {
                runCatching {
                    val ctx = applicationContext
                    // The session both handles hardware media buttons and takes transport
                    // controls. It is made active right away so those events reach its callback.
                    val mediaSession = MediaSession(ctx, "streamly_radio")
                    mediaSession.setFlags(
                        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
                    )
                    mediaSession.setCallback(j_2(2, ctx))
                    mediaSession.isActive = true
                    session.mediaSession = mediaSession
                }

                val playerAdapter = h_2(this)
                val notificationListener = TypedHolder(19, this)
                val channelId = "garvenix_radio"
                // The notification manager below posts to this channel id, so the channel is
                // created before it is used. Re-creating an existing channel with the same id does
                // not make a second one.
                if (Build.VERSION.SDK_INT >= 26) {
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    NotificationChannels.noOp()
                    val channel = NotificationChannels.createNamedChannel(
                        channelId, getString(R.string.radio)
                    )
                    channel.description = getString(R.string.radio_streaming)
                    nm.createNotificationChannel(channel)
                }
                // It is given the same notification id as the startForeground call, so its
                // notifications replace the foreground one instead of adding a second.
                val notificationManager = PlayerNotificationManager.Builder(this, 23841, channelId)
                    .setMediaDescriptionAdapter(playerAdapter)
                    .setNotificationListener(notificationListener)
                    .setSmallIconResourceId(R.drawable.ic_notification)
                    .build()
                runCatching {
                    // Each setter rebuilds the notification only when its value changes.
                    notificationManager.setUsePlayPauseActions(true)
                    notificationManager.setUseStopAction(true)
                    notificationManager.setColor(ContextCompat.getColor(this, R.color.seed))
                }

                // Attach the media session token only if it changed.
                runCatching {
                    val mediaSession = session.mediaSession
                    if (mediaSession != null) {
                        val token = mediaSession.sessionToken
                        // The manager compares the token itself, so a repeated start with an
                        // unchanged session does not rebuild the notification.
                        notificationManager.setMediaSessionToken(token)

                    }
                }
                // The player is attached only after the buttons, color and token are set, so the
                // first notification built for it already has them.
                notificationManager.setPlayer(player)

                // After the check above, serviceRef points at this instance, so this stores the
                // manager on the running service for onDestroy to release.
                session.serviceRef?.get()?.notificationManager = notificationManager
                session.updateMediaSession()
            } else {
                session.servicePlayer?.setPlayer(player)
                session.updateMediaSession()
            }
        }

        // Registered once per service instance. A failed registration leaves the flag false, so
        // the next start command tries again.
        if (!noisyReceiverRegistered) {
            runCatching {
                ContextCompat.registerReceiver(
                    this,
                    noisyReceiver,
                    IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    // not exported
                    4
                )
                noisyReceiverRegistered = true
            }
        }

        return START_NOT_STICKY
    }

    /**
     * The player is detached before the reference is dropped. The receiver is unregistered only if
     * registration succeeded, because unregistering an unregistered receiver throws.
     */
    override fun onDestroy() {
        notificationManager?.setPlayer(null)
        notificationManager = null
        if (noisyReceiverRegistered) {
            runCatching { unregisterReceiver(noisyReceiver) }
            noisyReceiverRegistered = false
        }
        super.onDestroy()
    }
}
