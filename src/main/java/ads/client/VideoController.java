/*
 * Declares the operations that VideoControllerStub maps binder codes 1 to 13 onto: playback
 * control, mute state, time and aspect-ratio queries, two feature flags and the
 * lifecycle-callbacks holder. Only the two callbacks accessors are declared without
 * RemoteException.
 */
package ads.client;

import android.os.IInterface;
import android.os.RemoteException;

public interface VideoController extends IInterface {
    void setVideoLifecycleCallbacks(VideoLifecycleCallbacksProxy videoLifecycleCallbacks);

    void setMuted(boolean muted) throws RemoteException;

    float getAspectRatio() throws RemoteException;

    float getDuration() throws RemoteException;

    VideoLifecycleCallbacksProxy getVideoLifecycleCallbacks();

    int getPlaybackState() throws RemoteException;

    float getCurrentTime() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void play() throws RemoteException;

    boolean isClickToExpandEnabled() throws RemoteException;

    boolean isCustomControlsEnabled() throws RemoteException;

    boolean isMuted() throws RemoteException;
}
