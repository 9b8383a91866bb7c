/*
 * Continuation for PlayerActivity.loadChannelInfo, keeping the channel and activity across a
 * suspension together with the resume result and state label.
 */
package app.playback;

import com.garvenix.orgs.data.model.Channel;
import com.garvenix.orgs.ui.player.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ChannelContinuation extends ContinuationImpl {
   public Object result;
   public Channel channel;
   public PlayerActivity playerActivity;
   public int label;
   public final PlayerActivity activity;

   public ChannelContinuation(PlayerActivity playerActivity, ContinuationImpl completion) {
      super(completion);
      this.activity = playerActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resumption before loadChannelInfo is entered again with this
      // continuation.
      label |= Integer.MIN_VALUE;
      return PlayerActivity.loadChannelInfo(activity, this);
   }
}
