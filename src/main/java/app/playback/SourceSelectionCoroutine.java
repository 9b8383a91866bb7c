/*
 * Handles a loaded Channel for the player screen. If the screen still shows the same session, it
 * tags each playable source with its device playback target, merges the list into the session and
 * lets the activity react through handleSourceError. The channel comes in through create, which
 * stores it before invokeSuspend runs.
 */
package app.playback;

import java.util.ArrayList;
import java.util.Iterator;

import com.garvenix.orgs.data.model.Channel;
import com.garvenix.orgs.data.model.ChannelSources;
import com.garvenix.orgs.data.model.Source;
import com.garvenix.orgs.ui.player.PlayerActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SourceSelectionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public Object channel;
   public final PlaybackSession target;
   public final PlayerActivity activity;

   public SourceSelectionCoroutine(PlayerActivity playerActivity, PlaybackSession session, Continuation completion) {
      super(2, completion);
      this.activity = playerActivity;
      this.target = session;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      SourceSelectionCoroutine coroutine = new SourceSelectionCoroutine(this.activity, this.target, completion);
      // The received channel is kept on the new instance so invokeSuspend can read it.
      coroutine.channel = value;
      return coroutine;
   }

   @Override
   public final Object invoke(Object value, Object continuation) {
      SourceSelectionCoroutine coroutine = (SourceSelectionCoroutine)create((Channel)value, (Continuation)continuation);
      Unit unit = Unit.INSTANCE;
      // The body never suspends, so invoke discards its return value and always answers Unit.
      coroutine.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      ResultKt.throwOnFailure(result);
      Channel currentChannel = (Channel)this.channel;
      int[] timerMinutes = PlayerActivity.sleepTimerMinutes;
      // The result is dropped unless fullscreen is active, the activity still shows this exact
      // session object (compared by reference) and is neither finishing nor destroyed. A late
      // result for a session the user has left changes nothing.
      if (this.activity.isFullscreenActive() && this.activity.currentItem == this.target && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
         Iterable playableSources = currentChannel.getPlayableSources();
         // collectionSizeOrDefault presizes the list to the source count, or to 10 when the
         // iterable is not a Collection.
         ArrayList sources = new ArrayList(CollectionsKt.collectionSizeOrDefault(playableSources, 10));
         Iterator iterator = playableSources.iterator();

         while(iterator.hasNext()) {
            Object item = iterator.next();
            Source source = (Source)item;
            // Each source object is updated in place, and that same object is added to the list.
            source.setDevicePlaybackTarget$app(ChannelSources.INSTANCE.target(source));
            sources.add(item);
         }

         // The merge runs before handleSourceError so that the activity reacts to the updated
         // list.
         PlayerActivity.mergeSourceLists(this.activity, this.target, sources);
         this.activity.handleSourceError(this.target);
      }

      return Unit.INSTANCE;
   }
}
