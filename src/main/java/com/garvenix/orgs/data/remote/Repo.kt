/*
 * Result types RemoteRepository hands to the screens: each says whether the call succeeded and
 * carries what the API answered, already parsed into com.garvenix.orgs.data.model.
 */
package com.garvenix.orgs.data.remote

import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.EpisodePage
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Poster

object Repo {

    /**
     * value is null when the request failed; code is the HTTP status, -1 without an answer, and
     * message the server's explanation of a refusal.
     */
    data class ContentResult<T>(val ok: Boolean, val value: T?, val code: Int = if (ok) 200 else -1, val message: String = "", val policyBlocked: Boolean = false) {
        val status: Int get() = code
    }

    /** policyBlocked and message come from an API refusal ({"error": "policy_blocked", "message": ...}). */
    data class ListResult<T>(
        val ok: Boolean,
        val value: List<T>? = null,
        val code: Int = if (ok) 200 else -1,
        val policyBlocked: Boolean = false,
        val message: String = ""
    ) {
        constructor(ok: Boolean, items: List<T>) : this(ok, value = items)

        /** The list, empty when the request failed. */
        val items: List<T> get() = value.orEmpty()
    }

    /** The edited comment as the server now holds it, when ok. */
    data class EditCommentResult(val ok: Boolean, val comment: Comment? = null)

    /** One page of a paged list; hasMore says whether asking for the next page can give more. */
    data class PageResult<T>(val ok: Boolean, val items: List<T> = emptyList(), val hasMore: Boolean = false)

    data class HomePage(
        val ok: Boolean,
        val sections: List<HomeSection> = emptyList(),
        val nextOffset: Int? = null,
        val contentRevision: String = "",
        val blockOffsets: Map<Int, Int> = emptyMap(),
        val layoutManifest: String = "",
        val fromCache: Boolean = false
    )

    data class DetailPageResult(
        val detail: ContentResult<Poster>,
        val cast: List<Actor>? = null,
        val comments: List<Comment>? = null,
        val commentCount: Int = 0,
        val episodes: EpisodePage? = null
    )

    /** The post's reaction totals after a like or dislike, and which one this user holds. */
    data class ReactionResult(val liked: Boolean, val disliked: Boolean, val likes: Int, val dislikes: Int)

    /**
     * The answer to a sign-in or registration: error is the API's error code (or "no_connection"),
     * httpStatus its status; a device-limit refusal names the device holding the account.
     */
    data class AuthResult(
        val ok: Boolean,
        val error: String = "",
        val httpStatus: Int = 0,
        val isDeviceLimit: Boolean = false,
        val deviceName: String = ""
    )

    /** The versions the API serves: a new adsVersion refreshes the ads, contentRevision the home. */
    data class Versions(val ok: Boolean, val adsVersion: Long = 0L, val contentRevision: String = "")

    /** The answer to a ban appeal: the server's message, and whether it refused for sending too often. */
    data class AppealSend(val ok: Boolean = false, val message: String = "", val rateLimited: Boolean = false)

    /** The banned account's appeal: its state and the moderators' reply, blank until one is written. */
    data class AppealStatus(val ok: Boolean = false, val banned: Boolean = false, val reason: String = "", val status: String = "", val reply: String = "")

    /**
     * The points wallet as the points screen shows it: ok stays false until a fetch succeeds, the
     * prices and minutes are those of the no-ads and download items, the until stamps are UTC
     * "yyyy-MM-dd HH:mm:ss" texts, and the notices are the server's own lines.
     */
    data class PointsState(
        val ok: Boolean = false,
        val enabled: Boolean = false,
        val vip: Boolean = false,
        val balance: Int = 0,
        val earned: Int = 0,
        val spent: Int = 0,
        val pointsPerAd: Int = 0,
        val dailyAdCap: Int = 0,
        val rewardAdsToday: Int = 0,
        val dailyCapReached: Boolean = false,
        val noAdsPrice: Int = 0,
        val noAdsMinutes: Int = 0,
        val noAdsUntil: String = "",
        val downloadPrice: Int = 0,
        val downloadMinutes: Int = 0,
        val downloadUntil: String = "",
        val walletScope: String = "",
        val guestDeviceBalance: Int = 0,
        val walletNotice: String = "",
        val legacyWalletNotice: String = "",
    )

