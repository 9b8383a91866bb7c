/*
 * Keeps the app's local account and device state in one shared-preferences file. It covers the
 * signed-in user, session and refresh keys encrypted with an Android Keystore RSA key, per-account
 * scoped entries, a discovery cache and notification flags. It also builds an install-bound RSA
 * signing identity and a cached integrity report. init must run first, because it opens the
 * preferences and sets the contexts that the keystore, identity and android-id code read. A
 * generation counter, advanced by advanceGeneration, lets login saves, renewal bindings and
 * guarded blocks that were started for an older account state be refused. Most public methods take
 * the object's monitor so these steps do not interleave.
 */
package app.library

import com.garvenix.orgs.data.remote.ServerConfigManager
import app.ads.ClearStateTask
import app.ads.SessionRegistry
import app.ads.VipAdState
import app.panel.PanelRepository
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.data.NativeIntegrity
import com.garvenix.orgs.data.remote.ApiClient

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.ZipFile

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.security.auth.x500.X500Principal

import kotlin.math.abs
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object SessionStore {
    /**
     * Assigned only inside init; every accessor below throws if it runs before init.
     */
    lateinit var sp: SharedPreferences
        private set

    private const val USER_PASS_B64_KEY = "user_pass_b64"
    private const val SESSION_KEY_ALIAS = "garvenix.session.v1"
    private const val INSTALL_IDENTITY_ALIAS = "garvenix.install.identity.v1"
    private const val SESSION_KEY_RSA_BITS = 2048
    private const val USER_KEY_PREF = "user_key"
    /**
     * The volatile fields from here to publicKeyHash are lazy per-process caches; a field left
     * null or unset makes its getter read or compute the value again.
     */
    @Volatile private var deviceId: String? = null
    @Volatile private var installId: String? = null
    @Volatile private var signatureHash: String? = null
    @Volatile private var androidId: String? = null
    @Volatile private var deviceModel: String? = null
    @Volatile internal var sessionKey: String? = null
    @Volatile internal var refreshKey: String? = null
    /**
     * Starts at 0 on every process start and only rises through advanceGeneration; work tagged
     * with a lower number is rejected by the generation checks.
     */
    @Volatile var sessionGeneration = 0L
        private set

    /** The account store's revision: the session generation, which each sign-in and sign-out moves on. */
    val storeRevision: Long get() = sessionGeneration
    @Volatile internal var publicKeyHash: String? = null
    @Volatile private var appContext: Context? = null
    private var identityApplication: Application? = null
    private lateinit var context: Application
    /**
     * Holds the last integrity report with its elapsedRealtime creation time so repeated calls
     * within two minutes skip the scans.
     */
    private var integrityReport: CachedIntegrityReport? = null

    /**
     * The context fields are set on every call, but the preference setup, migration and legacy-key
     * cleanup only run on the first call, guarded by whether sp is initialized.
     */
    fun init(app: GarveNixApp) {
        appContext = app.applicationContext
        PanelRepository.application = app.applicationContext as? Application
        identityApplication = app.applicationContext as Application
        SessionRegistry.app = app.applicationContext as Application
        val startupTask = ClearStateTask()
        // compareAndSet makes sure the integrity start task is launched at most once per process,
        // even if init runs again.
        if (IntegrityReporter.initialized.compareAndSet(false, true)) {
            val startContext = app.applicationContext
            IntegrityReporter.scope.launch { runApkMeasurement(startContext) { startupTask(it) } }
        }
        if (!::sp.isInitialized) {
            sp = app.applicationContext.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE)
            // The API route AuthAction saves in these preferences is the one requests go to.
            ServerConfigManager.load(app.applicationContext)
            // context has to be set before saveSessionKey below, because ensureSessionKeyStore
            // passes it to KeyPairGeneratorSpec.Builder when it creates the session key.
            context = app.applicationContext as Application
            // Moves the older unscoped entries under the current account's key prefix once.
            if (!sp.getBoolean("account_data_migrated_v2", false)) {
                // Each listed unscoped value is copied under accountScopedKey for whichever user
                // id is stored now, or the guest scope if none, and the old key is removed whether
                // or not it held a value.
                sp.edit().also { editor ->
                    listOf("lib_saved_v1", "lib_history_v1", "lib_progress_v1", "watched_episodes",
                        "resume_episode_id", "resume_post_id", "resume_text", "points_balance",
                        "points_no_ads_until", "points_download_until", "download_gate_until",
                        "dl_unlocked_items").forEach { newKey ->
                        sp.getString(newKey, null)?.let { value -> editor.putString(accountScopedKey(newKey, getUserId()), value) }
                        editor.remove(newKey)
                    }
                    editor.putBoolean("account_data_migrated_v2", true).apply()
                }
            }
            // A legacy plain session key is re-saved in encrypted form, and any failure is
            // ignored; the next line then drops both legacy entries either way, so a failed
            // re-encryption loses that key.
            sp.getString(USER_KEY_PREF, "").orEmpty().takeIf(String::isNotBlank)?.let { legacy ->
                runCatching { saveSessionKey(legacy) }
            }
            sp.edit().remove(USER_PASS_B64_KEY).remove(USER_KEY_PREF).apply()
        }
    }

    /**
     * These getters return an empty string when the entry is absent, and isLoggedIn treats an
     * empty user id as signed out.
     */
    fun getUserId(): String = sp.getString("user_id", "") ?: ""
    fun getUserName(): String = sp.getString("user_name", "") ?: ""
    fun getUserUsername(): String = sp.getString("user_username", "") ?: ""
    fun getUserEmail(): String = sp.getString("user_email", "") ?: ""
    fun getUserImage(): String = sp.getString("user_image", "") ?: ""
    fun isLoggedIn(): Boolean = getUserId().isNotEmpty()

    /**
     * The local half of a sign-out: under this object's lock the generation moves on, the cached
     * keys are dropped and the stored user and session entries removed, as AuthSession.signOut
     * does before it tells the server.
     */
    fun clearLocalSession() {
        synchronized(SessionStore) {
            advanceGeneration(getUserId())
            sessionKey = null
            refreshKey = null
            sp.edit().remove("user_id").remove("user_key").remove("user_name").remove("user_email").remove("user_image")
                .remove("user_username").remove("user_pass_b64").remove("user_login_at")
                .remove("user_login_elapsed_v2").remove("user_login_ttl_v2").remove("user_renewal_operation_v1")
                .remove("session_cipher_v1").remove("refresh_cipher_v1").apply()
            ApiClient.reset()
        }
    }

    /**
     * Double-checked locking on the volatile cache. The id is 32 hex characters from a random UUID
     * without dashes, and commit writes it synchronously before the first caller receives it.
     */
    fun getInstallId(): String {
        installId?.let { return it }
        synchronized(this) {
            installId?.let { return it }
            val stored = sp.getString("install_id_v1", "").orEmpty().ifBlank {
                UUID.randomUUID().toString().replace("-", "").also {
                    sp.edit().putString("install_id_v1", it).commit()
                }
            }
            installId = stored
            return stored
        }
    }

    /**
     * Built and stored the same way as the install id, but under its own preference key, so the
     * two values are independent.
     */
    fun getDeviceId(): String {
        deviceId?.let { return it }
        synchronized(this) {
            deviceId?.let { return it }
            val stored = sp.getString("device_id_v1", "").orEmpty().ifBlank {
                UUID.randomUUID().toString().replace("-", "").also {
                    sp.edit().putString("device_id_v1", it).commit()
                }
            }
            deviceId = stored
            return stored
        }
    }

    /**
     * Combines manufacturer and model without repeating the brand. For example, "Google" and
     * "Pixel 7" give "Google Pixel 7", while a model that already starts with the manufacturer,
     * ignoring case, is used alone. Control characters are then removed and the result is cut to
     * 60 characters.
     */
    fun getDeviceModel(): String {
        deviceModel?.let { return it }
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return (if (model.isBlank()) manufacturer else if (manufacturer.isBlank() || model.startsWith(manufacturer, true)) model else "$manufacturer $model")
            .trim().filter { it >= ' ' }.take(60).trim().also { deviceModel = it }
    }

    /**
     * An empty, missing or failing lookup becomes "unknown" and is cached. If this runs before
     * init sets appContext, "unknown" stays cached for the rest of the process.
     */
    fun getAndroidId(): String {
        androidId?.let { return it }
        return runCatching {
            appContext?.contentResolver?.let { r -> Settings.Secure.getString(r, Settings.Secure.ANDROID_ID) }
                .orEmpty()
                .trim()
                .filter { it >= ' ' }
        }.getOrDefault("")
            .ifEmpty { "unknown" }
            .also { androidId = it }
    }

    /**
     * Returns the lowercase hex SHA-256 of the first signing certificate. The early returns of ""
     * when there is no context or no signature skip the cache, but an exception yields "" that is
     * cached.
     */
    fun getAppSignatureHash(): String {
        signatureHash?.let { return it }
        val current = appContext ?: return ""
        return runCatching {
            @Suppress("DEPRECATION") val signature = current.packageManager
                .getPackageInfo(current.packageName, PackageManager.GET_SIGNATURES)
                ?.signatures?.firstOrNull()
                ?: return ""
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.getOrDefault("").also { signatureHash = it }
    }

    /**
     * Only a non-empty decrypted value is cached, so a missing or undecryptable entry is read and
     * decrypted again on every call.
     */
    @Synchronized
    fun getSessionKey(): String {
        sessionKey?.let { return it }
        return readSecureString("session_cipher_v1").also { if (it.isNotEmpty()) sessionKey = it }
    }

    @Synchronized
    fun getRefreshKey(): String {
        refreshKey?.let { return it }
        return readSecureString("refresh_cipher_v1").also { if (it.isNotEmpty()) refreshKey = it }
    }

    /**
     * A session counts as fresh only if the user is signed in and has a session key. Both the
     * wall-clock age and the elapsedRealtime age must lie in [0, ttl) and differ by at most 60 s,
     * and no renewal operation may be pending. For example, with ttl 1,320,000 ms, a wall age of
     * 600,000 and an elapsed age of 590,000 differ by 10,000 and pass. A clock change or a reboot
     * breaks the agreement between the two ages and fails the check.
     */
    fun isSessionFresh(): Boolean {
        if (!isLoggedIn() || getSessionKey().isEmpty()) return false
        val now = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        val loginAt = sp.getLong("user_login_at", 0L)
        val elapsedAt = sp.getLong("user_login_elapsed_v2", 0L)
        val ttl = sp.getLong("user_login_ttl_v2", 1_320_000L)
        val wall = now - loginAt
        val elapsed = elapsedNow - elapsedAt
        return loginAt > 0 && elapsedAt > 0 && ttl in 1..7_200_000 &&
                wall in 0 until ttl && elapsed in 0 until ttl && abs(wall - elapsed) <= 60_000 &&
                sp.getString("user_renewal_operation_v1", "").isNullOrEmpty()
    }

    /**
     * Returns an operation id tied to this user, app signature, install hash and token alias,
     * reusing a stored one when possible. It returns null if the generation is stale, no user is
     * stored, four entries already exist or the commit fails.
     */
    @Synchronized
    fun getOrCreateRenewalBindingId(
        generation: Long,
        appSignatureHashHex: String,
        installHashHex: String,
        playbackTokenAlias: String,
    ): String? {
        if (generation != sessionGeneration || getUserId().isBlank()) return null
        // The binding is the SHA-256 hex of the four values joined with "|", so any change to one
        // of them yields a new binding.
        val binding = listOf(getUserId(), appSignatureHashHex, installHashHex, playbackTokenAlias).joinToString("|")
            .toByteArray().sha256Hex()
        val existing = runCatching {
            // An empty or invalid stored string makes JSONObject throw, which gives an empty list.
            // A single object in the older format that has a "binding" field is wrapped into a
            // one-item list.
            val root = JSONObject(sp.getString("user_renewal_operation_v1", "").orEmpty())
            val entries = root.optJSONArray("entries")
                ?: JSONArray().also { collection ->
                    if (root.has("binding")) collection.put(root)
                }
            entries
        }.getOrElse { JSONArray() }
        for (index in 0 until existing.length()) {
            val item = existing.optJSONObject(index) ?: continue
            // A stored id is reused only when its binding matches and it is exactly 32 lowercase
            // hex characters.
            if (item.optString("binding") == binding &&
                Pattern.compile("[a-f0-9]{32}").matcher(item.optString("id")).matches()
            ) return item.optString("id")
        }
        val operation = UUID.randomUUID().toString().replace("-", "")
        if (existing.length() >= 4) return null
        existing.put(JSONObject().put("binding", binding).put("id", operation))
        // takeIf returns the new id only if the synchronous commit succeeded; on failure the
        // caller gets null and nothing is stored.
        return operation.takeIf {
            sp.edit()
                .putString("user_renewal_operation_v1", JSONObject().put("entries", existing).toString())
                .commit()
        }
    }

    /**
     * Encrypts before writing, so an oversized value or a keystore failure throws before the
     * preferences or the cache change.
     */
    @Synchronized
    fun saveSessionKey(value: String) {
        sp.edit()
            .putString("session_cipher_v1", encryptForSession(value))
            .remove(USER_KEY_PREF)
            .apply()
        sessionKey = value
    }

    /**
     * The counter rises only when expectedUser is non-blank and equals the stored user id. Every
     * generation handed out before that then fails the checks in runIfCurrentGeneration,
     * saveLoginSession and getOrCreateRenewalBindingId.
     */
    @Synchronized
    fun advanceGeneration(expectedUser: String): Long? {
        if (expectedUser.isNotBlank() && getUserId() == expectedUser) return ++sessionGeneration
        return null
    }

    /**
     * The block runs under this object's monitor, so advanceGeneration cannot change the
     * generation while it runs.
     */
    @Synchronized
    fun runIfCurrentGeneration(generation: Long, block: () -> Unit): Boolean {
        if (generation != sessionGeneration) return false
        block()
        return true
    }

    @Synchronized
    fun saveLoginSession(
        generation: Long,
        userId: String,
        sessionKey: String,
        refreshKey: String,
        userName: String?,
        userEmail: String,
        userUsername: String?,
        userImage: String?,
        tokenExpiresIn: Int,
        renewalOperationId: String?,
    ): Boolean {
        // A stale generation is refused before anything is read or written.
        if (generation != sessionGeneration) return false
        // When a renewal id is given, it must be one of the stored renewal entries; otherwise
        // nothing is written. A missing or unreadable store counts as not owned.
        if (renewalOperationId != null) {
            val entries = runCatching {
                val root = JSONObject(sp.getString("user_renewal_operation_v1", "").orEmpty())
                root.optJSONArray("entries") ?: JSONArray().put(root)
            }.getOrNull()
            var owned = false
            if (entries != null) for (i in 0 until entries.length()) {
                if (entries.optJSONObject(i)?.optString("id") == renewalOperationId) owned = true
            }
            if (!owned) return false
        }
        val keys = setOf("user_id", "session_cipher_v1", "refresh_cipher_v1", "user_name", "user_email",
            "user_username", "user_image", "user_login_at", USER_PASS_B64_KEY, USER_KEY_PREF,
            "user_login_elapsed_v2", "user_login_ttl_v2", "user_renewal_operation_v1")
        // The current values of every login key are captured so that a failed commit can put them
        // back exactly, including their types.
        val oldValues = sp.all.filterKeys { it in keys }
        val oldSession = this.sessionKey
        val oldRefresh = this.refreshKey
        // Both keys are encrypted before any write, so an encryption failure throws with the
        // stored login unchanged.
        val encryptedSession = encryptForSession(sessionKey)
        val encryptedRefresh = encryptForSession(refreshKey)
        // Read before the commit overwrites user_id; it decides below whether the API caches must
        // be cleared for a different account.
        val sameUser = getUserId() == userId
        if (!sp.edit()
                .putString("user_id", userId)
                .putString("session_cipher_v1", encryptedSession)
                .putString("refresh_cipher_v1", encryptedRefresh)
                .putString("user_name", userName)
                .putString("user_email", userEmail)
                .putString("user_username", userUsername)
                .putString("user_image", userImage)
                .putLong("user_login_at", System.currentTimeMillis())
                .putLong("user_login_elapsed_v2", SystemClock.elapsedRealtime())
                .putLong("user_login_ttl_v2", minOf(1_320_000L, (tokenExpiresIn.coerceIn(300, 7200) - 60L) * 1000L))
                .remove("user_renewal_operation_v1")
                .remove(USER_PASS_B64_KEY)
                .remove(USER_KEY_PREF)
                .commit()
        ) {
            // The commit failed: put the previous login values back as they were.
            if (generation == sessionGeneration) {
                // Any key without a captured value is removed, and every other key is rewritten
                // with the type it had before.
                sp.edit().also { editor ->
                    keys.forEach { key ->
                        when (val value = oldValues[key]) {
                            null -> editor.remove(key)
                            is String -> editor.putString(key, value)
                            is Long -> editor.putLong(key, value)
                            is Int -> editor.putInt(key, value)
                            is Boolean -> editor.putBoolean(key, value)
                            is Float -> editor.putFloat(key, value)
                            is Set<*> -> @Suppress("UNCHECKED_CAST") editor.putStringSet(key, value as Set<String>)
                        }
                    }
                    editor.commit()
                }
                if (generation == sessionGeneration) {
                    this.sessionKey = oldSession
                    this.refreshKey = oldRefresh
                }
            }
            return false
        }
        // Only after a successful commit are the in-memory keys replaced. Caches are cleared only
        // when the account changed, and VIP state is refreshed for every successful save.
        if (generation != sessionGeneration) return false
        this.sessionKey = sessionKey
        this.refreshKey = refreshKey
        if (!sameUser) ApiClient.clearCaches()
        VipAdState.refreshVip()
        return true
    }

    /**
     * An empty value maps to "". Otherwise the UTF-8 bytes are RSA-encrypted with the session
     * public key, creating the key if needed, and Base64 encoded without line wraps.
     */
    fun encryptForSession(value: String): String {
        if (value.isEmpty()) return ""
        val input = value.toByteArray()
        // With PKCS#1 v1.5 padding, a 2048-bit key can hold at most 256 - 11 = 245 input bytes;
        // longer values fail here with IllegalArgumentException.
        require(input.size <= SESSION_KEY_RSA_BITS / 8 - 11)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, ensureSessionKeyStore(true).getCertificate(SESSION_KEY_ALIAS).publicKey)
        }
        return Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Sorts every outcome into a result type: empty input is NoSession; bad Base64, a wrong length
     * or a padding failure is CorruptSession; an absent alias is MissingSessionKey; and a null key
     * or any other exception is UnavailableSessionKey.
     */
    fun decryptSessionKey(value: String): SessionValue {
        if (value.isEmpty()) return NoSession
        val bytes = try {
            Base64.decode(value, Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            return CorruptSession
        }
        // A 2048-bit RSA ciphertext is always 256 bytes, so any other length is rejected before
        // the keystore is touched.
        if (bytes.size != SESSION_KEY_RSA_BITS / 8) return CorruptSession
        return try {
            // Passing false means decryption never creates a key; a missing alias is reported
            // instead, because a new key could not open old data.
            val store = ensureSessionKeyStore(false)
            if (!store.containsAlias(SESSION_KEY_ALIAS)) MissingSessionKey else {
                val key = store.getKey(SESSION_KEY_ALIAS, null) ?: return UnavailableSessionKey
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
                Opened(String(cipher.doFinal(bytes), Charsets.UTF_8))
            }
        } catch (_: BadPaddingException) {
            CorruptSession
        } catch (_: IllegalBlockSizeException) {
            CorruptSession
        } catch (_: Exception) {
            UnavailableSessionKey
        }
    }

    /**
     * Loads the Android keystore and, only when asked and when the alias is absent, generates the
     * session RSA pair valid for 30 years; generation runs under the monitor so concurrent callers
     * cannot create it twice.
     */
    @Synchronized
    fun ensureSessionKeyStore(createIfMissing: Boolean): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        if (createIfMissing && !keyStore.containsAlias(SESSION_KEY_ALIAS)) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            KeyPairGeneratorSpec.Builder(context)
                .setAlias(SESSION_KEY_ALIAS)
                .setKeySize(SESSION_KEY_RSA_BITS)
                .setSubject(X500Principal("CN=GarveNix Session"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()
                .also { KeyPairGenerator.getInstance("RSA","AndroidKeyStore").apply { initialize(it) }.generateKeyPair() }
        }
        return keyStore
    }

    /**
     * Only a successful decryption yields text; every other outcome becomes an empty string.
     */
    fun readSecureString(key: String): String = decryptSessionKey(sp.getString(key, "").orEmpty())
        .let { if (it is Opened) it.value else null }.orEmpty()

    fun getString(key: String, default: String?): String? = sp.getString(key, default)
    fun putString(key: String, value: String?) { sp.edit().putString(key, value).apply() }
    fun remove(key: String) { sp.edit().remove(key).apply() }
    /**
     * Reads a comma-joined string, the format saveCsvSet writes, and drops empty parts.
     */
    fun getStringSet(key: String): MutableSet<String> =
        sp.getString(key, "").orEmpty().split(",").filter { it.isNotEmpty() }.toMutableSet()
    fun accountKey(key: String): String = accountScopedKey(key, getUserId())
    fun putAndCommit(key: String, value: String?): Boolean =
        commitStrings(mapOf(key to value))

    /**
     * Gives "account_v2_guest_<key>" for a blank user id, otherwise "account_v2_<64-hex SHA-256 of
     * the user id>_<key>", which keeps each account's entries apart.
     */
    fun accountScopedKey(key: String, userId: String): String {
        val scope = if (userId.isBlank()) "guest" else
            MessageDigest.getInstance("SHA-256").digest(userId.toByteArray()).joinToString("") { "%02x".format(it) }
        return "account_v2_${scope}_$key"
    }

    /**
     * Writes all values in one synchronous commit, where a null value removes the key. If the
     * commit fails, the previous values captured beforehand are written back and false is
     * returned.
     */
    @Synchronized
    fun commitStrings(values: Map<String, String?>): Boolean {
        val previous = values.keys.associateWith { sp.getString(it, null) }
        sp.edit().also { editor -> values.forEach { (k, v) -> if (v == null) editor.remove(k) else editor.putString(k, v) } }
            .apply { if (commit()) return true }
        sp.edit().also { editor -> previous.forEach { (k, v) -> if (v == null) editor.remove(k) else editor.putString(k, v) } }.commit()
        return false
    }
    /**
     * The resume setters write under AccountSession.lock and only when AccountSession.evaluate
     * reports the current snapshot as active; otherwise the value is dropped.
     */
    fun setResumeEpisodeId(value: String) {
        synchronized(AccountSession.lock) {
            if (AccountSession.evaluate(AccountSession.snapshot()).isActive) sp.edit().putString(accountKey("resume_episode_id"), value).apply()
        }
    }
    fun setResumePostId(value: String) {
        synchronized(AccountSession.lock) {
            if (AccountSession.evaluate(AccountSession.snapshot()).isActive) sp.edit().putString(accountKey("resume_post_id"), value).apply()
        }
    }
    fun setResumeText(value: String) {
        synchronized(AccountSession.lock) {
            if (AccountSession.evaluate(AccountSession.snapshot()).isActive) sp.edit().putString(accountKey("resume_text"), value).apply()
        }
    }
    /**
     * The stored value is parsed as "yyyy-MM-dd HH:mm:ss" in UTC. A blank value or a parse failure
     * gives false, and a time in the future gives true.
     */
    fun isNoAdsActive(): Boolean = sp.getString(accountKey("points_no_ads_until"), "").orEmpty().let { s ->
        s.isNotBlank() && runCatching { val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(s); (f?.time ?: 0L) > System.currentTimeMillis() }.getOrDefault(false)
    }
    /**
     * Same parsing and rules as isNoAdsActive, applied to the download-points expiry.
     */
    fun isDownloadPointsActive(): Boolean = sp.getString(accountKey("points_download_until"), "").orEmpty().let { s ->
        s.isNotBlank() && runCatching { val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(s); (f?.time ?: 0L) > System.currentTimeMillis() }.getOrDefault(false)
    }
    /**
     * Keeps a discovery entry only if its value is non-blank, its "_at" timestamp is 0 to 7 days
     * old and it is at most 512 KiB. At most 32 entries and 4 MiB in total are kept; all other
     * discovery_v1_ keys, including orphaned "_at" keys, are removed.
     */
    fun pruneDiscoveryCache() {
        val values = sp.all; val now = System.currentTimeMillis()
        val retained = mutableSetOf<String>(); var retainedBytes = 0
        values.keys.filter { it.startsWith("discovery_v1_") }.sortedByDescending { values[it] as? String ?: "" }
            .forEach { key ->
                val value = values[key] as? String ?: return@forEach
                val at = values["${key}_at"] as? String ?: return@forEach
                val age = at.toLongOrNull()?.let { now - it } ?: return@forEach
                val bytes = value.toByteArray().size
                val overEntryLimit = bytes > 524_288
                // Each kept entry adds two keys, its value and its "_at" timestamp, so dividing by
                // two counts entries.
                val overEntryCount = retained.size / 2 >= 32
                val overCacheBudget = retainedBytes + bytes > 4_194_304
                if (value.isNotBlank() && age in 0..604_800_000L &&
                    !overEntryLimit && !overEntryCount && !overCacheBudget
                ) { retained += key; retained += "${key}_at"; retainedBytes += bytes }
            }
        val removed = values.keys.filter { it.startsWith("discovery_v1_") && it !in retained }
        if (removed.isNotEmpty()) sp.edit().also { editor -> removed.forEach(editor::remove) }.apply()
    }
    /** Guards the first read of the discovery cache, which prunes it once per process. */
    val lock = Any()
    /** Set under lock once the discovery cache has been pruned in this process. */
    @Volatile var ready = false

    fun clearDiscoveryCache() {
        val keys = sp.all.keys.filter { it.startsWith("discovery_v1_") }
        sp.edit().also { editor -> keys.forEach(editor::remove) }.apply()
    }

    /**
     * Recent searches are stored newline-separated; each line is trimmed and blank lines are
     * skipped.
     */
    fun getRecentSearches(): List<String> = sp.getString("search_recent", "").orEmpty()
        .split("\n").map(String::trim).filter(String::isNotEmpty)

    fun isGeneralNotifyEnabled(): Boolean = sp.getBoolean("notify_general", true)
    fun isMoviesNotifyEnabled(): Boolean = sp.getBoolean("notify_movies", true)
    fun isSeriesNotifyEnabled(): Boolean = sp.getBoolean("notify_series", true)
    fun isChannelsNotifyEnabled(): Boolean = sp.getBoolean("notify_channels", true)
    fun isNotificationsEnabled(): Boolean = sp.getBoolean("notif_master", true)
    fun getWatchedEpisodes(): Set<String> = sp.getString(accountKey("watched_episodes"), "").orEmpty()
        .split("\u0001").filter { it.isNotEmpty() }.toSet()
    fun isWatched(episodeId: String): Boolean = episodeId.isNotEmpty() && getWatchedEpisodes().contains(episodeId)
    fun getPointsBalance(): Int = getString(accountKey("points_balance"), "0")?.toIntOrNull() ?: 0
    /**
     * A negative balance is stored as 0.
     */
    fun setPointsBalance(value: Int) = putString(accountKey("points_balance"), (if (value < 0) 0 else value).toString())
    fun getDownloadUnlockedItems(): Set<String> = getString(accountKey("dl_unlocked_items"), "").orEmpty()
        .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    /**
     * Only the first 400 values in the set's iteration order are stored.
     */
    fun saveCsvSet(key: String, values: Set<String>) {
        sp.edit().putString(key, values.toList().take(400).joinToString(",")).apply()
    }
    /**
     * The category is trimmed and lowercased. "movies_series" shares the series flag, and any
     * unknown category falls back to the general flag.
     */
    fun setNotificationEnabled(category: String, value: Boolean) {
        when (category.trim().lowercase()) {
            "movies" -> sp.edit().putBoolean("notify_movies", value).apply()
            "series", "movies_series" -> sp.edit().putBoolean("notify_series", value).apply()
            "channels" -> sp.edit().putBoolean("notify_channels", value).apply()
            else -> sp.edit().putBoolean("notify_general", value).apply()
        }
    }

    @JvmName("sha256HexOf")
    fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

    /**
     * Returns the public-key hash, the Base64 public key, an instance hash and an install hash, or
     * null when there is no application or certificate or when any step throws. It also caches the
     * key hash in publicKeyHash.
     */
    @Synchronized
    fun getOrCreateInstallIdentity(): ApiClientKeys? {
        return runCatching {
            val application = identityApplication ?: return null
            val certificate = ensureInstallKeyStore(application).getCertificate(INSTALL_IDENTITY_ALIAS)
                ?: return null
            val publicKey = certificate.publicKey ?: return null
            val androidIdValue = getAndroidId()
            val appScope = "garvenix:app-scope:v1|" + application.packageName + "|" + getAppSignatureHash() + "|"
            val keyHash = publicKey.encoded.sha256Hex()
            val publicKeyEncoded = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
            // The instance hash is left empty when the Android ID is unknown, so the app scope is
            // never hashed with the "unknown" placeholder.
            val instanceHash = if (androidIdValue.isNotBlank() && androidIdValue != "unknown") {
                (appScope + androidIdValue).toByteArray(Charsets.UTF_8).sha256Hex()
            } else ""
            val installHash = "garvenix:install:v1|${application.packageName}|${getInstallId()}"
                .toByteArray(Charsets.UTF_8).sha256Hex()
            ApiClientKeys(keyHash, publicKeyEncoded, instanceHash, installHash)
                .also { publicKeyHash = keyHash }
        }.getOrNull()
    }

    @Synchronized
    fun signWithInstallKey(body: String): String? {
        return runCatching {
            if (body.isBlank() || body.toByteArray(Charsets.UTF_8).size > 16384) {
                return null
            }
            val application = identityApplication ?: return null
            val key = ensureInstallKeyStore(application).getKey(INSTALL_IDENTITY_ALIAS, null)
                as? PrivateKey ?: return null
            val signature = java.security.Signature.getInstance("SHA256withRSA").run {
                initSign(key)
                update(body.toByteArray(Charsets.UTF_8))
                sign()
            }
            Base64.encodeToString(signature, Base64.NO_WRAP)
        }.getOrNull()
    }

    /**
     * Creates the install signing pair only if the alias is missing. On API 23 and later it is a
     * 2048-bit RSA key with exponent F4, limited to SHA-256 digests and PKCS#1 signature padding
     * for sign and verify; older versions use a 30-year self-signed spec. This method takes no
     * lock itself; the two synchronized callers serialize it.
     */
    fun ensureInstallKeyStore(application: Application): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        if (!keyStore.containsAlias(INSTALL_IDENTITY_ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) initialize(
                    KeyGenParameterSpec.Builder(
                        INSTALL_IDENTITY_ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    ).setAlgorithmParameterSpec(RSAKeyGenParameterSpec(
                        2048,
                        RSAKeyGenParameterSpec.F4,
                    )).setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build()
                ) else {
                    @Suppress("DEPRECATION")
                    initialize(
                        KeyPairGeneratorSpec.Builder(application)
                            .setAlias(INSTALL_IDENTITY_ALIAS)
                            .setKeySize(2048)
                            .setSubject(X500Principal("CN=GarveNix installation"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(Calendar.getInstance().time)
                            .setEndDate(Calendar.getInstance().apply { add(Calendar.YEAR, 30) }.time)
                            .build()
                    )
                }
            }.generateKeyPair()
        }
        return keyStore
    }

    // Collects tamper signals from the native check, the application class chain,
    // the process memory maps and the APK entries; results are cached for two minutes.
    @Synchronized
    fun buildIntegrityReport(application: Application): JSONObject {
        val now = SystemClock.elapsedRealtime()
        // A cached report is served for 120,000 ms of elapsedRealtime. Both this path and the
        // fresh path return a JSON copy, so callers cannot change the cached object.
        integrityReport?.takeIf { now - it.createdAt < 120_000L }?.let { return JSONObject(it.report.toString()) }
        val signals = LinkedHashSet<String>()
        val completed = LinkedHashSet<String>()
        // The native result is read as bit flags, each bit adding one signal name, and the source
        // counts as completed only when a non-null value comes back.
        NativeIntegrity.getSignals()?.let { number ->
            val flags = number.toInt()
            completed += "native_process_maps"
            if (flags and 1 != 0) signals += "signature_interception_library"
            if (flags and 2 != 0) signals += "instrumentation_library"
            if (flags and 4 != 0) signals += "embedded_apk"
            if (flags and 8 != 0) signals += "packaged_runtime_hook_library"
        }
        runCatching {
            // Walks the application context class and up to 11 superclasses; a null type yields an
            // empty name and simply ends the matching.
            var type: Class<*>? = application.applicationContext.javaClass
            repeat(12) {
                val name = type?.name ?: ""
                if (name.contains("mogardfakra", true) || name.contains("SignatureKiller", true)) {
                    signals += "injected_application_ancestor"
                }
                if (name == "Epic.ProtectApp") signals += "repackaged_application_wrapper"
                type = type?.superclass
            }
            completed += "application_ancestry"
        }
        // Reading stops after 4096 lines or 524,288 characters, which bounds the time and memory
        // the map scan can use.
        runCatching {
            File("/proc/self/maps").bufferedReader().use { reader ->
                var lines = 0
                var chars = 0
                while (lines < 4096) {
                    val line = reader.readLine() ?: break
                    chars += line.length
                    if (chars > 524_288) break
                    if (line.contains("SignatureKiller", true)) signals += "signature_interception_library"
                    if (line.contains("frida", true) || line.contains("libgadget", true)) {
                        signals += "instrumentation_library"
                    }
                    lines++
                }
            }
            // A source is added to completed only when its block finishes without throwing, so the
            // report shows which checks actually ran.
            completed += "own_process_maps"
        }
        runCatching {
            // The APK scan stops after 20,000 entries. The library check needs a "lib/" entry
            // ending in "/libEPIC.so", or the exact assets name on the right of the ||.
            ZipFile(application.applicationInfo.sourceDir).use { zip ->
                val entries = zip.entries()
                var count = 0
                while (entries.hasMoreElements()) {
                    if (count++ >= 20000) break
                    val name = entries.nextElement().name
                    if (name.startsWith("assets/") && name.endsWith(".apk", true)) signals += "embedded_apk"
                    if (name.startsWith("lib/") && name.contains("SignatureKiller", true)) {
                        signals += "signature_interception_library"
                    }
                    if (name.startsWith("lib/") && name.endsWith("/libEPIC.so") || name == "assets/libpandora.so") {
                        signals += "packaged_runtime_hook_library"
                    }
                }
            }
            completed += "own_apk_entries"
        }
        // Signals and completed checks are sorted, so identical findings always give the same
        // JSON.
        val report = JSONObject().put("version", 1).put("source", "client_reported")
            .put("signals", JSONArray(signals.sorted()))
            .put("completed", JSONArray(completed.sorted()))
        integrityReport = CachedIntegrityReport(now, report)
        return JSONObject(report.toString())
    }

    // Callers outside the object hash through this: sha256Hex itself is a member extension.
    fun sha256Hex(bytes: ByteArray): String = bytes.sha256Hex()
}

/*
 * The signed-in account as SessionStore holds it. snapshot reads the user id, session key and
 * generation together; evaluate reports a snapshot as active while a user with a session key is
 * signed in and the generation has not moved since. Writes that must only land for the current
 * account run under lock.
 */
internal object AccountSession {
    val lock = Any()

    class Snapshot(val userId: String, val sessionKey: String, val generation: Long)

    class State(val isActive: Boolean)

    fun snapshot(): Snapshot = synchronized(SessionStore) {
        Snapshot(SessionStore.getUserId(), SessionStore.getSessionKey(), SessionStore.sessionGeneration)
    }

    fun evaluate(snapshot: Snapshot): State = State(
        snapshot.userId.isNotBlank() && snapshot.sessionKey.isNotBlank() &&
            snapshot.generation == SessionStore.sessionGeneration && snapshot.userId == SessionStore.getUserId()
    )
}
