/*
 * Tells whether a reward token still belongs to the active ad attempt. The controller session must
 * be current and its pending token must equal this token, and mode limits which phases are
 * accepted.
 */
package app.reward

import com.garvenix.orgs.data.remote.Repo

class RewardTokenMatcher(
	private val controller:RewardViewModel,
	private val sessionId: Long,
	private val rewardToken:Repo.RewardToken,
	private val mode: Int
):() -> Boolean{
	// mode 0 matches only while the ad is showing, other modes also during playback
	override operator fun invoke (): Boolean = when(mode){
		0-> controller.isCurrent(sessionId)&&controller.currentState().phase==RewardState.SHOWING&&controller.pendingToken?.token==rewardToken.token
		else->controller.isCurrent(sessionId)&&controller.currentState().phase in listOf(RewardState.SHOWING,RewardState.AD_PLAYING)&&controller.pendingToken?.token==rewardToken.token

	}

}
