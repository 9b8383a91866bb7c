/*
 * Polls the remote reward status for one pending spend token until it reaches a final outcome, the
 * backoff schedule runs out, or an overall deadline passes (10 s when shortTimeout is set, 25 s
 * otherwise). Each poll is checked before and after the network call: the controller session must
 * still be current and its pending token must still match, otherwise the attempt exits quietly.
 * Each response refreshes the stored token expiry and points state, then is classified into a card
 * that either ends polling or, when DELAYED, lets the next step run. If polling ends unresolved
 * while the controller is still VERIFYING, the outcome becomes expired or a delayed pending state.
 * The same fallback runs on any thrown error, including the timeout, before the error is rethrown.
 */
package app.reward

import app.ads.SessionRegistry
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlin.math.max

class RewardConfirmationTimeout(private val shortTimeout: Boolean,private val controller: RewardViewModel, private  val sessionId: Long,private val tokenRequest: PendingSpend){
	suspend fun run(){
		try{
			withTimeout(if(shortTimeout)10_000L else 25_000L){
				var retryAfter = 0L
				// This runs with forceRemote set before the first poll, and the expiry checks
				// below read server time from SessionRegistry.
				SessionRegistry.ensureSession(null, allowKeyRotation =true)
				// backoff schedule between reward status polls
				longArrayOf(0,1000,2000,4000,6000,8000).forEach{rawDelay : Long->
					val retryDelay = if(rawDelay>0) max(rawDelay,retryAfter)else 0L 
					if(retryDelay>0)delay(retryDelay)
					if(!controller.isCurrent(sessionId))return@withTimeout
					if(controller.pendingToken?.token!=tokenRequest.token)return@withTimeout
					val response = RemoteRepository.fetchPointsReward(tokenRequest.token, tokenRequest.legacy)
					// The checks repeat after the call because the session may have ended, or the
					// token may have been replaced, while the call was awaited.
					coroutineContext.ensureActive()
					if(!controller.isCurrent(sessionId))return@withTimeout
					if(controller.pendingToken?.token!=tokenRequest.token)return@withTimeout
					retryAfter = response.retryAfterSeconds*1000L
					if(response.expiresAt>0&&controller.pendingToken?.expires!=response.expiresAt)
					controller.savePendingToken(PendingSpend(response.expiresAt, tokenRequest.token,tokenRequest.legacy))
					if(response.state.ok)controller.emitState(points = response.state)
					// Order matters here. CREDITED needs an ok credited status, a nonblank
					// receipt, positive points and an ok points state, and expiry is tested before
					// rejection. With no session the clock reads 0, so the time test passes only
					// for an expiry of 0 or less.
					val card = 
					if(response.ok&&response.status=="credited"&&!response.receiptId.isBlank()&&response.creditedPoints>0&&response.state.ok)Card.CREDITED
					else if(response.ok&&response.status=="reversed")Card.REVERSED
					else if(response.status=="expired"||response.error=="reward_not_found"|| (if(!SessionRegistry.hasSession())0L else SessionRegistry.serverTimeMillis())>=(controller.pendingToken?.expires ?: tokenRequest.expires))Card.EXPIRED
					else if(response.status in listOf("failed","rejected","cancelled"))Card.REJECTED
					else if(!response.ok)Card.UNAVAILABLE
					else Card.DELAYED 
					when(card){
						Card.CREDITED->{controller.reportFailure(RewardState.EARNED,creditedPoints= response.creditedPoints,legacyReward = response.legacyWallet, legacyWalletBalance = response.legacyWalletBalance)
							return@withTimeout
						}
						Card.REVERSED->{controller.reportFailure(RewardState.FAILED,"reward_reversed",0,false)
							return@withTimeout
						}
						Card.EXPIRED->{controller.reportFailure(RewardState.FAILED,"reward_expired")
							return@withTimeout
						}
						Card.REJECTED->{controller.reportFailure(RewardState.FAILED,"reward_rejected")
							return@withTimeout
						}
						Card.DELAYED->{
							// poll again after the next backoff step
						}
						Card.UNAVAILABLE->{controller.emitState(RewardState.PENDING,"verification_unavailable")
							return@withTimeout
						}
					}
				}
			}
		}catch(throwable: Throwable){
			// The throwable is rethrown after this fallback, so the check after the try block does
			// not run on this path.
			if(controller.isCurrent(sessionId)&&controller.pendingToken?.token==tokenRequest.token&&controller.currentState().phase== RewardState.VERIFYING)
			if(SessionRegistry.hasSession()&&SessionRegistry.serverTimeMillis()>=(controller.pendingToken?.expires ?: tokenRequest.expires)){
				controller.reportFailure(RewardState.FAILED,"reward_expired")
			}else controller.emitState(RewardState.PENDING,"confirmation_delayed")
			throw throwable
		}
		// This is reached after every normal exit from the polling block, including a schedule
		// that ended on DELAYED, and acts only while the phase is still VERIFYING.
		if(controller.isCurrent(sessionId)&&controller.pendingToken?.token==tokenRequest.token&&controller.currentState().phase== RewardState.VERIFYING){
			if(SessionRegistry.hasSession()&&SessionRegistry.serverTimeMillis()>=(controller.pendingToken?.expires ?: tokenRequest.expires)){
				controller.reportFailure(RewardState.FAILED,"reward_expired")
			}else controller.emitState(RewardState.PENDING,"confirmation_delayed")
		}
	}

}
