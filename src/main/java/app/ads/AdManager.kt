/*
 * Holds the ad configuration as one volatile snapshot fetched from the ad center endpoint, and
 * serves it to placements on request. requestRefresh uses the loading flag as a guard and fetches
 * one batch covering every pair in placementTypes on the IO scope. It parses the batch through
 * parseConfig, parseAd, parseGlobalUnits and parseForceSettings, then swaps config and notifies
 * listeners on the main thread. maybeRefresh limits how often that happens, using the two
 * timestamps. getAdsFor, pickAd and getFallbackAds only read the current snapshot, so they see
 * either the old configuration or the new one as a whole.
 */
package app.ads

import android.app.Activity
import android.app.Application
import app.binding.ChannelBinding
import app.library.SessionStore
import com.garvenix.orgs.R
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import adsdk.BannerEvents
import app.download.ActionInvoker
import app.functions.Action
import app.playback.AdEvent
import com.google.android.gms.ads.appopen.AppOpenAd
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import player.parseLivePlayerProfile
import com.garvenix.orgs.ui.points.PointsActivity
import app.rewards.RewardAttemptTracker
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import window.AttachListener

object AdManager {
  /**
   * Used as the built-in configuration before any fetch and whenever force_settings is absent.
   * parseForceSettings also takes its string defaults and several numeric defaults from here.
   */
  internal val defaultForceSettings = Force(
    gateEnabled = false,
    gateTitle = "افتح التحميل الآن",
    gateBody = "أكمل الإعلانات القصيرة الموضحة في العداد لفتح سيرفرات التحميل لهذا المحتوى، أو اشترك في VIP للتحميل بدون إعلانات.",
    gateRewardButton = "مشاهدة إعلان للتحميل",
    gateVipButton = "اشترك في VIP",
    gateLoading = "جاري تجهيز الإعلان...",
    vipUrl = "/vip",
    interstitialCapEnabled = false,
    interstitialCapSeconds = 0,
    interstitialCapMax = 0,
    gridNativeEvery = 12,
    homeFeedEvery = 3,
    playerPrerollEnabled = false,
    globalUnitsEnabled = false,
    dlAdsCount = 3,
    dlGateMinReady = 2,
    dlGateTimeoutSeconds = 12,
    dlGateOpenMinutes = 10,
    dlGateFallback = "open",
    posterClickGapSeconds = 180,
  )
  /**
   * Replaced as a whole by requestRefresh. atMillis 0 marks the built-in snapshot, so the age
   * check in maybeRefresh never blocks the first refresh. networkEnabled starts true.
   */
  @Volatile internal var config: Snap = Snap(emptyMap(), emptyMap(), true, defaultForceSettings, 0L)
  /**
   * Written by parseConfig during each successful parse, just before the new snapshot is returned
   * and assigned.
   */
  @Volatile var livePlayerProfile: LivePlayerProfile = LivePlayerProfile()
  /**
   * Set while a refresh coroutine runs, so concurrent requestRefresh calls return at once. It is
   * cleared in finally, even when the fetch fails.
   */
  val loading = AtomicBoolean(false)
  /**
   * SupervisorJob keeps one failed refresh from cancelling the scope for later refreshes.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Copy-on-write, so listeners can be added or removed while dispatchListeners is iterating over
   * them.
   */
  val listeners = CopyOnWriteArrayList<Runnable>()
  /**
   * Stamped at the start of every attempt, whether the attempt succeeds or fails.
   */
  @Volatile var lastAttemptMillis: Long = 0L
  /**
   * Set together with config after each successful parse.
   */
  @Volatile var lastConfigMillis: Long = 0L

  /**
   * Each pair becomes one request entry in fetchActiveBatch. The keys the server returns under
   * results become the keys of config.results.
   */
  val placementTypes = listOf(
    "content_poster_click_interstitial" to "interstitial",
    "play_button_interstitial" to "interstitial",
    "movie_play_click_interstitial" to "interstitial",
    "episode_play_click_interstitial" to "interstitial",
    "player_preroll" to "any",
    "player_midroll" to "any",
    "trailer_preroll" to "any",
    "trailer_midroll" to "any",
    "tv_channel_preroll" to "any",
    "tv_channel_midroll" to "any",
    "football_match_midroll" to "any",
    "radio_channel_preroll" to "any",
    "radio_channel_midroll" to "any",
    "download_gate" to "download",
    "details_after_story" to "native",
    "details_top" to "native",
    "under_poster_native" to "native",
    "content_detail_native" to "native",
    "watch_under_video_native" to "native",
    "home_after_slider" to "native",
    "home_between_sections" to "native",
    "home_inline" to "native",
    "category_inline" to "native",
    "movies_list_native" to "native",
    "series_list_native" to "native",
    "tv_list_native" to "native",
    "radio_list_native" to "native",
    "radio_page_banner" to "native",
    "grid_native" to "native",
    "between_episodes_interstitial" to "interstitial",
    "points_rewarded" to "rewarded",
    "reels_infeed" to "native",
    "reels_all" to "interstitial",
    "reels_player_midroll" to "interstitial",
  )

  fun addListener(listener: Runnable) {
    listeners.add(listener)
  }

  fun removeListener(listener: Runnable) {
    listeners.remove(listener)
  }

  /**
   * Returns an empty list for an unknown placement or before the first successful fetch.
   */
  internal fun getAdsFor(placement: String): List<Ad> {
    return config.results[placement].orEmpty()
  }

  /**
   * Matches the ads of the placement whose primary, backup, rewarded, native or unit-chain
   * interstitial ids include adUnitId. A blank adUnitId matches nothing. When no ad matches, or
   * two or more ads share the id, the result is null.
   */
  internal fun pickAd(placement: String, adUnitId: String): Ad? {
    return getAdsFor(placement).filter { ad ->
      adUnitId.isNotBlank() && listOf(
        ad.primary,
        ad.backup,
        ad.backup2,
        ad.rewarded,
        ad.rewardedBackup,
        ad.native,
        ad.nativeBackup,
        *ad.interstitialChain.toTypedArray(),
      ).contains(adUnitId)
    }.singleOrNull()
  }

  /** يُرجع أول قيمة غير فارغة (وليست "null") من المفاتيح بالترتيب، أو "" إن لم توجد. */
  fun firstNonEmpty(json: JSONObject, vararg keys: String): String {
    for (k in keys) {
      // Trimming means whitespace-only values are skipped as well.
      val v = json.optString(k).trim()
      if (v.isNotEmpty() && v != "null") return v
    }
    return ""
  }

  fun getFallbackAds(kind: String): List<String> {
    // Global unit ids for one global_units key. The list is empty when the last response set
    // network_feature_enabled to false.
    return if (config.networkEnabled) config.global[kind].orEmpty() else emptyList()
  }

