/*
 * The actor screen's load: one actor's credits (the actors list pages through
 * app.ui.handlers.loadActorsPage).
 */
package com.garvenix.orgs.data

import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository

/** One actor as the screen was opened with, and the titles they appear in. */
data class ActorBundle(val actor: Actor?, val credits: List<Poster>)

/** The credits of [actorId]; empty when the load fails. */
suspend fun actorBundle(actorId: String, actor: Actor?): ActorBundle =
    ActorBundle(actor, RemoteRepository.fetchActorMovies(actorId).items)
