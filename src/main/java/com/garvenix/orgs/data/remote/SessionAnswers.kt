/*
 * RemoteRepository's answers that belong to one session generation (SessionStore): a Google
 * sign-in attempt is made under the generation it started in, and the reward capabilities and
 * the last reward token's ad units are kept with theirs, so that a later session never reads an
 * older session's ones.
 */
package com.garvenix.orgs.data.remote

import app.ads.AdUnitConfig
import app.library.SessionStore

@Volatile
private var capabilitiesCache: Triple<Long, Long, RemoteRepository.PointsCapabilities> =
    Triple(-1L, 0L, RemoteRepository.PointsCapabilities())

@Volatile
private var unitsCache: Triple<Long, String, List<AdUnitConfig>> = Triple(-1L, "", emptyList())

/** (session generation, fetch time, capabilities) of the last capabilities fetch. */
val RemoteRepository.cachedState: Triple<Long, Long, RemoteRepository.PointsCapabilities>
    get() = capabilitiesCache

/** (session generation, the ad's custom data "points:" + token, its units) of the last reward token. */
val RemoteRepository.adUnitCache: Triple<Long, String, List<AdUnitConfig>>
    get() = unitsCache

suspend fun RemoteRepository.googleChallenge(clientId: String, nonce: String): Repo.GoogleAttempt =
    googleChallengeAt(SessionStore.sessionGeneration, clientId, nonce)

suspend fun RemoteRepository.fetchPointsCapabilities(): RemoteRepository.PointsCapabilities {
    val generation = SessionStore.sessionGeneration
    val capabilities = fetchRewardCapabilities()
    capabilitiesCache = Triple(generation, System.currentTimeMillis(), capabilities)
    return capabilities
}

suspend fun RemoteRepository.requestPointsToken(
    kind: String = "points",
    placement: String = "points_screen",
    requestId: String = ""
): RemoteRepository.PointsToken {
    val generation = SessionStore.sessionGeneration
    val token = requestRewardToken(kind, placement, requestId)
    if (token.ok) unitsCache = Triple(generation, "points:" + token.token, token.units)
    return token
}