  // لا تحديث خلال دقيقة من آخر محاولة ما لم يتغير آخر إعداد، ولا خلال دقيقة من آخر إعداد.
  fun maybeRefresh() {
    val now = System.currentTimeMillis()
    // Example: an attempt at t=0 fails, and no new config arrives. A call at t=30 s returns here,
    // while a call at t=70 s goes on to the age check.
    if (now - lastAttemptMillis < 60_000L && config.at <= lastConfigMillis) return
    // Example: a config parsed 40 s ago blocks the refresh even when the attempt window has
    // passed.
    if (now - config.at < 60_000L) return
    requestRefresh()
  }

  /**
   * Returns the raw body only when the transport succeeded and the JSON has success true. A failed
   * request, a false flag or an unparsable body all give null.
   */
  suspend fun fetchActiveBatch(): String? {
    val requests = JSONArray()
    placementTypes.forEach { (placement, format) ->
      requests.put(
        JSONObject()
          .put("placement", placement)
          .put("format", format)
          .put("section", "all")
          .put("category", "all")
          .put("device", "android"),
      )
    }
    val base = ServerConfigManager.apiConfig.baseUrl()
    // Example: a base of x/sdapp/ gives x/api/ad_center_api.php. The file name is appended
    // directly, so the base must end with a slash.
    val adCenterUrl = if (base.contains("/sdapp/")) base.replace("/sdapp/", "/api/") + "ad_center_api.php" else base + "ad_center_api.php"
    // The whole request array is serialised to JSON and URL-encoded into a single query parameter.
    val url = "$adCenterUrl?action=active_batch&ads_runtime_v3=1&fresh=1&requests=${ApiClient.urlEncode(requests.toString())}"
    val result = ApiClient.sendWithRetry(url, null)
    if (!result.ok) return null
    // Only the success flag is checked here. parseConfig parses the same body again.
    return runCatching {
      val obj = JSONObject(result.body)
      if (obj.optBoolean("success")) result.body else null
    }.getOrNull()
  }

  /**
   * Returns at once. If a refresh is already running, it does nothing.
   */
  fun requestRefresh() {
    if (!loading.compareAndSet(false, true)) return
    // AdCenterRestorer fetches, parses, keeps the raw answer and applies it; it clears loading.
    scope.launch { AdCenterRestorer.restore() }
  }

  /** AdCenterRestorer's names for the refresh's state and steps. */
  internal var lastFetchAt: Long
    get() = lastAttemptMillis
    set(value) { lastAttemptMillis = value }
  internal var snap: Snap
    get() = config
    set(value) { config = value }
  internal var snapAt: Long
    get() = lastConfigMillis
    set(value) { lastConfigMillis = value }
  internal suspend fun loadConfig(): String? = fetchActiveBatch()
  internal fun parseSnap(at: Long, body: String): Snap? = parseConfig(at, body)
  internal fun onSnapChanged() {
    dispatchListeners()
    // A new config: its interstitial units are preloaded (the start's refresh comes this way).
    mainHandler.post { preloadInterstitials() }
  }

