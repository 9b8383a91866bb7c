/*
 * Waits 45 seconds, then bumps generation and fails a current session that is still SHOWING with
 * ad_timeout.
 */
package app.reward

import kotlinx.coroutines.delay

class AdTimeoutWatcher(private val controller: RewardViewModel,private val sessionId:Long){
	suspend fun run(){
		delay(45_000L)
		if(RewardViewModel.isCurrent(controller,sessionId)&& controller.state.phase==RewardState.SHOWING){
			controller.generation += 1L
			RewardViewModel.reportFailure(controller,RewardState.FAILED,"ad_timeout")
		}
	}
}
