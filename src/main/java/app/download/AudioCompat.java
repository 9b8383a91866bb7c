/*
 * Static wrappers around Android audio, notification, strict-mode and network-policy calls. Each
 * passes its arguments straight to one platform method, giving callers a single entry point per
 * call.
 */
package app.download;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.StrictMode;
import android.security.NetworkSecurityPolicy;

import java.nio.ByteBuffer;

public abstract class AudioCompat {
    public static PlaybackParams withFallbackMode(PlaybackParams PlaybackParams) {
        // 2 is PlaybackParams.AUDIO_FALLBACK_MODE_FAIL, so an unsupported speed or pitch is
        // reported as an error instead of being muted or played at default. The same params object
        // is returned for chaining.
        return PlaybackParams.setAudioFallbackMode(2);
    }

    public static int writeBuffer(AudioTrack AudioTrack, ByteBuffer byteBuffer, int i, long j) {
        // Mode 1 is AudioTrack.WRITE_NON_BLOCKING, so the call returns at once with the bytes
        // accepted, which can be fewer than i. The value j is the timestamp in nanoseconds
        // attached to this write.
        return AudioTrack.write(byteBuffer, i, 1, j);
    }

    public static AudioTrack.Builder newTrackBuilder() {
        return new AudioTrack.Builder();
    }

    public static PlaybackParams newPlaybackParams() {
        return new PlaybackParams();
    }

    public static Object getNotificationManager(Context Context) {
        // The result is typed as Object, so callers must cast it to NotificationManager.
        return Context.getSystemService(NotificationManager.class);
    }

    public static void setPreferredDevice(AudioTrack AudioTrack, AudioDeviceInfo AudioDeviceInfo) {
        AudioTrack.setPreferredDevice(AudioDeviceInfo);
    }

    public static void enableResourceMismatchCheck(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectResourceMismatches();
    }

    public static void checkCleartextPermitted(NetworkSecurityPolicy NetworkSecurityPolicy) {
        NetworkSecurityPolicy.isCleartextTrafficPermitted();
    }

    public static AudioDeviceInfo[] getOutputDevices(AudioManager AudioManager) {
        // 2 is AudioManager.GET_DEVICES_OUTPUTS, so only output devices are returned.
        return AudioManager.getDevices(2);
    }
}