  /**
   * Returns null if the body is not a JSON object or if any step throws, including
   * parseLivePlayerProfile. A missing results object gives an empty map, not a failure.
   */
  internal fun parseConfig(at: Long, body: String): Snap? {
    return runCatching {
      val root = JSONObject(body)
      val results = root.optJSONObject("results") ?: JSONObject()
      val map = mutableMapOf<String, List<Ad>>()
      val keys = results.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        // Result entries that are not objects are skipped. An entry with no ads array maps to an
        // empty list.
        val item = results.optJSONObject(key) ?: continue
        val adsArray = item.optJSONArray("ads") ?: JSONArray()
        map[key] = (0 until adsArray.length()).mapNotNull { adsArray.optJSONObject(it)?.let { ad -> parseAd(ad) } }
      }
      val snapshot = Snap(
        results = map,
        global = parseGlobalUnits(root.optJSONObject("global_units")),
        networkEnabled = root.optBoolean("network_feature_enabled", true),
        force = parseForceSettings(root.optJSONObject("force_settings")),
        at = at,
      )
      livePlayerProfile = parseLivePlayerProfile(root.optJSONObject("live_player_profile"))
      globalAdConfig = GlobalAdConfig(SubscriptionConfig(root.optJSONObject("subscription")?.optString("checkout_url").orEmpty()))
      snapshot
    }.getOrNull()
  }

  /**
   * Builds one Ad from a server ad object. The type is native or rewarded when either ad_type or
   * creative_type says so, and native wins when both apply. Any other type takes the interstitial
   * key order for the primary id.
   */
  internal fun parseAd(json: JSONObject): Ad {
    val type = json.optString("ad_type")
    val creative = json.optString("creative_type")
    val isRewarded = type == "rewarded" || creative == "rewarded"
    val isNative = type == "native" || creative == "native"
    // استخرج unit_id بأولوية واضحة بحسب النوع، بحيث يفوز مفتاح صحيح أينما وُجد.
    val unit = when {
      isNative -> firstNonEmpty(
        json, "native_ad_unit_id", "native_admob_unit_id", "native_gam_unit_id", "ad_unit_id", "media_url",
      )
      isRewarded -> firstNonEmpty(
        json, "rewarded_unit_id", "rewarded_ad_unit_id", "rewarded_admob_unit_id", "media_url", "ad_unit_id",
      )
      else -> firstNonEmpty(
        json, "interstitial_unit_id", "ad_unit_id", "interstitial_ad_unit_id",
        "media_url", "admob_unit_id", "gam_unit_id", "unit_id",
      )
    }
    // The backup id reads only the fallback key of the same kind.
    val fb = when {
      isNative -> firstNonEmpty(json, "fallback_native_unit_id")
      isRewarded -> firstNonEmpty(json, "fallback_rewarded_unit_id")
      else -> firstNonEmpty(json, "fallback_interstitial_unit_id")
    }
    val campaignSource = json.optString("campaign_source")
    val placement = json.optString("placement_key")
    // The second backup always comes from interstitial keys, whatever the ad type.
    val gam = firstNonEmpty(json, "second_fallback_interstitial_unit_id", "fallback_interstitial_unit_id_2")
    // The rewarded and native ids are filled for every ad, whatever its type, so pickAd can match
    // on them. Their key order differs slightly from the type-specific primary lookup.
    val rewardedUnit = firstNonEmpty(json, "rewarded_unit_id", "rewarded_ad_unit_id", "media_url", "ad_unit_id")
    val rewardedFb = firstNonEmpty(json, "fallback_rewarded_unit_id")
    val nativeUnit = firstNonEmpty(json, "native_ad_unit_id", "native_admob_unit_id", "native_gam_unit_id", "ad_unit_id", "media_url")
    val nativeFb = firstNonEmpty(json, "fallback_native_unit_id")
    val image = json.optString("image_url")
    val media = json.optString("media_url")
    val click = json.optString("click_url")
    val cta = json.optString("click_text")
    // optInt gives 0 for these fields when the key is missing or not numeric.
    val skipAfter = json.optInt("skip_after")
    val showAfter = json.optInt("show_after")
    val triggerType = json.optString("trigger_type")
    val triggerValue = json.optInt("trigger_value")
    val frequencyCap = json.optInt("frequency_cap")
    val cooldown = json.optInt("cooldown_seconds")
    // Any one of the three flags turns muting on.
    val muted = json.optBoolean("muted") || json.optBoolean("start_muted") || json.optBoolean("force_muted")
    // A trigger_type of after_play_seconds forces the active_playback clock even without
    // playback_clock. Anything else uses content_position.
    val playbackClock = if (json.optString("playback_clock") == "active_playback" || json.optString("trigger_type") == "after_play_seconds") "active_playback" else "content_position"
    // تأخير الإعلان بالثواني، لا يقل عن 0.
    val delaySeconds = json.optInt("delay_seconds").let { if (it < 0) 0 else it }
    // مدة إشعار الإعلان: افتراضي 5 ثوانٍ، بين 1 و30 ثانية.
    val noticeSeconds = json.optInt("notice_seconds", 5).coerceIn(1, 30)
    // أوقات إعلانات mid-roll بالثواني: كل قيمة عدد صحيح ضمن [15..86400]،
    // وأي قيمة غير صالحة تُلغي القائمة كلها؛ تُزال المكررات وتُرتَّب تصاعدياً.
    fun parseCuePositions(arr: JSONArray?): List<Int> {
      if (arr == null) return emptyList()
      val len = arr.length()
      // من 1 إلى 32 قيمة فقط.
      if (len !in 1..32) return emptyList()
      val primitive = ArrayList<Int>(len)
      for (i in 0 until len) {
        val x = arr.opt(i)
        // A string or any other non-numeric entry rejects the whole list, not only that entry.
        val d = (x as? Number)?.toDouble() ?: return emptyList()
        if (d.isInfinite() || d.isNaN()) return emptyList()
        val tr = d.toInt()
        // Example: [600, 30, 600] gives [30, 600]. [10, 600] gives an empty list because 10 is
        // under 15, and 90.5 gives an empty list because it is not whole.
        if (d != tr.toDouble() || d < 15.0 || d > 24.0 * 3600.0) return emptyList()
        primitive.add(tr)
      }
      // Duplicates are removed only after validation, so the result can be shorter than the input.
      return primitive.distinct().sorted()
    }
    // ثواني التحميل المسبق: افتراضي 10، بين 5 و60.
    val preloadSeconds = json.optInt("preload_seconds", 10).coerceIn(5, 60)
    // unit_chain.interstitial: معرّفات وحدات تبدأ بـ "/" أو "ca-app-pub-"، بلا تكرار.
    val unitChain = json.optJSONObject("unit_chain")
    val unitChainInterstitial = unitChain?.optJSONArray("interstitial")?.let { arr ->
      (0 until arr.length()).mapNotNull {
        val entry = arr.opt(it)
        // An entry may be a plain string or an object holding unit_id. Entries of any other kind
        // are dropped.
        val id = if (entry is String) entry
          else if (entry is org.json.JSONObject) entry.optString("unit_id")
          else null
        // Example: " /123/x " is trimmed and kept, while "abc" is dropped.
        id?.trim()?.takeIf { x -> x.isNotEmpty() && (x.startsWith("/") || x.startsWith("ca-app-pub-")) }
      }.distinct()
    } ?: emptyList()
    // معرّفات الحملة والمنشور والناشر مقصوصة بحد أقصى للطول.
    val campaignId = firstNonEmpty(json, "campaign_id", "id").take(64)
    val postId = firstNonEmpty(json, "post_id").take(128)
    val publisherId = firstNonEmpty(json, "publisher_id").take(128)
    return Ad(
      placement = placement, adType = type, creativeType = creative, source = campaignSource,
      primary = unit, backup = fb, backup2 = gam,
      rewarded = rewardedUnit, rewardedBackup = rewardedFb,
      native = nativeUnit, nativeBackup = nativeFb,
      imageUrl = image, mediaUrl = media, clickUrl = click, clickText = cta,
      skipAfter = skipAfter, showAfter = showAfter,
      triggerType = triggerType, triggerValue = triggerValue,
      frequencyCap = frequencyCap, cooldownSeconds = cooldown,
      muted = muted, playbackClock = playbackClock, runtimeDelaySeconds = delaySeconds,
      noticeSeconds = noticeSeconds, cuePositionsSeconds = parseCuePositions(json.optJSONArray("cue_positions_seconds")),
      preloadSeconds = preloadSeconds, interstitialChain = unitChainInterstitial,
      campaignId = campaignId, postId = postId, publisherId = publisherId,
    )
  }

  /**
   * يقرأ force_settings؛ الحقول الفارغة أو غير الصالحة تأخذ القيم الافتراضية
   * أو تُقيَّد بحدودها.
   */
  internal fun parseForceSettings(json: JSONObject?): Force {
    val d = defaultForceSettings
    if (json == null) return d
    // Blank strings count as missing and take the default.
    fun str(key: String, def: String): String = json.optString(key).let { if (it.isBlank()) def else it }
    // The default applies when the key is absent. Through optInt it also applies when the value is
    // present but not numeric.
    fun int(key: String, def: Int): Int = if (json.has(key)) json.optInt(key, def) else def
    val dlAdsCount = json.optInt("dl_ads_count").coerceIn(2, 10)
    return Force(
      gateEnabled = json.optBoolean("force_download_ads", d.gateEnabled),
      gateTitle = str("download_gate_title", d.gateTitle),
      gateBody = str("download_gate_body", d.gateBody),
      gateRewardButton = str("download_gate_reward_button", d.gateRewardButton),
      gateVipButton = str("download_gate_vip_button", d.gateVipButton),
      gateLoading = str("download_gate_loading_text", d.gateLoading),
      vipUrl = str("vip_subscribe_url", d.vipUrl),
      interstitialCapEnabled = json.optBoolean("interstitial_cap_enabled", d.interstitialCapEnabled),
      interstitialCapSeconds = int("interstitial_cap_seconds", d.interstitialCapSeconds),
      interstitialCapMax = int("interstitial_cap_max", d.interstitialCapMax),
      gridNativeEvery = int("grid_native_every", d.gridNativeEvery).let { if (it > 0) it else d.gridNativeEvery },
      homeFeedEvery = int("home_feed_every", d.homeFeedEvery).let { if (it > 0) it else d.homeFeedEvery },
      playerPrerollEnabled = json.optBoolean("player_preroll_enabled", d.playerPrerollEnabled),
      globalUnitsEnabled = json.optBoolean("global_units_enabled", d.globalUnitsEnabled),
      dlAdsCount = dlAdsCount,
      dlGateMinReady = json.optInt("dl_gate_min_ready").coerceIn(2, 10),
      dlGateTimeoutSeconds = json.optInt("dl_gate_timeout_seconds").coerceIn(3, 120),
      dlGateOpenMinutes = json.optInt("dl_gate_open_minutes").coerceIn(1, 1440),
      dlGateFallback = if (json.optString("dl_gate_fallback") == "block") "block" else "open",
      posterClickGapSeconds = (if (json.has("poster_click_gap_seconds")) json.optInt("poster_click_gap_seconds") else d.posterClickGapSeconds)
        .coerceIn(0, 86400),
    )
  }

  /** يحوّل global_units إلى خريطة: مفتاح → قائمة معرّفات غير فارغة. */
  fun parseGlobalUnits(json: JSONObject?): Map<String, List<String>> {
    // Keys whose value is not an array are skipped, and keys left with no ids are omitted. A kind
    // that is not present therefore reads as an empty list in getFallbackAds.
    if (json == null) return emptyMap()
    val out = mutableMapOf<String, List<String>>()
    val keys = json.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val arr = json.optJSONArray(key) ?: continue
      // Blank entries and the literal text "null" are dropped.
      val ids = (0 until arr.length()).mapNotNull { arr.optString(it).trim().takeIf { s -> s.isNotEmpty() && s != "null" } }
      if (ids.isNotEmpty()) out[key] = ids
    }
    return out
  }

  /**
   * Does nothing when there are no listeners. Otherwise it posts one runnable that runs every
   * listener on the main thread in the order they were added.
   */
  fun dispatchListeners() {
    if (listeners.isEmpty()) return
    mainHandler.post { listeners.forEach { it.run() } }
  }

  /*
   * Placement side: which activity ads may show in, the containers that hold native and banner
   * ads, and the shared loading state that the load and show callbacks of each format write.
   */
  @JvmField val instance: AdManager = this
  /** False once the WebView is too old for ads (startup check) or after the VIP clean-up. */
  @Volatile @JvmField var adsEnabled: Boolean = true
  /** Set on start and resume; cleared on pause/stop/destroy only by the same activity. */
  @JvmField var currentActivity: WeakReference<Activity>? = null
  /** Set on resume and by attachActivity; the activity a full-screen ad shows over. */
  @JvmField var activityRef: WeakReference<Activity>? = null
  /** Containers that hold an ad slot, with the activity and placement they belong to. */
  @JvmField val adSlots: MutableMap<ViewGroup, AdLoadState> = WeakHashMap()
  /** Load state per container; a container with no entry takes no ad. */
  @JvmField val containerStates: MutableMap<ViewGroup, AdLoadState> = WeakHashMap()
  /** Containers whose window attach and detach AttachListener(1) follows. */
  @JvmField val attachWatched: MutableSet<ViewGroup> = java.util.Collections.newSetFromMap(WeakHashMap())
  /** Placement whose load is in flight for a container; removed when it ends or detaches. */
  @JvmField val containerKeys: MutableMap<ViewGroup, String> = WeakHashMap()
  /** The event tracker of each loaded full-screen ad, read when the ad is shown or dismissed. */
  @JvmField val trackedRequests: MutableMap<Any, AdEventTracker> = WeakHashMap()
  @JvmField val adTrackers: MutableMap<Any, AdEventTracker> = WeakHashMap()
  /** Preloaded interstitials by key: the ad, its network and when it loaded. */
  @JvmField val preloadedAds: MutableMap<String, Triple<Any, String, Long>> = LinkedHashMap()
  @JvmField var lastAd: Any? = null
  @JvmField var lastLoadedAt: Long = 0L
  @JvmField var lastNet: String = ""
  @JvmField var lastKey: String = ""
  @JvmField var loadedAd: Any? = null
  @JvmField val isLoading = AtomicBoolean(false)
  @JvmField val rewardedLoading = AtomicBoolean(false)
  @JvmField val appOpenLoading = AtomicBoolean(false)
  /** Start stamp of the current app-open load; a callback of an older load finds it changed. */
  @Volatile @JvmField var loadGeneration: Long = 0L
  @JvmField var appOpenAd: Any? = null
  @JvmField var appOpenLoadedAt: Long = 0L
  @JvmField var appOpenShownAt: Long = 0L
  /** True while an app-open ad is wanted on screen (set on resume, cleared once handled). */
  @JvmField var appOpenActive: Boolean = false
  @JvmField var retryCount: Int = 0
  @JvmField var nextAttemptAt: Long = 0L
  /** elapsedRealtime before which no app-open ad shows (set after returning from a picker). */
  @JvmField var sessionVersion: Long = 0L
  /** Screens of the app's own that are open over the current one (folder picker). */
  @JvmField val requestCounter = AtomicInteger(0)
  /** Launches of outside apps (save to folder); the next return to the app shows no app-open ad. */
  @JvmField val externalLaunches = AtomicInteger(0)

  @JvmStatic fun logAd(message: String) {
    Log.d("AdManager", message)
  }

  @JvmStatic fun log(message: String) = logAd(message)

  /** ADX for Ad Manager unit paths ("/123/x"), ADMOB for "ca-app-pub-" ids, else the id itself. */
  @JvmStatic fun networkOf(unitId: String): String = when {
    unitId.startsWith("/") -> "ADX"
    unitId.startsWith("ca-app-pub-") -> "ADMOB"
    else -> unitId
  }

  fun isLoading(): Boolean = isLoading.get() || appOpenLoading.get() || rewardedLoading.get()

  /** Ads show only while enabled, for a user without VIP, and where the config lists the placement. */
  @JvmStatic fun hasAds(placement: String): Boolean =
    adsEnabled && !VipAdState.isVipEnabled() && getAdsFor(placement).isNotEmpty()

  fun currentActivityOrNull(): Activity? = currentActivity?.get()

  fun currentActivity(): Activity? = currentActivityOrNull()

  fun getCurrentActivity(): Activity? = currentActivityOrNull()

  fun attachActivity(activity: Activity) {
    activityRef = WeakReference(activity)
  }

  fun attachToActivity(activity: Activity) = attachActivity(activity)

  /**
   * Called as each activity is created, started and resumed: coming back from an outside app
   * (externalLaunches) holds app-open ads off for 2.5 s, as ActionRunnable does for the picker.
   */
  fun onActivityClosed(activity: Activity) {
    if (externalLaunches.getAndSet(0) > 0) sessionVersion = SystemClock.elapsedRealtime() + 2500
  }

  /** Label of the download gate's reward button. */
  fun getConfigValue(): String = config.force.gateRewardButton

  fun actionLabel(): String = getConfigValue()

  fun refreshRemoteConfig() = maybeRefresh()

  /** A store of one placement's ads for the controller that serves [placementId] on [host]. */
  fun createStore(host: app.jobs.BaseActivity, placementId: String, hostRef: app.channel.AdHostRef): AdStore =
    AdStore(host, placementId, hostRef)

  /** The request for one unit: the SDK takes no per-unit settings here. */
  fun buildAdRequest(unitId: String): AdRequest = AdRequest.Builder().build()

  /** The listeners under the name the task dispatcher runs them by. */
  val callbacks: CopyOnWriteArrayList<Runnable> get() = listeners

  /** A new ads version on the server: the next refresh is not held back by the throttle. */
  fun onAdsVersionChanged() {
    lastAttemptMillis = 0L
    config = config.copy(at = 0L)
    requestRefresh()
  }

  /** Listeners re-read the placements when VIP turns on or off. */
  fun onVipStateChanged() = dispatchListeners()

  /** On the main thread: every slot is cleared for VIP, or filled again when VIP ends. */
  fun onVipChanged() {
    val slots = synchronized(adSlots) { adSlots.keys.toList() }
    slots.forEach { updateSlot(it) }
  }

  fun updateSlot(container: ViewGroup) {
    val state = synchronized(adSlots) { adSlots[container] } ?: return
    val activity = state.activityRef.get()
    if (activity == null || !hasAds(state.placement)) {
      clearContainer(container)
      if (activity != null) {
        state.loaded = false
        synchronized(adSlots) { adSlots[container] = state }
      }
    }
    else if (!state.loaded && containerKeys[container] == null) attachAds(activity, state.placement, container)
  }

  @JvmStatic fun resetInterstitialLoading() {
    isLoading.set(false)
  }

  /** The list row around each container; it collapses with the container on no fill. */
  @JvmField val containerRows: MutableMap<ViewGroup, View> = WeakHashMap()

  fun registerRow(row: View, container: ViewGroup) {
    containerRows[container] = row
  }

  fun prepareContainer(root: View, container: ViewGroup) = registerRow(root, container)

  fun bindContainer(root: View, container: ViewGroup) = registerRow(root, container)

  /**
   * Puts the placement's native ad into container: the container is registered for the activity,
   * then the placement's units are loaded one after another. When no unit is left (ads off, no
   * units, or every network answered no fill), the container is cleared and hidden.
   */
  fun attachAds(activity: Activity, placement: String, container: ViewGroup) {
    if (activity.isFinishing || activity.isDestroyed || !hasAds(placement)) {
      clearContainer(container)
      return
    }
    val state = AdLoadState(activity, placement)
    state.lastLoadTime = SystemClock.elapsedRealtime()
    synchronized(adSlots) { adSlots[container] = state }
    // Once per container: leaving the window drops its ad, coming back unfilled loads it again.
    if (attachWatched.add(container)) container.addOnAttachStateChangeListener(AttachListener(1))
    containerStates[container] = state
    // A banner ad of the placement loads its unit, then its backup (the banner callbacks).
    val banner = getAdsFor(placement).firstOrNull { (it.adType == "banner" || it.creativeType == "banner") && it.primary.isNotBlank() }
    if (banner != null) {
      containerKeys[container] = placement
      loadBannerAd(activity, banner.primary, banner.backup, container, feedBanner)
      return
    }
    val units = getAdsFor(placement).flatMap { listOf(it.native, it.nativeBackup) }
      .plus(if (config.force.globalUnitsEnabled) getFallbackAds("native") else emptyList())
      .filter { it.isNotBlank() }.distinct()
    if (units.isEmpty()) {
      clearContainer(container)
      return
    }
    containerKeys[container] = placement
    loadNativeAd(activity, units, container, placement, 0, units.first())
  }

  /**
   * Loads unit number attempt of units into container; NativeAdCallback asks for attempt + 1 when
   * a network answers no fill. Past the last unit the container is cleared.
   */
  fun loadNativeAd(activity: Activity, units: List<String>, container: ViewGroup, placement: String, attempt: Int, primaryId: String) {
    val state = containerStates[container]
    if (state == null || !isContainerValid(activity, container, state.lastLoadTime)) return
    if (attempt >= units.size) {
      logAd("NATIVE no fill placement=$placement units=${units.size}")
      clearContainer(container)
      return
    }
    val unit = units[attempt]
    logAd("NATIVE load [${attempt + 1}/${units.size}] net=${networkOf(unit)} placement=$placement primary=$primaryId")
    val tracker = AdEventTracker(placement, "native", unit, networkOf(unit), SessionStore.sessionGeneration)
    // The ad's view waits in the container, hidden, for NativeAdBinder to fill it.
    val view = LayoutInflater.from(activity).inflate(R.layout.item_native_ad, container, false)
    container.removeAllViews()
    container.addView(view)
    val binding = ChannelBinding().apply {
      adView = view
      headlineView = view.findViewById(R.id.native_ad_headline)
      bodyView = view.findViewById(R.id.native_ad_body)
      iconView = view.findViewById(R.id.native_ad_icon)
      mediaView = view.findViewById(R.id.native_ad_media)
      callToActionView = view.findViewById(R.id.native_ad_call_to_action)
    }
    // A failed load comes back through NativeAdCallback, which asks for attempt + 1.
    AdLoader.Builder(activity, unit)
      .forNativeAd(NativeAdBinder(tracker, this, activity, container, state.lastLoadTime, binding, unit, placement))
      .withAdListener(NativeAdCallback(tracker, this, activity, container, state.lastLoadTime, unit, units, placement, attempt, primaryId))
      .build()
      .loadAd(AdRequest.Builder().build())
  }

  fun loadNative(activity: Activity, placement: String, container: ViewGroup) = attachAds(activity, placement, container)

  fun showNative(activity: Activity, placement: String, container: ViewGroup) = attachAds(activity, placement, container)

  /** A load for container is still wanted: same activity, alive, and the same request stamp. */
  @JvmStatic fun isContainerValid(activity: Activity, container: ViewGroup, requestStamp: Long): Boolean {
    if (activity.isFinishing || activity.isDestroyed) return false
    val state = containerStates[container] ?: return false
    return state.activityRef.get() === activity && state.lastLoadTime == requestStamp
  }

  @JvmStatic fun markContainerShown(container: ViewGroup) {
    containerKeys.remove(container)
    containerStates[container]?.loaded = true
    container.visibility = View.VISIBLE
    containerRows[container]?.visibility = View.VISIBLE
  }

  /** Drops the container's ad views and the ad it holds. */
  @JvmStatic fun destroyNativeAds(container: ViewGroup) {
    containerStates[container]?.let { state ->
      state.ad?.destroy()
      state.ad = null
    }
    for (i in 0 until container.childCount) (container.getChildAt(i) as? AdView)?.destroy()
    container.removeAllViews()
  }

  /** The no-fill end of every container: nothing is held, and the container takes no space. */
  @JvmStatic fun clearContainer(container: ViewGroup) {
    destroyNativeAds(container)
    containerKeys.remove(container)
    containerStates.remove(container)
    synchronized(adSlots) { adSlots.remove(container) }
    container.visibility = View.GONE
    containerRows[container]?.visibility = View.GONE
  }


  /** A placement of the detail screen can take its ad now. */
  fun isReady(placement: String): Boolean = hasAds(placement)

  fun show(activity: Activity, placement: String, container: ViewGroup) = attachAds(activity, placement, container)

  /** A screen that shows ads: it is the host of full-screen ads, and the config is kept fresh. */
  fun prepare(activity: Activity) {
    attachActivity(activity)
    maybeRefresh()
  }

  fun initialize(activity: Activity) = prepare(activity)

  fun preload() {
    maybeRefresh()
    preloadInterstitials()
  }

  /**
   * On each start and resume: an app-open ad shows unless ads are off, the user has VIP, one of
   * the app's own pickers is open, or the app is just back from one (sessionVersion).
   */
  fun showAppOpenOnResume(activity: Activity) {
    if (!adsEnabled || VipAdState.isVipEnabled()) return
    if (requestCounter.get() > 0 || SystemClock.elapsedRealtime() < sessionVersion) return
    appOpenActive = true
    loadAppOpen()
  }

  /**
   * Loads the app-open ad from the global app_open units, once at a time; with no unit there is
   * nothing to load and the resumed screen goes on without one.
   */
  fun loadAppOpen() {
    val units = getFallbackAds("app_open")
    if (!adsEnabled || units.isEmpty()) {
      appOpenActive = false
      return
    }
    if (!appOpenLoading.compareAndSet(false, true)) return
    val application = currentActivityOrNull()?.application ?: activityRef?.get()?.application
    if (application == null) {
      appOpenLoading.set(false)
      return
    }
    val startTime = SystemClock.elapsedRealtime()
    loadGeneration = startTime
    logAd("APPOPEN load units=${units.size} net=${networkOf(units.first())}")
    loadAppOpenAd(application, units, 0, startTime, "app_open", APP_OPEN_TIMEOUT_MS, startTime.toString())
  }

  private const val APP_OPEN_TIMEOUT_MS = 30_000L

  /** The app-open load started at startTime is still the newest one and has not run out of time. */
  fun isAppOpenValid(startTime: Long, timeoutMillis: Long, placement: String, requestId: String): Boolean =
    startTime == loadGeneration && requestId == startTime.toString() &&
      SystemClock.elapsedRealtime() - startTime <= timeoutMillis

  /**
   * Loads unit number index of providers for the app-open slot; FallbackInterstitialCallback asks
   * for index + 1 when a network answers no fill. Past the last unit the load ends without an ad.
   */
  fun loadAppOpenAd(application: Application, providers: List<String>, index: Int, startTime: Long, placement: String, timeoutMillis: Long, requestId: String) {
    if (index >= providers.size) {
      logAd("APPOPEN no fill units=${providers.size}")
      if (startTime == loadGeneration) appOpenLoading.set(false)
      appOpenActive = false
      return
    }
    val unit = providers[index]
    val tracker = AdEventTracker(placement, "app_open", unit, networkOf(unit), SessionStore.sessionGeneration)
    AppOpenAd.load(application, unit, AdRequest.Builder().build(),
      FallbackInterstitialCallback(AtomicBoolean(false), this, startTime, placement, timeoutMillis, requestId, tracker, unit, application, providers, index))
  }

  /** Shows the loaded app-open ad over the current activity, once. */
  fun showPendingFallbackOpen() {
    val ad = appOpenAd as? AppOpenAd ?: return
    val activity = currentActivityOrNull() ?: return
    if (!appOpenActive || activity.isFinishing) return
    appOpenActive = false
    appOpenAd = null
    val claimed = AtomicBoolean(false)
    ad.setFullScreenContentCallback(AppOpenCallback(AtomicBoolean(false), AtomicBoolean(false), trackedRequests[ad], ActionRunnable(claimed, 0)))
    ad.show(activity)
  }

  /**
   * Loads unit number index of networks as a rewarded ad for the points screen and shows it once
   * loaded (RewardedLoadCallback asks for index + 1 when a network answers no fill). Past the last
   * unit the fallbacks are tried the same way, then extras as rewarded interstitials; when none
   * is left the attempt is cancelled through fallback.
   */
  fun loadRewarded(
    activity: PointsActivity,
    networks: List<String>,
    fallbacks: List<*>,
    index: Int,
    fallback: RewardAttemptTracker,
    fallbackId: String,
    onRewarded: () -> Any?,
    onClosed: () -> Unit,
    adUnit: String,
    extras: List<String>,
  ) {
    // Fallback units come as ids or as the server's unit settings; the ids are what is loaded.
    val fallbackIds = fallbacks.map { if (it is AdUnitConfig) it.id else it.toString() }
    val canShow = { onRewarded() == true }
    if (activity.isFinishing || activity.isDestroyed) {
      fallback.cancel()
      return
    }
    if (index >= networks.size) {
      when {
        fallbackIds.isNotEmpty() ->
          loadRewarded(activity, fallbackIds, emptyList<String>(), 0, fallback, fallbackId, onRewarded, onClosed, adUnit, extras)
        extras.isNotEmpty() ->
          loadRewardedInterstitial(activity, extras, 0, fallbackId, { fallback.grant() }, { fallback.cancel() }, canShow, onClosed, adUnit)
        else -> {
          logAd("REWARDED no fill placement=$fallbackId units=${networks.size}")
          fallback.cancel()
        }
      }
      return
    }
    val unit = networks[index]
    logAd("REWARDED load [${index + 1}/${networks.size}] net=${networkOf(unit)} placement=$fallbackId")
    val tracker = AdEventTracker(fallbackId, "rewarded", unit, networkOf(unit), SessionStore.sessionGeneration)
    RewardedAd.load(
      activity, unit, AdRequest.Builder().build(),
      RewardedLoadCallback(tracker, canShow, activity, fallback, this, unit, fallbackId, adUnit, onClosed, networks, fallbackIds, index, extras)
    )
  }

  /**
   * Loads unit number index of networks as a rewarded interstitial, tagged fallbackId, and shows
   * it once loaded; onDismissed is asked whether it may still be shown. Past the last unit
   * onNotEarned ends the attempt.
   */
  fun loadRewardedInterstitial(
    activity: Activity,
    networks: List<String>,
    index: Int,
    fallbackId: String,
    onEarned: () -> Unit,
    onNotEarned: () -> Unit,
    onDismissed: () -> Boolean,
    onShown: () -> Unit,
    adUnit: String,
  ) {
    if (activity.isFinishing || activity.isDestroyed || index >= networks.size) {
      if (index >= networks.size) logAd("REWARDED-INTERSTITIAL no fill placement=$fallbackId units=${networks.size}")
      onNotEarned()
      return
    }
    val unit = networks[index]
    logAd("REWARDED-INTERSTITIAL load [${index + 1}/${networks.size}] net=${networkOf(unit)} placement=$fallbackId")
    val tracker = AdEventTracker(fallbackId, "rewarded_interstitial", unit, networkOf(unit), SessionStore.sessionGeneration)
    RewardedInterstitialAd.load(
      activity, unit, AdRequest.Builder().build(),
      RewardedInterstitialLoadCallback(tracker, onDismissed, activity, onNotEarned, this, unit, adUnit, onShown, onEarned, networks, index)
    )
  }

  // --- Banners, interstitials and the interstitial preload: AdmobBannerCallback, AdxBannerCallback,
  // AdMobInterstitialListener, AdxInterstitialListener, AdRetryAction, AdShowAction,
  // AdmobInterstitialPreloadCallback, AdxInterstitialPreloadCallback, AdEventCallback2 ---

  /** The host of the banners attachAds loads into list and screen containers. */
  private val feedBanner = object : BannerEvents {}

  /**
   * Loads unitId as a banner into container; on no fill its callback loads fallbackId the same way
   * (with no fallback of its own), else clears the container.
   */
  fun loadBannerAd(activity: Activity, unitId: String, fallbackId: String, container: ViewGroup, listener: BannerEvents) {
    val state = containerStates[container] ?: return
    if (!isContainerValid(activity, container, state.lastLoadTime)) return
    val net = networkOf(unitId)
    logAd("BANNER load net=$net placement=${state.placement}")
    val tracker = AdEventTracker(state.placement, "banner", unitId, net, SessionStore.sessionGeneration)
    val view = AdView(activity)
    view.adUnitId = unitId
    view.setAdSize(AdSize.BANNER)
    view.adListener = if (net == "ADX") AdxBannerCallback(tracker, this, activity, container, state.lastLoadTime, fallbackId, listener)
      else AdmobBannerCallback(tracker, this, activity, container, state.lastLoadTime, fallbackId, unitId, listener)
    container.removeAllViews()
    container.addView(view)
    view.loadAd(buildAdRequest(unitId))
  }

  /** The placement's interstitial units: each ad's unit chain, primary and backups, then the global ones when enabled. */
  fun interstitialUnits(placement: String): List<String> =
    getAdsFor(placement).flatMap { it.interstitialChain.filterIsInstance<String>() + listOf(it.primary, it.backup, it.backup2) }
      .plus(if (config.force.globalUnitsEnabled) getFallbackAds("interstitial") else emptyList())
      .filter { it.isNotBlank() }.distinct()

  /** Shows the placement's interstitial from adUnits, then runs onFinished; with no ad it runs at once (AdShowAction). */
  fun showInterstitial(activity: Activity, adUnits: List<*>, onFinished: () -> Any?, placement: String) {
    val finish = object : Action { override fun invoke(): Any? = onFinished() }
    loadInterstitial(activity, adUnits, 0, finish, false, false, null, null, null, placement)
  }

  /**
   * Loads unit number attempt of adUnits as an interstitial and shows it; a no fill retries the
   * next unit (AdRetryAction). Past the last unit, or once the ad closes or fails to show, the
   * screen goes on: onFailed (no ad) or onDismissed, then onFinished.
   */
  fun loadInterstitial(activity: Activity, adUnits: List<*>, attempt: Int, onFinished: Action?, showLoading: Boolean,
      ignoreCooldown: Boolean, onShown: Action?, onDismissed: Action?, onFailed: Action?, placement: String) {
    val units = adUnits.map { if (it is AdUnitConfig) it.id else it.toString() }
    if (attempt >= units.size || activity.isFinishing || activity.isDestroyed || !adsEnabled || VipAdState.isVipEnabled()) {
      if (attempt >= units.size) logAd("INTER no fill placement=$placement units=${units.size}")
      onFailed?.invoke()
      onFinished?.invoke()
      return
    }
    val retry = AdRetryAction(activity, adUnits, attempt, onFinished, showLoading, ignoreCooldown, onShown, onDismissed, onFailed, placement)
    val goOn = { onDismissed?.invoke(); onFinished?.invoke(); Unit }
    // A unit the start preloaded shows at once.
    val preloaded = synchronized(preloadedAds) { units.firstOrNull { preloadedAds[it]?.first is InterstitialAd }?.let { preloadedAds.remove(it) } }
    if (preloaded != null) {
      showInterstitial(activity, preloaded.first as InterstitialAd, preloaded.second, retry, goOn, true, false, {}, units[attempt])
      return
    }
    val unit = units[attempt]
    val net = networkOf(unit)
    logAd("INTER load [${attempt + 1}/${units.size}] net=$net placement=$placement")
    val tracker = AdEventTracker(placement, "interstitial", unit, net, SessionStore.sessionGeneration)
    val canShow = { adsEnabled && !VipAdState.isVipEnabled() }
    val callback = if (net == "ADX") AdxInterstitialListener(canShow, activity, null, goOn, this, tracker, retry, false, false, {}, unit)
      else AdMobInterstitialListener(canShow, activity, null, goOn, this, tracker, retry, false, false, {}, unit)
    InterstitialAd.load(activity, unit, buildAdRequest(unit), callback)
  }

  /** Shows a loaded interstitial over activity; once it closes or fails to show, onDismissed lets the screen go on. */
  fun showInterstitial(activity: Activity, ad: InterstitialAd, net: String, onLoaded: AdRetryAction, onDismissed: () -> Unit,
      preload: Boolean, rewarded: Boolean, onRewarded: () -> Unit, interstitialId: String) {
    logAd("INTER show net=$net preloaded=$preload unit=$interstitialId")
    val tracker = trackedRequests[ad] ?: adTrackers[ad] ?: AdEventTracker(onLoaded.placement, "interstitial", interstitialId, net, SessionStore.sessionGeneration)
    ad.setFullScreenContentCallback(AdEventCallback2(tracker, object : AdEvent {
      override fun onAdOpened() {
        VipAdState.lastAdShownAt = System.currentTimeMillis()
        onLoaded.onShown?.invoke()
      }
      override fun onAdFailed() = onDismissed()
      override fun onAdClosed() {
        if (rewarded) onRewarded()
        onDismissed()
      }
    }, 0))
    ad.show(activity)
  }

  /** Preloads the interstitial placements' units once at a time, from the start task on (AdManager.preload). */
  fun preloadInterstitials() {
    // The app, as its start hands it to the localized strings.
    val application = app.library.LocalizedStrings.baseContext?.applicationContext as? Application ?: return
    if (!adsEnabled || VipAdState.isVipEnabled()) return
    val units = placementTypes.filter { it.second == "interstitial" }.flatMap { interstitialUnits(it.first) }.distinct()
    if (units.isEmpty() || !isLoading.compareAndSet(false, true)) return
    preloadInterstitial(application, units, 0)
  }

  /**
   * Loads provider number index as an interstitial into the preload cache (ActionInvoker's cache
   * kind); a no fill moves on to the next provider. Past the last one the preload ends.
   */
  fun preloadInterstitial(application: Application, providers: List<AdRequirement?>, index: Int) {
    if (index >= providers.size) {
      logAd("INTER preload no fill units=${providers.size}")
      isLoading.set(false)
      return
    }
    val unit = providers[index]
    if (unit.isNullOrBlank()) return preloadInterstitial(application, providers, index + 1)
    val net = networkOf(unit)
    logAd("INTER preload [${index + 1}/${providers.size}] net=$net")
    val tracker = AdEventTracker("interstitial_preload", "interstitial", unit, net, SessionStore.sessionGeneration)
    val store = ActionInvoker(tracker, 4, unit)
    InterstitialAd.load(application, unit, buildAdRequest(unit),
      if (net == "ADX") AdxInterstitialPreloadCallback(store, this, tracker, application, providers, index)
      else AdmobInterstitialPreloadCallback(store, this, tracker, application, providers, index))
  }

  /** Written by parseConfig with each snapshot: the config's subscription part (checkout link). */
  @Volatile var globalAdConfig: GlobalAdConfig = GlobalAdConfig(SubscriptionConfig(""))

  // --- The ad request cache's loads (first-commit AdRequestCache, TrackerController.onResult,
  // AdLoadAction, AdLoadCallback, network.AdDisplayTask, tasks.AdRetryTask): the units of one
  // request load one after another; a loaded one waits in the cache for its show. ---

  /** Loads the cache's request for placement: the preroll's ad shows as it is, the midroll's in landscape. */
  fun requestAds(activityRef: WeakReference<*>, adUnits: List<*>, attempt: Int, response: app.media.AdResponse, placement: String) =
    loadForCache(activityRef, adUnits, attempt, response, placement, if (placement == "player_preroll") 0 else 1)

  fun showInterstitialWhenResumed(activityRef: WeakReference<*>, adUnits: List<*>, attempt: Int, response: app.media.AdResponse, placement: String) =
    loadForCache(activityRef, adUnits, attempt, response, placement, 0)

  fun showInterstitialWhenLandscape(activityRef: WeakReference<*>, adUnits: List<*>, attempt: Int, response: app.media.AdResponse, placement: String) =
    loadForCache(activityRef, adUnits, attempt, response, placement, 1)

  /**
   * Loads unit number attempt of adUnits as an interstitial for response; a no fill asks
   * AdLoadAction for the next unit (kind 0 WhenResumed, else WhenLandscape). Past the last unit,
   * or with the activity gone or ads off, the response is cancelled.
   */
  private fun loadForCache(activityRef: WeakReference<*>, adUnits: List<*>, attempt: Int, response: app.media.AdResponse, placement: String, kind: Int) {
    val units = adUnits.map { if (it is AdUnitConfig) it.id else it.toString() }
    val activity = activityRef.get() as? Activity
    if (attempt >= units.size || activity == null || activity.isFinishing || activity.isDestroyed || !adsEnabled || VipAdState.isVipEnabled()) {
      if (attempt >= units.size) logAd("INTER cache no fill placement=$placement units=${units.size}")
      response.cancel()
      return
    }
    val unit = units[attempt]
    val net = networkOf(unit)
    logAd("INTER cache load [${attempt + 1}/${units.size}] net=$net placement=$placement")
    val tracker = AdEventTracker(placement, "interstitial", unit, net, SessionStore.sessionGeneration)
    InterstitialAd.load(activity, unit, buildAdRequest(unit), RewardSuccessTask(activityRef, adUnits, attempt, response, placement, kind, tracker, unit))
  }

  /** The loads whose ad waits in a cache, by signature: the display tasks hold them only weakly. */
  @JvmField val cacheLoads: MutableMap<String, RewardSuccessTask> = HashMap()

  /** One unit's load for the cache; once loaded it keeps the ad for the display task AdLoadCallback builds. */
  class RewardSuccessTask(
    val activityRef: WeakReference<*>,
    val adUnits: List<*>,
    val attempt: Int,
    val response: app.media.AdResponse,
    val placement: String,
    val kind: Int,
    val tracker: AdEventTracker,
    val unit: String,
  ) : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
    var loaded: InterstitialAd? = null

    fun activity(): Activity? = (activityRef.get() as? Activity)?.takeUnless { it.isFinishing || it.isDestroyed }

    override fun onAdLoaded(ad: InterstitialAd) {
      logAd("INTER cache loaded net=${tracker.provider} placement=$placement")
      loaded = ad
      cacheLoads[response.signature] = this
      val row = pickAd(placement, unit) ?: getAdsFor(placement).firstOrNull()
      if (row == null) response.cancel() else AdLoadCallback(tracker, response, WeakReference(this), kind).invoke(row)
    }

    override fun onAdFailedToLoad(error: com.google.android.gms.ads.LoadAdError) {
      logAd("INTER cache failed net=${tracker.provider} code=${error.code}")
      tracker.reportFailure(error.domain, error.code, true)
      AdLoadAction(activityRef, adUnits, attempt, response, placement, kind).invoke()
    }
  }
}

/**
 * The config side of the ads under the second name the download gate, the grids and the home feed
 * read it by: one object, AdManager, holds both.
 */
typealias AdManager2 = AdManager

/** The ads endpoint's side under the name the channel screens call: AdManager. */
typealias AdService = AdManager

/** The ad centre's state under the name AdCenterRestorer reads it by: AdManager. */
typealias AdCenter = AdManager
