/*
 * The app's API: each member sends one request to the server the route in ServerConfigManager
 * names and parses the JSON answer into com.garvenix.orgs.data.model. GETs that get no answer, or a
 * 502-504, are sent once more to the backup base when the route enables failover.
 */
package com.garvenix.orgs.data.remote

import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.AppNotification
import com.garvenix.orgs.data.model.CatalogFacets
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.CompanyDetail
import com.garvenix.orgs.data.model.EpisodePage
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.SearchResult
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.SubscriptionMe
import com.garvenix.orgs.data.model.SubscriptionPlan
import com.garvenix.orgs.data.model.UserReport
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object RemoteRepository {

    private val gson = Gson()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /** Parsed answers keyed by request url; ApiClient.clearCaches empties it. */
    val cache: MutableMap<String, Any> = ConcurrentHashMap()

    @Volatile
    private var sessionKey: String = ""

    fun getSessionKey(): String = sessionKey

    fun setSessionKey(value: String) {
        sessionKey = value
    }

    /** Waits up to ten seconds for a route with a base url. */
    suspend fun awaitReady() {
        var waited = 0
        while (ServerConfigManager.getActiveBaseUrl().isEmpty() && waited < 10_000) {
            delay(100)
            waited += 100
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    internal suspend fun send(path: String, form: Map<String, String>?): Panel.Res = withContext(Dispatchers.IO) {
        val route = ServerConfigManager.apiConfig
        val res = exchange(ServerConfigManager.buildApiUrl(path), form)
        val backup = route.endpoints.backup
        val retryable = res.transportFailure || res.code in 502..504
        if (form == null && retryable && route.endpoints.failoverEnabled && backup != null &&
            !path.startsWith("http://") && !path.startsWith("https://")
        ) {
            exchange(backup.trimEnd('/') + "/" + path.trimStart('/'), null)
        } else {
            res
        }
    }

    private fun exchange(url: String, form: Map<String, String>?): Panel.Res {
        val httpUrl = url.toHttpUrlOrNull() ?: return Panel.Res(-1, "")
        val builder = Request.Builder().url(httpUrl)
            .header("Accept", "application/json, text/plain, */*")
        if (sessionKey.isNotBlank()) builder.header("X-KC-Session", sessionKey)
        if (form != null) {
            val body = FormBody.Builder()
            form.forEach { (k, v) -> body.add(k, v) }
            builder.post(body.build())
        }
        return try {
            client.newCall(builder.build()).execute().use { response ->
                Panel.Res(response.code, response.body?.string().orEmpty(), retryAfter = response.header("Retry-After"))
            }
        } catch (e: IOException) {
            Panel.Res(-1, "", transportFailure = true)
        }
    }

    private suspend fun getJson(path: String, params: Map<String, String?> = emptyMap()): Pair<Panel.Res, JsonElement?> {
        val query = params.filterValues { it != null }
            .entries.joinToString("&") { "${encode(it.key)}=${encode(it.value!!)}" }
        val res = send(if (query.isEmpty()) path else "$path?$query", null)
        return res to parse(res)
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private suspend fun postJson(path: String, form: Map<String, String?>): Pair<Panel.Res, JsonElement?> {
        val res = send(path, form.filterValues { it != null }.mapValues { it.value!! })
        return res to parse(res)
    }

    /** The body of a 2xx answer as JSON; anything else, or text that is no JSON, gives null. */
    internal fun parse(res: Panel.Res): JsonElement? {
        if (!res.ok) return null
        return runCatching { JsonParser.parseString(res.body) }.getOrNull()?.takeIf { !it.isJsonNull }
    }

    private inline fun <reified T> JsonElement?.asModel(): T? =
        this?.let { runCatching { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }.getOrNull() }

    private inline fun <reified T> JsonElement?.asList(key: String? = null): List<T>? {
        val element = if (key != null && this?.isJsonObject == true) asJsonObject.get(key) else this
        if (element == null || !element.isJsonArray) return null
        return element.asJsonArray.mapNotNull { item -> runCatching { gson.fromJson(item, T::class.java) }.getOrNull() }
    }

    private fun JsonElement?.obj(): JsonObject? = this?.takeIf { it.isJsonObject }?.asJsonObject

    private fun <T> listResult(res: Panel.Res, json: JsonElement?, items: List<T>?): Repo.ListResult<T> {
        val error = json.obj()?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
        if (items != null) return Repo.ListResult(true, items, res.code)
        // Refusals come back as a JSON object even with an error status.
        val refusal = runCatching { JsonParser.parseString(res.body).asJsonObject }.getOrNull()
        return Repo.ListResult(
            ok = false,
            value = null,
            code = res.code,
            policyBlocked = (error ?: refusal?.get("error")?.asString) == "policy_blocked",
            message = refusal?.get("message")?.asString.orEmpty()
        )
    }

    // ── Home ──────────────────────────────────────────────────────────────

    suspend fun fetchHomeSections(force: Boolean): Repo.HomePage = fetchHomeSectionsAt(0, force)

    suspend fun fetchHomePage(force: Boolean): Repo.HomePage = fetchHomeSectionsAt(0, force)

    suspend fun fetchHomePage(offset: Int, force: Boolean): Repo.HomePage = fetchHomeSectionsAt(offset, force)

    /** An unforced call is answered from the last page fetched for this offset and base, marked fromCache. */
    suspend fun fetchHomeSectionsAt(offset: Int, force: Boolean): Repo.HomePage {
        val key = "home:$offset:${ServerConfigManager.getActiveBaseUrl()}"
        if (!force) (cache[key] as? Repo.HomePage)?.let { return it.copy(fromCache = true) }
        val (_, json) = getJson("home/", mapOf("offset" to offset.toString()))
        val obj = json.obj() ?: return Repo.HomePage(false)
        val sections = obj.asList<HomeSection>("sections") ?: return Repo.HomePage(false)
        val page = Repo.HomePage(
            ok = true,
            sections = sections,
            nextOffset = obj.get("next_offset")?.takeIf { !it.isJsonNull }?.asInt,
            contentRevision = obj.get("revision")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        )
        cache[key] = page
        return page
    }

    // ── Catalog and search ────────────────────────────────────────────────

    /** One page of a catalog section; the section counts pages from 0, the API from 1. */
    suspend fun catalogResult(kind: String, genre: String, sort: String, page: Int): Repo.ListResult<Poster> {
        val (res, json) = getJson("catalog/", mapOf("type" to kind, "genre" to genre, "sort" to sort, "page" to (page + 1).toString()))
        return listResult(res, json, json.asList<Poster>())
    }

    suspend fun catalog(query: String, sort: String, genre: String, page: Int): List<Poster> {
        val (_, json) = getJson("catalog/", mapOf("q" to query, "sort" to sort, "genre" to genre, "page" to page.toString()))
        return json.asList<Poster>() ?: throw IOException("catalog unavailable")
    }

    /**
     * Searches posters and channels; onPosters and onChannels are told each part, on the caller's
     * context, as it is parsed and before the whole result returns.
     */
    suspend fun searchAllResults(
        query: String,
        onPosters: (List<Poster>) -> Unit,
        onChannels: (List<Channel>) -> Unit
    ): Repo.ContentResult<SearchResult> {
        val (res, json) = getJson("search/", mapOf("q" to query))
        val obj = json.obj() ?: return Repo.ContentResult(false, SearchResult(), res.code, refusalMessage(res))
        val posters = obj.asList<Poster>("posters").orEmpty()
        onPosters(posters)
        val channels = obj.asList<Channel>("channels").orEmpty()
        onChannels(channels)
        return Repo.ContentResult(true, SearchResult(channels, posters), res.code)
    }

    /** Top searches for the current base and session, paired with the key they were fetched under. */
    @Volatile
    var cachedAuthSession: Pair<String, List<Poster>>? = null

    fun buildAuthKey(): String = ServerConfigManager.getActiveBaseUrl() + "|" + sessionKey

    /** Refreshes cachedAuthSession from the most picked search results. */
    suspend fun getHomeCategoryPostersMap() {
        val key = buildAuthKey()
        val hot = fetchHotResult().value ?: return
        cachedAuthSession = key to hot
    }

    /** The catalog's current revision; "" when the server gives none. */
    suspend fun fetchCatalogRevision(): String {
        val (res, json) = getJson("catalog/revision/")
        if (!res.ok) throw IOException("revision unavailable: ${res.code}")
        return json.obj()?.get("revision")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    }

    /** The settings key under which the home screen's catalog revision is kept for the active base. */
    fun buildHomeContentKey(): String = "home_content_revision|" + ServerConfigManager.getActiveBaseUrl()

    /** Remembers the catalog revision the home screen now shows, under buildHomeContentKey. */
    fun saveContentRevision(revision: String) {
        ServerConfigManager.settings?.edit()?.putString(buildHomeContentKey(), revision)?.apply()
    }

    suspend fun fetchHotResult(): Repo.ListResult<Poster> {
        val (res, json) = getJson("hot/")
        return listResult(res, json, json.asList<Poster>())
    }

    suspend fun hot(): List<Poster>? = fetchHotResult().value

    suspend fun reportSearchSelected(postId: String) {
        postJson("search/selected/", mapOf("id" to postId))
    }

    // ── Detail and episodes ───────────────────────────────────────────────

    suspend fun fetchContent(postId: String): Poster? = getJson("poster/$postId/").second.asModel<Poster>()

    suspend fun getPost(postId: String): Repo.ContentResult<Poster> = content(getJson("poster/$postId/"))

    /** Every season of the post with its episodes; withSources asks for the episodes' sources too. */
    suspend fun getSeasons(postId: String, episodeId: String, withSources: Boolean): Repo.ContentResult<List<Season>> {
        val (res, json) = getJson("poster/$postId/seasons/", mapOf("episode" to episodeId.ifEmpty { null }, "sources" to if (withSources) "1" else "0"))
        val seasons = json.asList<Season>()
        return Repo.ContentResult(seasons != null, seasons, res.code, refusalMessage(res))
    }

    /** true when the post is now on the user's list, false when it left it, null when the call failed. */
    suspend fun toggleMyList(postId: String): Boolean? =
        postJson("mylist/toggle/", mapOf("id" to postId)).second.obj()?.get("saved")?.asBoolean

    suspend fun fetchMyList(): List<Poster>? = getJson("mylist/").second.asList<Poster>()

    suspend fun fetchCatalogFacets(type: String, category: String, excludeSelf: Boolean): CatalogFacets {
        val (res, json) = getJson("catalog/facets/", mapOf("type" to type, "category" to category, "exclude_self" to if (excludeSelf) "1" else "0"))
        return json.asModel<CatalogFacets>() ?: throw IOException("facets unavailable: ${res.code}")
    }

    private inline fun <reified T> content(answer: Pair<Panel.Res, JsonElement?>): Repo.ContentResult<T> {
        val value = answer.second.asModel<T>()
        return Repo.ContentResult(value != null, value, answer.first.code, refusalMessage(answer.first))
    }

    /** The "message" of a JSON refusal, "" for anything else. */
    private fun refusalMessage(res: Panel.Res): String = if (res.ok) "" else
        runCatching { JsonParser.parseString(res.body).asJsonObject.get("message")?.asString }.getOrNull().orEmpty()

    suspend fun getDetailPage(postId: String, season: Int?, ascending: Boolean, query: String): Repo.DetailPageResult {
        val (res, json) = getJson("poster/$postId/")
        val poster = json.asModel<Poster>()
        val comments = getComments(postId)
        val episodes = if (poster?.isSerie == true) postWithDefaults(postId, season, ascending, 0, query).value else null
        return Repo.DetailPageResult(
            detail = Repo.ContentResult(poster != null, poster, res.code),
            comments = comments.value,
            commentCount = comments.value?.size ?: 0,
            episodes = episodes
        )
    }

    suspend fun postWithDefaults(postId: String, season: Int?, ascending: Boolean, offset: Int, query: String): Repo.ContentResult<EpisodePage?> {
        val (res, json) = getJson(
            "poster/$postId/episodes/",
            mapOf("season" to season?.toString(), "order" to if (ascending) "asc" else "desc", "offset" to offset.toString(), "q" to query.ifEmpty { null })
        )
        val page = json.asModel<EpisodePage>()
        return Repo.ContentResult(page != null, page, res.code)
    }

    // app.playback.loadEpisodeCoroutine (the player's episode pick) fetches the episode afresh with this.
    /** The page of season seasonId that holds targetEpisodeId; a policy refusal is policyBlocked with its message. */
    suspend fun postWithDefaults(postId: String, seasonId: Int, includeEpisodes: Boolean, targetEpisodeId: String, includeTmdb: Boolean): Repo.ContentResult<EpisodePage> {
        val (res, json) = getJson(
            "poster/$postId/episodes/",
            mapOf("season" to seasonId.toString(), "q" to targetEpisodeId, "episodes" to if (includeEpisodes) "1" else "0", "tmdb" to if (includeTmdb) "1" else "0")
        )
        val page = json.asModel<EpisodePage>()
        val error = runCatching { JsonParser.parseString(res.body).asJsonObject.get("error")?.asString }.getOrNull()
        return Repo.ContentResult(page != null, page, res.code, refusalMessage(res), error == "policy_blocked")
    }

    suspend fun getEpisodes(
        postId: String,
        season: Int?,
        ascending: Boolean,
        episodeId: String = "",
        refresh: Boolean = false
    ): Repo.ContentResult<EpisodePage?> {
        if (!refresh) return postWithDefaults(postId, season, ascending, 0, episodeId)
        // A look-up (EpisodeLookupTask) asks for the page that starts at the episode, in any season.
        val (res, json) = getJson(
            "poster/$postId/episodes/",
            mapOf("season" to season?.toString(), "order" to if (ascending) "asc" else "desc", "q" to episodeId, "lookup" to "1")
        )
        val page = json.asModel<EpisodePage>()
        return Repo.ContentResult(page != null, page, res.code)
    }

    suspend fun fetchActors(postId: String): List<Actor> =
        getJson("poster/$postId/actors/").second.asList<Actor>() ?: throw IOException("actors unavailable")

    /** Posters sharing the genre, the post itself left out. */
    suspend fun getSimilar(genre: String?, postId: String, type: String): List<Poster> {
        val (_, json) = getJson("catalog/", mapOf("type" to type, "genre" to (genre ?: "all"), "page" to "1"))
        return (json.asList<Poster>() ?: throw IOException("similar unavailable")).filter { it.id != postId }
    }

    /** Page [page] of the actors, counted from 0 as the actors list does, 30 a page (the API counts from 1). */
    suspend fun fetchActorsPage(page: Int): Repo.PageResult<Actor> = page("actors/", mapOf("page" to (page + 1).toString(), "limit" to "30"))

    suspend fun fetchActorMovies(actorId: String): Repo.PageResult<Poster> = page("actor/$actorId/posters/", emptyMap())

    suspend fun fetchCompanies(limit: Int, offset: Int): Repo.PageResult<Company> =
        page("companies/", mapOf("limit" to limit.toString(), "offset" to offset.toString()))

    suspend fun fetchCompany(companyId: String): CompanyDetail? = getJson("company/$companyId/").second.asModel<CompanyDetail>()

    /** Paged lists answer {"items": [...], "has_more": bool}. */
    private suspend inline fun <reified T> page(path: String, params: Map<String, String?>): Repo.PageResult<T> {
        val obj = getJson(path, params).second.obj() ?: return Repo.PageResult(false)
        val items = obj.asList<T>("items") ?: return Repo.PageResult(false)
        return Repo.PageResult(true, items, obj.get("has_more")?.asBoolean ?: false)
    }

    suspend fun rateLike(postId: String, action: String): Repo.ReactionResult? {
        val obj = postJson("poster/$postId/react/", mapOf("action" to action)).second.obj() ?: return null
        return Repo.ReactionResult(
            liked = obj.get("liked")?.asBoolean ?: false,
            disliked = obj.get("disliked")?.asBoolean ?: false,
            likes = obj.get("likes")?.asInt ?: 0,
            dislikes = obj.get("dislikes")?.asInt ?: 0
        )
    }

    // ── Comments ──────────────────────────────────────────────────────────

    suspend fun getComments(postId: String): Repo.ListResult<Comment> = comments("poster", postId)

    suspend fun channelComments(channelId: String): Repo.ListResult<Comment> = comments("channel", channelId)

    suspend fun fetchMatchComments(matchId: String): Repo.ListResult<Comment> = comments("match", matchId)

    private suspend fun comments(type: String, id: String): Repo.ListResult<Comment> {
        val (res, json) = getJson("comments/", mapOf("type" to type, "id" to id))
        return listResult(res, json, json.asList<Comment>())
    }

    /**
     * A comment or reply on a title, channel or match (type, id), as the comment sheet's send
     * (SubmitCommentAction2) posts it: its community references (a JSON array) and the request id
     * that keeps a resend of the same draft one comment.
     */
    suspend fun addComment(
        type: String,
        id: String,
        content: String?,
        parentId: String?,
        referencesJson: String,
        requestId: String?
    ): Repo.ContentResult<Comment> {
        val (res, json) = postJson(
            "comments/add/",
            mapOf("type" to type, "id" to id, "parent_id" to parentId, "content" to content,
                "references" to referencesJson, "request_id" to requestId)
        )
        val comment = json.asModel<Comment>()
        return Repo.ContentResult(comment != null, comment, res.code)
    }

    suspend fun addCommentReturning(
        postId: String,
        userName: String,
        text: String,
        parentId: String?,
        mediaUrl: String,
        mediaType: String,
        type: String = "poster"
    ): Comment? = postJson(
        "comments/add/",
        mapOf("type" to type, "id" to postId, "user" to userName, "parent_id" to parentId, "content" to text,
            "image" to mediaUrl.ifEmpty { null }, "media_type" to mediaType.ifEmpty { null })
    ).second.asModel<Comment>()

    /** referencesJson is the comment's community references as a JSON array, sent along unchanged. */
    suspend fun editComment(commentId: String, content: String, referencesJson: String): Repo.EditCommentResult {
        val comment = postJson("comments/add/", mapOf("edit_id" to commentId, "content" to content, "references" to referencesJson))
            .second.asModel<Comment>()
        return Repo.EditCommentResult(comment != null, comment)
    }

    suspend fun deleteComment(commentId: String): Boolean =
        postJson("comments/delete/", mapOf("comment_id" to commentId)).first.ok

    /** Sends "like", "dislike" or "none" for a comment through CommentLikeRequest; the value is the comment with its new counts. */
    suspend fun reactToComment(commentId: String, reaction: String): Repo.ContentResult<Comment> =
        CommentLikeRequest("comment/like/", mapOf("comment_id" to commentId, "reaction" to reaction)).invokeSuspend()
            .let { content(it to parse(it)) }

    // ── Channels ──────────────────────────────────────────────────────────

    suspend fun fetchChannels(directory: String): List<Channel> {
        val (_, json) = getJson("channels/", mapOf("directory" to directory))
        return json.asList<Channel>() ?: throw IOException("channels unavailable")
    }

    suspend fun channelFresh(channelId: String, force: Boolean): Channel? {
        val key = "channel:$channelId"
        if (!force) (cache[key] as? Channel)?.let { return it }
        val channel = getJson("channel/$channelId/").second.asModel<Channel>() ?: return null
        cache[key] = channel
        return channel
    }

    /** The channels the home screen shows. */
    suspend fun homeChannels(): Repo.ListResult<Channel> {
        val (res, json) = getJson("channels/", mapOf("directory" to "tv"))
        return listResult(res, json, json.asList<Channel>())
    }

    // ── Account ───────────────────────────────────────────────────────────

    /** The signed-in user's subscription state; null when the call failed. */
    suspend fun getSubscriptionMe(): SubscriptionMe? =
        getJson("subscription/me/").second.asModel<SubscriptionMe>()?.takeIf { it.ok }

    suspend fun fetchSubscriptionPlans(): Repo.ListResult<SubscriptionPlan> {
        val (res, json) = getJson("subscription/plans/")
        return listResult(res, json, json.asList<SubscriptionPlan>())
    }

    // ── Reports ───────────────────────────────────────────────────────────

    /** Reports a broken or wrong title; a screenshot goes along base64-encoded. */
    suspend fun submitReport(
        reason: String,
        movieId: String,
        season: String?,
        episode: String?,
        language: String?,
        quality: String,
        token: String?,
        keywords: String?,
        screenshotBytes: ByteArray?
    ): Boolean = postJson(
        "reports/add/",
        mapOf(
            "reason" to reason, "post_id" to movieId, "season" to season, "episode" to episode,
            "language" to language, "quality" to quality, "token" to token, "text" to keywords,
            "screenshot" to screenshotBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        )
    ).first.ok

    suspend fun fetchMyReports(): List<UserReport>? = getJson("reports/").second.asList<UserReport>()

    /** true when the reply was stored, null when the call failed. */
    suspend fun replyToReport(reportId: Int, message: String): Boolean? =
        postJson("reports/reply/", mapOf("id" to reportId.toString(), "body" to message)).first.takeIf { it.code != -1 }?.ok

    suspend fun reportSeen(reportId: Int) {
        postJson("reports/seen/", mapOf("id" to reportId.toString()))
    }

    // ── Notifications ─────────────────────────────────────────────────────

    suspend fun getNotifications(): List<AppNotification>? = getJson("notifications/").second.asList<AppNotification>()

    /** action is "read", "delete", "read_all" or "clear"; id is empty for the last two. */
    suspend fun updateNotification(action: String, id: String): Boolean =
        postJson("notifications/update/", mapOf("action" to action, "id" to id)).first.ok

    /** The reviews of a title, newest first; each is a Comment whose rating holds its stars. */
    suspend fun getReviews(postId: String): Repo.ListResult<Comment> {
        val (res, json) = getJson("reviews/", mapOf("id" to postId))
        return listResult(res, json, json.asList<Comment>())
    }

    /** Titles to watch after this one: those sharing the most genres, best rated first. */
    suspend fun getRecommended(postId: String): List<Poster> =
        getJson("recommended/", mapOf("id" to postId)).second.asList<Poster>() ?: throw IOException("recommended unavailable")

    /** Rates the title with 1 to 5 stars and an optional text; the value is the title's new average. */
    suspend fun addReview(postId: String, rating: Int, option: String, content: String, userId: String, userName: String): Double? =
        postJson(
            "reviews/add/",
            mapOf("id" to postId, "rating" to rating.toString(), "option" to option, "content" to content, "user_id" to userId, "user" to userName)
        ).second.obj()?.get("rating")?.asDouble

    /** The answer to an account change: ok, or the server's error text. */
    data class AccountResult(val ok: Boolean, val error: String = "", val code: Int = if (ok) 200 else -1)

    private fun accountResult(answer: Pair<Panel.Res, JsonElement?>): AccountResult {
        val (res, json) = answer
        if (res.ok) return AccountResult(true, code = res.code).also { keepProfile(json.obj()) }
        val refusal = runCatching { JsonParser.parseString(res.body).asJsonObject }.getOrNull()
        val error = if (res.code == -1) "no_connection" else refusal?.get("error")?.takeIf { it.isJsonPrimitive }?.asString ?: "generic"
        return AccountResult(false, error, res.code)
    }

    /** Name, handle and email of the signed-in user; the server refuses a taken handle or email. */
    suspend fun updateAccount(name: String, username: String, email: String): AccountResult =
        accountResult(postJson("account/update/", mapOf("name" to name, "username" to username, "email" to email)))

    suspend fun changePassword(currentPassword: String, newPassword: String): AccountResult =
        accountResult(postJson("account/password/", mapOf("current_password" to currentPassword, "password" to newPassword)))

    /** Deletes the signed-in user's account for good; the password confirms it. */
    suspend fun deleteAccount(password: String): AccountResult =
        accountResult(postJson("account/delete/", mapOf("password" to password)))

    /** The wallet with the points the signed-in user holds now; ok is false when the call failed. */
    suspend fun fetchPointsBalance(): Repo.PointsState {
        val generation = app.library.SessionStore.sessionGeneration
        val obj = getJson("points/").second.obj()
        val balance = obj?.get("balance")?.takeIf { it.isJsonPrimitive }?.asInt
            ?: return Repo.PointsState()
        // A wallet asked for under a session that has ended since (a sign-out) is not kept.
        if (generation != app.library.SessionStore.sessionGeneration) return Repo.PointsState()
        // The wallet (prices, whether points are on) comes along under "points".
        walletOf(obj).takeIf { it.ok }?.let { return it.copy(balance = balance).also { pointsState = it } }
        return pointsState.copy(ok = true, balance = balance).also { pointsState = it }
    }

    /** Spends points on item once per key (a repeated key spends nothing more). */
    suspend fun spendPoints(item: String, key: String): Repo.SpendResult {
        val answer = postJson("points/spend/", mapOf("item" to item, "key" to key))
        val result = accountResult(answer)
        val balance = answer.second.obj()?.get("balance")?.takeIf { it.isJsonPrimitive }?.asInt
        // The wallet the spend answers (spent total, unlock ends), else the one kept before.
        val state = if (balance != null) (walletOf(answer.second.obj()).takeIf { it.ok } ?: pointsState).copy(ok = true, balance = balance).also { pointsState = it } else Repo.PointsState()
        return Repo.SpendResult(result.ok, result.error, retryable = result.code == -1 || result.code >= 500, state = state)
    }

    /** The no-ads purchase's spend under the name NoAdsFlagCoroutine calls it by. */
    suspend fun requestFlag(item: String, key: String): Repo.SpendResult = spendPoints(item, key)

    /** Whether the server holds a payment for the signed-in user. */
    suspend fun checkPurchase(): Boolean =
        getJson("subscription/me/").second.asModel<SubscriptionMe>()?.subscription?.active == true

    /**
     * Turns the ads of an active subscription off (true) or on; the answer is the state the server
     * now holds, null when it refused (no active subscription) or could not be reached.
     */
    suspend fun renewSubscription(adsOff: Boolean): Boolean? =
        postJson("account/ads_off/", mapOf("ads_off" to if (adsOff) "1" else "0")).second.obj()
            ?.get("ads_off")?.takeIf { it.isJsonPrimitive }?.asBoolean

    /** The signed-in account's ban and appeal state; null when the call failed. */
    suspend fun fetchAppealStatus(): Repo.AppealStatus? =
        getJson("account/ban/").second.asModel<Repo.AppealStatus>()?.copy(ok = true)

    /** Sends the ban appeal's text; a refusal carries the server's error and whether it was for sending too often. */
    suspend fun sendAppeal(text: String): Repo.AppealSend {
        val (res, json) = postJson("account/appeal/", mapOf("text" to text))
        if (res.ok) return Repo.AppealSend(ok = true, message = json.obj()?.get("message")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty())
        return Repo.AppealSend(ok = false, message = accountResult(res to json).error, rateLimited = res.code == 429)
    }

    /** Marks the appeal's reply as read. */
    suspend fun markAppealSeen(): Boolean = postJson("account/appeal_seen/", emptyMap()).first.ok

    /** Redeems a subscription code; true when the server took it. */
    suspend fun fetchRemote(code: String): Boolean =
        postJson("account/redeem/", mapOf("code" to code)).first.ok

    @Volatile
    private var refreshKey: String = ""

    /** One renewal at a time, so two callers that saw the same expired session renew it once. */
    private val renewLock = kotlinx.coroutines.sync.Mutex()

    /** The error code of a refusal ({"error": ...}) whatever its status; "no_connection" without an answer. */
    private fun refusalCode(res: Panel.Res): String {
        if (res.code == -1) return "no_connection"
        return runCatching { JsonParser.parseString(res.body).asJsonObject.get("error")?.asString }.getOrNull().orEmpty()
    }

    /** Takes a session the API handed out (login or renewal): later requests send its key. */
    private fun adoptSession(obj: JsonObject): Boolean {
        val session = obj.get("session_key")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        if (session.isBlank()) return false
        sessionKey = session
        refreshKey = obj.get("refresh_key")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        keepSignIn(obj)
        return true
    }

    /**
     * Registers (path "user/register") or signs in ("user/login") with the form the dialog built.
     * A success carries the new session; a refusal its error code and status, and a device-limit
     * refusal the name of the device that holds the account.
     */
    suspend fun auth(path: String, params: Map<String, String>, email: String, recoveryUserId: String): Repo.AuthResult {
        val res = send(path.trimEnd('/') + "/", params)
        val obj = parse(res).obj()
        if (obj != null && adoptSession(obj)) return Repo.AuthResult(ok = true, httpStatus = res.code)
        val error = refusalCode(res).ifEmpty { "login_failed" }
        val deviceName = runCatching { JsonParser.parseString(res.body).asJsonObject.get("device_name")?.asString }
            .getOrNull().orEmpty()
        return Repo.AuthResult(
            ok = false,
            error = error,
            httpStatus = res.code,
            isDeviceLimit = error == "account_device_limit" || error == "session_device_limit",
            deviceName = deviceName
        )
    }

    /**
     * Renews the session staleSession names with the refresh key. When another caller renewed it
     * meanwhile, that renewal counts, unless force asks for a new one. false without a refresh key
     * or when the API refuses it.
     */
    suspend fun renewSession(staleSession: String, force: Boolean): Boolean {
        renewLock.lock()
        try {
            if (!force && sessionKey.isNotBlank() && sessionKey != staleSession) return true
            val refresh = refreshKey
            if (refresh.isBlank()) return false
            val (res, json) = postJson("user/session/renew/", mapOf("refresh_key" to refresh))
            val obj = json.obj()
            if (obj != null && adoptSession(obj)) return true
            // A refused refresh key can't renew again: the account has to sign in anew.
            if (res.code == 401 || res.code == 403) {
                sessionKey = ""
                refreshKey = ""
            }
            return false
        } finally {
            renewLock.unlock()
        }
    }

    /** renewSession given at most 15 seconds; a renewal that takes longer counts as failed. */
    suspend fun renewSessionWithTimeout(accessToken: String, force: Boolean): Boolean =
        kotlinx.coroutines.withTimeoutOrNull(15_000L) { renewSession(accessToken, force) } ?: false

    /** Ends the session on the API side as well; the keys are dropped here whatever it answers. */
    suspend fun logout(userId: String, refreshKey: String): Boolean {
        val res = send("user/logout/", mapOf("user_id" to userId, "refresh_key" to refreshKey))
        sessionKey = ""
        this.refreshKey = ""
        return res.ok
    }

    /** Hands the push token to the API for the signed-in account; true once it is stored. */
    suspend fun registerDevice(token: String): Boolean =
        postJson("device/register/", mapOf("token" to token)).second.obj()?.get("ok")?.asBoolean == true

    /** The ads and content versions the API serves now; ok is false when the call failed. */
    suspend fun fetchVersions(): Repo.Versions {
        val obj = getJson("versions/").second.obj() ?: return Repo.Versions(false)
        return Repo.Versions(
            ok = true,
            adsVersion = obj.get("ads_version")?.asLong ?: 0L,
            contentRevision = obj.get("content_revision")?.asString.orEmpty()
        )
    }

    /** Tells the API the account saw the current guard warning; true once it recorded that. */
    suspend fun markGuardSeen(): Boolean = postJson("guard/seen/", emptyMap()).first.ok

    /** Hides one title from the user's history on the server; true when the server took it. */
    suspend fun hideHistory(id: String): Boolean =
        postJson("history/hide/", mapOf("id" to id)).first.ok

    /** The titles the user liked or disliked, in catalogue order; null when the call failed. */
    suspend fun fetchMyReactions(): List<Poster>? = getJson("reactions/mine/").second.asList<Poster>()

    /**
     * A live channel's reaction totals and which one this user holds: action "like", "dislike" or
     * "none" sets it, an empty action only reads it. session is the caller's session generation, which
     * the caller compares again to drop an answer of an older session. null when the call failed.
     */
    suspend fun likeChannel(channelId: String, action: String, session: Long): Repo.ReactionResult? {
        val path = "live/${encode(channelId)}/react/"
        val obj = (if (action.isEmpty()) getJson(path) else postJson(path, mapOf("action" to action))).second.obj() ?: return null
        return Repo.ReactionResult(
            liked = obj.get("liked")?.asBoolean ?: false,
            disliked = obj.get("disliked")?.asBoolean ?: false,
            likes = obj.get("likes")?.asInt ?: 0,
            dislikes = obj.get("dislikes")?.asInt ?: 0
        )
    }

    /** Opens a viewing session on a live channel; the value is the channel's view count, null when the call failed. */
    suspend fun startChannelSession(channelId: String): Int? =
        postJson("live/${encode(channelId)}/session/", emptyMap()).second.obj()?.get("views")?.takeIf { it.isJsonPrimitive }?.asInt

    /** The channel a channel key (or a match's channel key) falls back to; null when there is none. */
    suspend fun capoFallbackChannel(key: String): Channel? =
        getJson("live/${encode(key)}/fallback/").second.asModel<Channel>()

    private val snakeGson = com.google.gson.GsonBuilder()
        .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    /**
     * Each wallet an answer brings; its balance is kept where the drawer and the player read it, its
     * unlock ends where the download gate and the points screen read them (SessionStore).
     */
    @Volatile
    private var pointsState = Repo.PointsState()
        set(value) {
            field = value
            if (value.ok) runCatching { app.library.SessionStore.setPointsBalance(value.balance) }
            if (value.ok) runCatching { app.library.SessionStore.putString(app.library.SessionStore.accountKey("points_no_ads_until"), value.noAdsUntil) }
            if (value.ok) runCatching { app.library.SessionStore.putString(app.library.SessionStore.accountKey("points_download_until"), value.downloadUntil) }
        }

    /** The points wallet as the last eligibility check fetched it; ok is false until one succeeds. */
    fun getPointsState(): Repo.PointsState = pointsState

    /** Whether the signed-in user may earn points by watching ads, and the wallet the server holds now. */
    suspend fun checkEarningEligibility(): Repo.EarningEligibility {
        val (res, json) = getJson("earning/eligibility/")
        val obj = json.obj() ?: return Repo.EarningEligibility(false, reason = refusalCode(res))
        obj.get("points")?.takeIf { it.isJsonObject }?.let { points ->
            runCatching { snakeGson.fromJson(points, Repo.PointsState::class.java) }.getOrNull()?.let { pointsState = it.copy(ok = true) }
        }
        return Repo.EarningEligibility(
            ok = true,
            canEarn = obj.get("can_earn")?.asBoolean ?: false,
            reason = obj.get("reason")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            emailVerified = obj.get("email_verified")?.asBoolean ?: false,
            googleLinked = obj.get("google_linked")?.asBoolean ?: false
        )
    }

    /** Sends a support request; an attached image goes along base64-encoded. true once the server stored it. */
    suspend fun sendSupport(type: String, platform: String, title: String, description: String, image: ByteArray?): Boolean =
        postJson(
            "support/add/",
            mapOf("type" to type, "platform" to platform, "title" to title, "description" to description,
                "image" to image?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
        ).first.ok

    /** Replaces the signed-in user's photo with the encoded image bytes. */
    suspend fun uploadPhoto(bytes: ByteArray, fileName: String, mimeType: String): AccountResult =
        accountResult(postJson("profile/photo/", mapOf("photo" to Base64.encodeToString(bytes, Base64.NO_WRAP), "file_name" to fileName, "mime" to mimeType)))

    /** The user's watch history as the server holds it, with its settings and revision; null when the call failed. */
    internal suspend fun historyState(): app.library.State? {
        val obj = getJson("library/history/").second.obj() ?: return null
        val entries = obj.asList<com.garvenix.orgs.data.Library.Item>("entries") ?: return null
        return app.library.State(
            success = true,
            initialized = obj.get("initialized")?.asBoolean ?: false,
            enabled = obj.get("enabled")?.asBoolean ?: true,
            retentionDays = obj.get("retention_days")?.asInt ?: 0,
            revision = obj.get("revision")?.asLong ?: 0L,
            entries = entries
        )
    }

    /** Sends a batch of history operations (a JSON array); true once the server applied all of them. */
    suspend fun applyHistory(operationsJson: String): Boolean =
        postJson("library/history/apply/", mapOf("ops" to operationsJson)).first.ok

    /** Checks the session with the API and renews it with the refresh key when the API no longer takes it. */
    suspend fun refreshSession(): Boolean {
        val stale = sessionKey
        if (stale.isBlank()) return false
        val res = getJson("session/").first
        return if (res.code == 401) renewSession(stale, false) else res.ok
    }

    /** Whether a handle is well formed and free for the signed-in user; null when the call failed. */
    suspend fun checkUsernameAvailability(username: String): Repo.UsernameState? {
        val obj = getJson("profile/username/", mapOf("username" to username)).second.obj() ?: return null
        return Repo.UsernameState(
            valid = obj.get("valid")?.asBoolean ?: false,
            available = obj.get("available")?.asBoolean ?: false,
            reason = obj.get("reason")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        )
    }

    /** Display name, bio and handle of the signed-in user; the server refuses a taken or reserved handle. */
    suspend fun updateProfile(displayName: String, bio: String, username: String): AccountResult =
        accountResult(postJson("profile/update/", mapOf("name" to displayName, "bio" to bio, "username" to username)))

    suspend fun fetchReviewsByPoster(posterId: String): Repo.ListResult<Comment> = getReviews(posterId)

    /** The channel a match names, as capoFallbackChannel finds it for the match's channel key. */
    suspend fun findChannel(match: com.garvenix.orgs.data.model.Match): Channel? = capoFallbackChannel(match.channel)

    suspend fun fetchChannelMetadata(key: String, refresh: Boolean): Channel? = channelFresh(key, refresh)

    /** Probes the API with the versions it serves; throws when it does not answer them. */
    suspend fun pingReleaseGate() {
        val res = getJson("versions/").first
        if (!res.ok) throw IOException("release gate unavailable: ${res.code}")
    }

    /** Keeps the channel picked from a list under channelFresh's key, so its screen starts from it. */
    fun rememberChannelSelection(channel: Channel) {
        if (channel.id.isNotBlank()) cache["channel:${channel.id}"] = channel
    }

    /**
     * One page of a live source's channels ("emperor", "tv", "radio" or an extra provider),
     * starting at offset; category and country narrow it, "all" or null leaves that filter out.
     */
    suspend fun fetchChannelPage(source: String, category: String?, country: String?, offset: Int): Repo.ChannelPage {
        val (_, json) = getJson(
            "directory/page/",
            mapOf(
                "source" to source,
                "category" to category?.takeIf { it.isNotBlank() && it != "all" },
                "country" to country?.takeIf { it.isNotBlank() && it != "all" },
                "offset" to offset.toString()
            )
        )
        val obj = json.obj() ?: return Repo.ChannelPage(false)
        return Repo.ChannelPage(
            ok = true,
            items = obj.asList<Channel>("items").orEmpty(),
            nextOffset = obj.get("next_offset")?.takeIf { it.isJsonPrimitive }?.asInt,
            categories = obj.asList<com.garvenix.orgs.data.model.ChannelCategory>("categories").orEmpty(),
            countries = obj.asList<com.garvenix.orgs.data.model.Country>("countries").orEmpty()
        )
    }

    @Volatile
    private var livePolicy: com.garvenix.orgs.data.model.LiveDirectoryPolicy? = null

    /**
     * The live directory's policy (enabled extra providers, pins, primary sources). Without force the
     * last one fetched is reused; a failed call keeps the last one, or the defaults.
     */
    suspend fun refreshLiveDirectoryPolicy(force: Boolean): com.garvenix.orgs.data.model.LiveDirectoryPolicy {
        if (!force) livePolicy?.let { return it }
        val fetched = getJson("directory/policy/").second.asModel<com.garvenix.orgs.data.model.LiveDirectoryPolicy>()
        if (fetched != null) livePolicy = fetched
        return livePolicy ?: com.garvenix.orgs.data.model.LiveDirectoryPolicy()
    }

    /** The channels of the other live sources with the same title (directory/providers/). */
    suspend fun directoryProviders(channelId: String): List<Channel> =
        getJson("directory/providers/", mapOf("id" to channelId)).second.asList<Channel>().orEmpty()

    /** The channel with the sources that other live sources list for the same channel added after its own. */
    suspend fun withDirectorySources(channel: Channel): Channel {
        val others = directoryProviders(channel.id)
        val sources = (channel.sources + others.flatMap { it.sources }).distinctBy { it.url }
        return if (sources.size == channel.sources.size) channel else channel.copy(sources = sources)
    }

    /**
     * Fetches the channel afresh (force skips the cached copy) and hands it to onUpdate, then again
     * with the other sources' streams once they are known.
     */
    suspend fun channelWithProviders(channel: Channel, force: Boolean, onUpdate: suspend (Channel) -> Unit) {
        val fresh = channelFresh(channel.id, force) ?: channel
        onUpdate(fresh)
        val merged = withDirectorySources(fresh)
        if (merged !== fresh) onUpdate(merged)
    }

    /**
     * One page (from 0) of the filter screen's catalog (ui.filter.ContentLoadTask): kind is the
     * screen's content kind, and the filter sheet's choices in filters go along with the loader's
     * own; empty sets, "all"/"any" and the defaults are left out. Pages hold up to 30 titles.
     */
    suspend fun fetchFilteredCatalog(
        kind: String, format: Set<String>, year: Set<String>, quarter: Set<String>, items: String, page: Int, anime: Boolean,
        genre: Set<String>, strip: String, inPlaylist: Boolean, orderBy: String, sort: String, filters: ui.filter.FilterState
    ): Repo.ListResult<Poster> {
        fun opt(value: String?) = value?.takeIf { it.isNotBlank() && it != "all" && it != "any" }
        fun joined(values: Set<String>) = opt(values.joinToString(","))
        val (res, json) = getJson(
            "catalog/",
            mapOf(
                "type" to kind, "anime" to if (anime) "1" else null, "format" to joined(format), "year" to joined(year),
                "quarter" to joined(quarter), "items" to opt(items), "genre" to joined(genre), "strip" to opt(strip),
                "playlist" to if (inPlaylist) "1" else null, "sort" to opt(orderBy.takeIf { it != "created" }),
                "direction" to opt(sort), "country" to joined(filters.countries), "category" to opt(filters.type),
                "work" to opt(filters.work), "rating" to filters.rating.takeIf { it > 0f }?.toString(),
                "duration" to opt(filters.duration), "q" to opt(filters.query.trim()),
                "page" to (page + 1).toString(), "limit" to "30"
            )
        )
        return listResult(res, json, json.asList<Poster>())
    }

    /**
     * The football matches of the days from startDay - daysBack to startDay + daysForward (days
     * counted from today), with the leagues they belong to and the ones live now; null when the call
     * failed.
     */
    suspend fun fetchFootballDays(sport: String, startDay: Int, daysBack: String, daysForward: String): com.garvenix.orgs.data.model.FootballPage? =
        getJson(
            "matches/",
            mapOf("sport" to sport, "day" to startDay.toString(), "back" to daysBack, "forward" to daysForward)
        ).second.asModel<com.garvenix.orgs.data.model.FootballPage>()

    private fun matchDetail(json: JsonElement?): Repo.MatchDetail? {
        val obj = json.obj() ?: return null
        return Repo.MatchDetail(
            readSucceeded = true,
            match = obj.get("match").asModel<com.garvenix.orgs.data.model.Match>(),
            events = obj.asList<com.garvenix.orgs.data.model.MatchEvent>("events").orEmpty(),
            lineups = obj.get("lineups").asModel<com.garvenix.orgs.data.model.MatchLineups>() ?: com.garvenix.orgs.data.model.MatchLineups(),
            statistics = obj.asList<com.garvenix.orgs.data.model.MatchStat>("statistics").orEmpty(),
            nativeServers = obj.asList<com.garvenix.orgs.data.model.MatchServer>("servers").orEmpty(),
            primaryProvider = obj.get("primary_provider")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        )
    }

    /** A match's detail (events, lineups, statistics, servers) as the source names it; null when the call failed. */
    suspend fun fetchMatchDetail(matchId: String, sourceId: String): Repo.MatchDetail? =
        matchDetail(getJson("match/${encode(matchId)}/", mapOf("source" to sourceId.ifBlank { null })).second)

    /**
     * A match's detail from the provider tag, by the match key; live asks for the servers playing
     * now. onServers gets the detail when it has servers, before it is returned.
     */
    suspend fun fetchMatchDetailWith(
        tag: String, key: String, live: Boolean, onServers: suspend (Repo.MatchDetail) -> Unit
    ): Repo.MatchDetail? {
        val detail = matchDetail(
            getJson("match/${encode(key)}/", mapOf("source" to tag.ifBlank { null }, "live" to if (live) "1" else null)).second
        ) ?: return null
        if (detail.nativeServers.isNotEmpty()) onServers(detail)
        return detail
    }

    /** Asks to be reminded of a match (when it starts, or of its goals when live); true once the server took it. */
    suspend fun remindMatch(match: com.garvenix.orgs.data.model.Match, live: Boolean, engageKey: String): Boolean =
        postJson(
            "match/${encode(match.id.ifBlank { match.key })}/remind/",
            mapOf("key" to engageKey, "live" to if (live) "1" else "0")
        ).first.ok

    private fun engagement(json: JsonElement?): Repo.LiveEngagement? {
        val obj = json.obj() ?: return null
        val counts = obj.get("counts").obj()?.entrySet()?.associate { (key, value) -> key to value.asInt }.orEmpty()
        return Repo.LiveEngagement(
            viewers = obj.get("viewers")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            counts = counts,
            total = obj.get("total")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            mine = obj.get("mine")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        )
    }

    /**
     * Reports a live video's viewing event ("heartbeat", "leave" or "read") for the viewing session
     * and answers its engagement; null when the call failed.
     */
    suspend fun updateVideoEngagement(videoId: String, eventType: String, sessionId: String): Repo.LiveEngagement? =
        engagement(postJson("engagement/${encode(videoId)}/", mapOf("event" to eventType, "session" to sessionId)).second)

    /** Sets the user's reaction on a live video, or takes it back when it is the one held; null when the call failed. */
    suspend fun toggleVideoReaction(videoId: String, reaction: String, requestId: String): Repo.LiveEngagement? =
        engagement(postJson("engagement/${encode(videoId)}/", mapOf("reaction" to reaction, "request_id" to requestId)).second)

    /**
     * A live channel's like and dislike totals and the user's own, after setting it to action ("like",
     * "dislike" or "none"; empty only reads); null when the call failed.
     */
    suspend fun fetchChannelReaction(channelId: String, action: String, generation: Long): Repo.ReactionResult? =
        likeChannel(channelId, action, generation)

    /** A match's like and dislike totals and the user's own, set or read by action as fetchChannelReaction does a channel's. */
    suspend fun sendMatchReaction(matchId: String, action: String, generation: Long): Repo.ReactionResult? {
        val path = "match/${encode(matchId)}/react/"
        val obj = (if (action.isEmpty()) getJson(path) else postJson(path, mapOf("action" to action))).second.obj() ?: return null
        return Repo.ReactionResult(
            liked = obj.get("liked")?.asBoolean ?: false,
            disliked = obj.get("disliked")?.asBoolean ?: false,
            likes = obj.get("likes")?.asInt ?: 0,
            dislikes = obj.get("dislikes")?.asInt ?: 0
        )
    }

    /** The answer to a sign-in code request: challengeId names the code sent; verified when none is needed. */
    data class ChallengeResult(
        val ok: Boolean,
        val challengeId: String = "",
        val verified: Boolean = false,
        val retryAfter: Long = 0L,
        val error: String = ""
    )

    /** Whether the server offers rewarded ads now (the points screen's watch button). */
    data class PointsCapabilities(val available: Boolean = false, val provider: String = "")

    /**
     * A reward token for one rewarded ad: status "pending", "resolved" (already earned) or
     * "expired"; the ad units to show it with and the server's policy version; expiresAt in server
     * milliseconds, or ttlSeconds from now. retryable says whether a refusal may be asked again.
     */
    data class PointsToken(
        val ok: Boolean,
        val token: String = "",
        val status: String = "",
        val error: String = "",
        val retryable: Boolean = false,
        val expiresAt: Long = 0L,
        val ttlSeconds: Long = 0L,
        val policyVersion: String = "",
        val units: List<app.ads.AdUnitConfig> = emptyList(),
        val state: Repo.PointsState = Repo.PointsState()
    )

    /** A reward token's state: "pending" until the ad network confirms the view, then "credited" with a receipt. */
    data class PointsReward(
        val ok: Boolean,
        val status: String = "",
        val error: String = "",
        val receiptId: String = "",
        val creditedPoints: Int = 0,
        val expiresAt: Long = 0L,
        val retryAfterSeconds: Long = 0L,
        val legacyWallet: Boolean = false,
        val legacyWalletBalance: Int = 0,
        val state: Repo.PointsState = Repo.PointsState()
    )

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.long(key: String): Long = get(key)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    private fun JsonObject.flag(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /** The wallet an answer carries under "points", kept as the screen's points state. */
    private fun walletOf(obj: JsonObject?): Repo.PointsState {
        val points = obj?.get("points")?.takeIf { it.isJsonObject } ?: return Repo.PointsState()
        val state = runCatching { snakeGson.fromJson(points, Repo.PointsState::class.java) }.getOrNull()?.copy(ok = true)
            ?: return Repo.PointsState()
        pointsState = state
        return state
    }

    /** Asks the server to send a sign-in code; retryAfter (seconds) is how long until another may be asked. */
    suspend fun requestChallenge(): ChallengeResult {
        val (res, json) = postJson("auth/challenge/", emptyMap())
        val obj = json.obj()
        if (!res.ok || obj == null) return ChallengeResult(false, retryAfter = obj?.long("retry_after") ?: 0L, error = refusalCode(res))
        return ChallengeResult(true, obj.text("challenge_id"), obj.flag("verified"), obj.long("retry_after"))
    }

    /** Hands the typed code of challenge challengeId back; a session it opens is taken. */
    suspend fun signInWithToken(code: String, challengeId: String): Repo.AuthResult {
        val (res, json) = postJson("auth/challenge/verify/", mapOf("code" to code, "challenge_id" to challengeId))
        val obj = json.obj()
        if (!res.ok || obj == null) return Repo.AuthResult(false, refusalCode(res), res.code)
        if (obj.has("session_key")) adoptSession(obj)
        return Repo.AuthResult(true, httpStatus = res.code)
    }

    /** Opens a Google sign-in attempt made under session generation (RemoteRepository.googleChallenge). */
    suspend fun googleChallengeAt(generation: Long, clientId: String, nonce: String): Repo.GoogleAttempt {
        val (res, json) = postJson("auth/google/challenge/", mapOf("client_id" to clientId, "nonce" to nonce))
        val obj = json.obj()
        val challenge = if (!res.ok || obj == null) Repo.GoogleChallenge(false, refusalCode(res).ifEmpty { "google_unavailable" })
        else Repo.GoogleChallenge(
            available = obj.flag("available"),
            error = obj.text("error"),
            serverClientId = obj.text("server_client_id"),
            nonce = obj.text("nonce"),
            attemptId = obj.text("attempt_id")
        )
        return Repo.GoogleAttempt(generation, challenge)
    }

    /** Hands the ID token of a Google attempt to the server, which signs in the account it names. */
    suspend fun completeGoogle(attempt: Repo.GoogleAttempt, idToken: String): Repo.AuthResult {
        if (attempt.cancelled) return Repo.AuthResult(false, "google_cancelled")
        val (res, json) = postJson("auth/google/complete/", mapOf("attempt_id" to attempt.challenge.attemptId, "id_token" to idToken))
        val obj = json.obj()
        if (!res.ok || obj == null || !adoptSession(obj)) return Repo.AuthResult(false, refusalCode(res), res.code)
        return Repo.AuthResult(true, httpStatus = res.code)
    }

    /** Whether rewarded ads are offered now (RemoteRepository.fetchPointsCapabilities keeps it for the session). */
    suspend fun fetchRewardCapabilities(): PointsCapabilities {
        val obj = getJson("rewards/capabilities/").second.obj()
        return PointsCapabilities(obj?.flag("available") ?: false, obj?.text("provider").orEmpty())
    }

    /**
     * A reward token for kind/placement; the same requestId always names the same token
     * (RemoteRepository.requestPointsToken keeps its ad units for the session).
     */
    suspend fun requestRewardToken(kind: String, placement: String, requestId: String): PointsToken {
        val (res, json) = postJson("rewards/token/", mapOf("kind" to kind, "placement" to placement, "request_id" to requestId.ifEmpty { null }))
        val obj = json.obj()
        val state = walletOf(obj)
        if (!res.ok || obj == null) {
            val refusal = runCatching { JsonParser.parseString(res.body).asJsonObject }.getOrNull()
            return PointsToken(false, error = refusalCode(res), retryable = res.code == -1 || res.code >= 500 || res.code == 429, state = walletOf(refusal))
        }
        val units = obj.get("units")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.obj() }?.map {
            app.ads.AdUnitConfig(it.text("unit_id"), it.text("format"), it.text("sdk_mode"), it.text("ssv_configuration"),
                it.flag("allow_serving"), it.text("ssv_unit_key"), it.text("ssv_mapping_status"))
        }.orEmpty()
        return PointsToken(
            ok = true,
            token = obj.text("token"),
            status = obj.text("status"),
            expiresAt = obj.long("expires_at"),
            ttlSeconds = obj.long("ttl_seconds"),
            policyVersion = obj.text("policy_version"),
            units = units,
            state = state
        )
    }

    /** The state of a reward token (legacy: a token of the older wallet). */
    suspend fun fetchPointsReward(token: String, legacy: Boolean): PointsReward {
        val (res, json) = getJson("rewards/status/", mapOf("token" to token, "legacy" to if (legacy) "1" else null))
        val obj = json.obj()
        if (!res.ok || obj == null) {
            val refusal = runCatching { JsonParser.parseString(res.body).asJsonObject }.getOrNull()
            return PointsReward(false, refusal?.text("status").orEmpty(), refusalCode(res),
                retryAfterSeconds = refusal?.long("retry_after") ?: 0L)
        }
        return PointsReward(
            ok = true,
            status = obj.text("status"),
            receiptId = obj.text("receipt_id"),
            creditedPoints = obj.long("credited_points").toInt(),
            expiresAt = obj.long("expires_at"),
            retryAfterSeconds = obj.long("retry_after"),
            legacyWallet = obj.flag("legacy_wallet"),
            legacyWalletBalance = obj.long("legacy_wallet_balance").toInt(),
            state = walletOf(obj)
        )
    }

    /** Reports one comment with the reason picked in its options sheet and the typed details. */
    suspend fun reportComment(commentId: String, reason: String, details: String): Boolean =
        postJson("comment_reports/", mapOf("comment_id" to commentId, "reason" to reason, "text" to details)).first.ok

    /** Suggestions for a comment's @ (kind "users") or # (kind "works") query. */
    suspend fun searchCommunityReferences(kind: String, query: String): Repo.ListResult<com.garvenix.orgs.data.model.CommunityReference> {
        val (res, json) = getJson("community_references/", mapOf("kind" to kind, "q" to query))
        return listResult(res, json, json.asList<com.garvenix.orgs.data.model.CommunityReference>())
    }
    /**
     * Stores the account and keys a login, registration or renewal answered with in SessionStore,
     * where the screens read who is signed in. Without a session store (none set up, or its
     * keystore failing) the session stays with this object alone.
     */
    private fun keepSignIn(obj: JsonObject) {
        val user = obj.get("user")?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        runCatching {
            app.library.SessionStore.saveLoginSession(
                app.library.SessionStore.sessionGeneration, user.text("id"), sessionKey, refreshKey,
                user.text("name"), user.text("email"), user.text("username"), user.text("image"),
                obj.long("expires_in").toInt(), null
            )
        }
    }

    /**
     * An account answer that is the signed-in user's profile (account or profile update, photo
     * upload) updates what SessionStore shows of them.
     */
    private fun keepProfile(user: JsonObject?) {
        if (user == null || !user.has("id") || !user.has("username")) return
        runCatching {
            val store = app.library.SessionStore
            if (store.getUserId() != user.text("id")) return
            store.sp.edit().putString("user_name", user.text("name")).putString("user_username", user.text("username"))
                .putString("user_email", user.text("email")).putString("user_image", user.text("image")).apply()
        }
    }

    /** Forgets the session and refresh key and the account's wallet, as a sign-out does (ApiClient.reset). */
    fun dropSession() {
        sessionKey = ""
        refreshKey = ""
        pointsState = Repo.PointsState()
    }
}

