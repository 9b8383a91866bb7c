/*
 * Each method wraps a single framework call or field write and keeps no state. Every API wrapped
 * here exists only from platform level 26, so callers must check the SDK level before calling.
 */
package app.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.StrictMode;

/** Static wrappers around framework calls. */
public abstract class CompatHelpers {

    /**
     * Importance is always IMPORTANCE_DEFAULT; callers cannot pick another level through this
     * method.
     */
    public static NotificationChannel createNotificationChannel(String channelId, String channelName) {
        return new NotificationChannel(channelId, channelName,
            NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder policyBuilder) {
        policyBuilder.detectUnbufferedIo();
    }

    public static AudioFocusRequest.Builder createAudioFocusBuilder(int focusGainHint) {
        return new AudioFocusRequest.Builder(focusGainHint);
    }

    /**
     * The builder starts prefilled from an existing request, so callers can change some fields and
     * keep the rest.
     */
    public static AudioFocusRequest.Builder copyAudioFocusBuilder(AudioFocusRequest baseRequest) {
        return new AudioFocusRequest.Builder(baseRequest);
    }

    /**
     * Pass the same AudioFocusRequest that was used to request focus.
     */
    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    public static void registerReceiverCompat(Context context,
                                       BroadcastReceiver receiver,
                                       IntentFilter filter,
                                       Handler handler,
                                       int flags) {
        // The permission argument is null, so senders need no permission. The handler decides
        // which thread runs onReceive, and flags are passed through unchanged.
        context.registerReceiver(receiver, filter, null, handler, flags);
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options options) {
        options.inPreferredColorSpace = null;
    }

    /**
     * outColorSpace and outConfig are filled in by a decode. Clearing them removes values left by
     * an earlier decode before the options object is reused.
     */
    public static void clearOutColorSpace(BitmapFactory.Options options) {
        options.outColorSpace = null;
    }

    public static void clearOutConfig(BitmapFactory.Options options) {
        options.outConfig = null;
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void noOp() {}
}