    /** Whether the user may earn points now; reason is the server's (e.g. "login_required") when not. */
    data class EarningEligibility(
        val ok: Boolean,
        val canEarn: Boolean = false,
        val reason: String = "",
        val emailVerified: Boolean = false,
        val googleLinked: Boolean = false
    )

    /** The token of a rewarded-ad claim, as RewardTokenMatcher compares it with the pending one. */
    data class RewardToken(val token: String)

    /** A handle's check: valid is its form, reason ("taken", "reserved") says why it is not available. */
    data class UsernameState(val valid: Boolean, val available: Boolean, val reason: String = "")

    /** The handle's check; a failed call counts as not available. */
    suspend fun isUsernameAvailable(username: String): UsernameState =
        RemoteRepository.checkUsernameAvailability(username) ?: UsernameState(valid = true, available = false, reason = "unavailable")

    /** Why a comment reaction was not saved: no answer, no session, the comment is gone, or the server refused it. */
    enum class CommentReactionError { CONNECTION, SIGN_IN, COMMENT_GONE, NOT_SAVED }
    /**
     * One page of a live source's channel directory: the channels, the offset of the next page
     * (null at the end), and the categories and countries the source offers. ok is false when the
     * call failed.
     */
    data class ChannelPage(
        val ok: Boolean,
        val items: List<com.garvenix.orgs.data.model.Channel> = emptyList(),
        val nextOffset: Int? = null,
        val categories: List<com.garvenix.orgs.data.model.ChannelCategory> = emptyList(),
        val countries: List<com.garvenix.orgs.data.model.Country> = emptyList(),
    )

    /**
     * A match as its detail page has it: the match itself, its events, lineups and statistics, and
     * the servers that play it. readSucceeded is false when the call failed; primaryProvider is the
     * source the server prefers for it, blank when none.
     */
    data class MatchDetail(
        val readSucceeded: Boolean,
        val match: com.garvenix.orgs.data.model.Match? = null,
        val events: List<com.garvenix.orgs.data.model.MatchEvent> = emptyList(),
        val lineups: com.garvenix.orgs.data.model.MatchLineups = com.garvenix.orgs.data.model.MatchLineups(),
        val statistics: List<com.garvenix.orgs.data.model.MatchStat> = emptyList(),
        val nativeServers: List<com.garvenix.orgs.data.model.MatchServer> = emptyList(),
        val primaryProvider: String = "",
    )

    /** A live video's engagement: who watches it now, the count per reaction key, their total and the user's own reaction. */
    data class LiveEngagement(
        val viewers: Int = 0,
        val counts: Map<String, Int> = emptyMap(),
        val total: Int = 0,
        val mine: String = "",
    )

    /**
     * The answer to a points spend: error is the server's code ("not_enough_points"), retryable
     * when the server could not be reached or failed, needed the points still missing when known,
     * and state the wallet after the spend (ok only when the server sent it).
     */
    data class SpendResult(
        val ok: Boolean,
        val error: String = "",
        val retryable: Boolean = false,
        val needed: Int = 0,
        val state: PointsState = PointsState()
    )

    /**
     * The server's Google sign-in challenge: the server client id and nonce the credential prompt
     * is asked with, and attemptId, which names the attempt when its token is handed back. When
     * available is false, error says why (e.g. "google_unavailable").
     */
    data class GoogleChallenge(
        val available: Boolean = false,
        val error: String = "",
        val serverClientId: String = "",
        val nonce: String = "",
        val attemptId: String = ""
    )

    /**
     * One Google sign-in attempt, made under the session generation it started in. cancel marks
     * it as ended; a cancelled attempt is never completed.
     */
    class GoogleAttempt(val generation: Long, val challenge: GoogleChallenge) {
        @Volatile
        var cancelled: Boolean = false
            private set

        fun cancel() {
            cancelled = true
        }
    }

    /**
     * The playing channel's entries at the other live sources, as poster cards (app.playback.PosterLoader
     * fills the player's episode panel with them); refresh fetches the channel afresh first.
     */
    suspend fun sourcesWithProviders(channelId: String, refresh: Boolean): List<Poster> {
        val channel = RemoteRepository.channelFresh(channelId, refresh) ?: return emptyList()
        return RemoteRepository.directoryProviders(channel.id).map { Poster(id = it.id, type = "channel", title = it.title, image = it.image) }
    }
}

/** The comment a comment add answered with (SubmitCommentAction2 reads it by this name). */
val Repo.ContentResult<Comment>.comment: Comment? get() = value
