/*
 * Tests the sign-in code challenge and the reward-token requests of RemoteRepository against
 * TestApi, which is given an earning config and a rewards config. Accounts are registered through
 * the register helper. The code test asks for a challenge twice, reads the issued code back from
 * the server and signs in with it. The reward test moves from an ineligible account to an eligible
 * one, then checks token reuse by request id and the daily cap.
 */
package com.garvenix.orgs.data.remote

import api.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** The sign-in code and reward-token requests of RemoteRepository against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class SignInCodeAndRewardTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // Worked numbers: 10 points per ad with a daily cap of 1, and only lee counts as verified;
        // the rewards config names policy 3 and one rewarded unit, u1.
        server = TestApi.start(
            mapOf(
                "earning.json" to """{"enabled": true, "points_per_ad": 10, "daily_ad_cap": 1, "verified": ["lee"]}""",
                "rewards.json" to """{"policy_version": "3", "units": [{"unit_id": "u1", "format": "rewarded"}]}"""
            )
        )
    }

    @After
    fun tearDown() = server.stop()

    private fun register(name: String) = runBlocking {
        val form = mapOf("name" to name, "email" to "$name@example.com", "username" to name, "password" to "secret1")
        assertTrue(RemoteRepository.auth("user/register", form, "$name@example.com", "").ok)
    }

    @Test
    fun codeIsResentOnlyAfterTheWaitAndAWrongCodeIsRefused() = runBlocking {
        register("ana")
        val first = RemoteRepository.requestChallenge()
        assertTrue(first.ok)
        // A second request within the wait reuses the first challenge and says how many seconds
        // are left, between 1 and 60.
        val again = RemoteRepository.requestChallenge()
        assertEquals(first.challengeId, again.challengeId)
        assertTrue(again.retryAfter in 1..60)
        // The server exposes the code it issued to ana, so the test can sign in with it.
        val code = server.sentCode("ana")!!
        // Picks a six-digit code that cannot equal the real one.
        val wrong = if (code == "000000") "111111" else "000000"
        val refused = RemoteRepository.signInWithToken(wrong, first.challengeId)
        assertFalse(refused.ok)
        assertEquals("invalid_code", refused.error)
        assertTrue(RemoteRepository.signInWithToken(code, first.challengeId).ok)
        // After a correct code, the next challenge request reports the account verified.
        assertTrue(RemoteRepository.requestChallenge().verified)
    }

    @Test
    fun rewardTokenNeedsAnEligibleAccountAndKeepsItsRequestIdAndDailyCap() = runBlocking {
        register("bob")
        // bob is not in the verified list, so he gets no reward token.
        assertEquals("email_verification_required", RemoteRepository.requestRewardToken("points", "points_screen", "r1").error)
        register("lee")
        // lee is registered last and is the account the following requests act for.
        val token = RemoteRepository.requestRewardToken("points", "points_screen", "r1")
        assertTrue(token.ok)
        assertEquals("pending", token.status)
        assertEquals("3", token.policyVersion)
        assertEquals(listOf("u1"), token.units.map { it.id })
        // The same request id r1 returns the same token.
        assertEquals(token.token, RemoteRepository.requestRewardToken("points", "points_screen", "r1").token)
        // A new request id is past the daily cap of 1, and the refusal is marked retryable.
        val capped = RemoteRepository.requestRewardToken("points", "points_screen", "r2")
        assertFalse(capped.ok)
        assertTrue(capped.retryable)
        assertEquals("pending", RemoteRepository.fetchPointsReward(token.token, false).status)
        // An unknown token comes back as reward_not_found.
        assertEquals("reward_not_found", RemoteRepository.fetchPointsReward("nope", false).error)
        // A Google challenge for time 0 is reported unavailable.
        assertFalse(RemoteRepository.googleChallengeAt(0L, "client", "n").challenge.available)
    }
}
