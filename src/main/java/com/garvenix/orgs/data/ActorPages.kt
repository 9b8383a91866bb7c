/*
 * The actors screens' loads: one page of the actors list with the number of pages known so far,
 * and one actor's credits.
 */
package com.garvenix.orgs.data

import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository

/** One actor as the screen was opened with, and the titles they appear in. */
data class ActorBundle(val actor: Actor?, val credits: List<Poster>)

/**
 * The actors of [page] and the page count known after it: one more than [page] when the server
 * has more, else [page] + 1, so a caller at the returned count has reached the end. A failed load
 * gives no actors and ends the paging at [page].
 */
suspend fun actorsPage(page: Int): Pair<List<Actor>, Int> {
    // The screen counts pages from 0, the API from 1.
    val result = RemoteRepository.fetchActorsPage(page + 1)
    if (!result.ok) return emptyList<Actor>() to page
    return result.items to if (result.hasMore) page + 2 else page + 1
}

/** The credits of [actorId]; empty when the load fails. */
suspend fun actorBundle(actorId: String, actor: Actor?): ActorBundle =
    ActorBundle(actor, RemoteRepository.fetchActorMovies(actorId).items)
