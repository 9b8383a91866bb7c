/*
 * Waits 45 seconds, then bumps generation and fails a current session that is still SHOWING with
 * ad_timeout.
 */
package app.reward

import kotlinx.coroutines.delay

class AdTimeoutWatcher(private val controller: RewardViewModel,private val sessionId:Long){
	suspend fun run(){
		delay(45_000L)
		if(controller.isCurrent(sessionId)&& controller.currentState().phase==RewardState.SHOWING){
			controller.generation += 1L
			controller.reportFailure(RewardState.FAILED,"ad_timeout")
		}
	}
}
