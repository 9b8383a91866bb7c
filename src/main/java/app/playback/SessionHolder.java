/*
 * Bundles a session with its DeferredCall, a weakly held callback and a lifecycle target that
 * starts active in the PENDING phase.
 */
package app.playback;

import java.lang.ref.WeakReference;

import app.state.LifecycleTarget;

public final class SessionHolder {
   public final PlaybackSession session;
   public final DeferredCall task;
   public final WeakReference listener;
   public final LifecycleTarget queue;

   public SessionHolder(PlaybackSession playbackSession, StringCallback callback, DeferredCall deferredCall) {
      this.session = playbackSession;
      this.task = deferredCall;
      // The weak reference lets the callback be garbage collected while this holder lives, so
      // readers must handle get() returning null.
      this.listener = new WeakReference(callback);
      LifecycleTarget target = new LifecycleTarget(10);
      target.phase = PlaybackPhase.PENDING;
      target.active = true;
      this.queue = target;
   }
}
