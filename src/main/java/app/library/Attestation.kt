/*
 * Gathers device-side evidence for a registration flow. It cleans server-supplied card content,
 * reads server timestamps against the device clock, reports the app's signing certificates as
 * SHA-256 digests, and creates hardware-backed key attestations for a registration string. Signing
 * data goes from readSigners, or the legacy branch in buildSigningJson, through
 * buildSigningResult, and buildSigningJson turns the resulting SignerReport into JSON.
 * enrollAttestation and bindAttestation both lock on PendingQueue, which holds the shared draining
 * flag and the ordered queue of kept bound-key aliases. signWithAlias later signs with one of
 * those kept keys.
 */
package app.library

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object Attestation {
    @JvmField
    val BACKOFF_MILLIS = longArrayOf(10_000, 30_000, 60_000, 120_000, 120_000)

    @JvmField
    var preferences: SharedPreferences? = null

    /**
     * Trims first, then cuts to 80 characters, then drops control characters, so the result can be
     * shorter than 80; for example " a\tb " becomes "a\tb" and then "ab".
     */
    fun stripControl(value: String): String = value
        .trim()
        .take(80)
        .filter { it.code >= 0x20 && it.code != 0x7F }

    // Returns the URL only when it is a well-formed https address accepted by the host rules, else "".
    fun sanitizeUrl(value: String): String {
        // The code-point test includes the space character, so a URL with a space or tab is
        // rejected outright rather than encoded.
        if (value.isEmpty() || value.length > 2048 || value.any { it.code <= 0x20 || it.code == 0x7F }) {
            return ""
        }
        // The regex screen runs on the raw string before any parsing.
        if (GuardPresentation.PERCENT_ESCAPE_PATTERN.containsMatchIn(value)) return ""
        // URI throws on malformed syntax; runCatching turns that, and any other exception, into
        // false.
        val valid = runCatching {
            val uri = URI(value)
            // The host is null for opaque or authority-less URIs; orEmpty makes it "", which must
            // then pass HOST_REGEX.
            val host = uri.host.orEmpty().lowercase(Locale.US)
            // URI.port is -1 when no port is written; any user-info part causes rejection.
            uri.scheme.equals("https", ignoreCase = true) && GuardPresentation.DOMAIN_PATTERN.matches(host) &&
                !GuardPresentation.LOCAL_HOST_PATTERN.containsMatchIn(host) && uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port in 1..65535)
        }.getOrDefault(false)
        return if (valid) value else ""
    }

    /**
     * A null card yields a default GuardPresentation; otherwise every text and URL field passes
     * through stripControl or sanitizeUrl.
     */
    fun parseCard(card: JSONObject?): GuardPresentation {
        if (card == null) return GuardPresentation()
        // The mere presence of the "buttons" key selects the list format, even when its value is
        // not an array; in that case the list is empty and button_text/button_url are ignored.
        val buttons = if (card.has("buttons")) {
            val array = card.optJSONArray("buttons")
            buildList<ActionButton2> {
                // Only the first three entries are examined, and rejected entries still use up a
                // slot; with five entries where index 0 is invalid, at most two buttons result.
                for (index in 0 until minOf(array?.length() ?: 0, 3)) {
                    val item = array?.optJSONObject(index) ?: continue
                    val button = ActionButton2(
                        stripControl(item.optString("label")),
                        sanitizeUrl(item.optString("url")),
                    ).takeIf { it.label.isNotEmpty() && it.url.isNotEmpty() }
                    // A repeated URL is dropped, so the first label for that URL is kept.
                    if (button != null && none { it.url == button.url }) add(button)
                }
            }
        } else {
            // Legacy format: at most one button, kept only when both its label and URL survive
            // cleaning.
            listOfNotNull(
                ActionButton2(
                    stripControl(card.optString("button_text")),
                    sanitizeUrl(card.optString("button_url")),
                ).takeIf { it.label.isNotEmpty() && it.url.isNotEmpty() },
            )
        }
        // showSupport is false only when show_support holds the JSON boolean false; a missing key,
        // the string "false" or any other value gives true.
        return GuardPresentation(
            imageUrl = sanitizeUrl(card.optString("image_url")),
            title = stripControl(card.optString("title")),
            buttons = buttons,
            showSupport = card.opt("show_support") != false,
        )
    }

    /**
     * Converts a server "yyyy-MM-dd HH:mm:ss" UTC string to epoch seconds and pairs it with the
     * device clocks; any value that fails to parse becomes 0.
     */
    fun parseTimestamps(deviceWallSeconds: Long, deviceElapsedRealtimeMs: Long, value: String): GuardDeadline {
        // The regex gate fixes the exact shape first, because SimpleDateFormat alone would accept
        // other layouts.
        val wallSeconds = if (value.matches("""[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}""".toRegex())) {
            SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).run {
                // Non-lenient parsing rejects impossible dates such as 2024-02-30 instead of
                // rolling them into March.
                isLenient = false
                timeZone = UTC_ZONE
                val position = ParsePosition(0)
                val parsed = parse(value, position)
                // The index check demands that the whole string be consumed; milliseconds become
                // seconds and must fall in the allowed range, so "1970-01-01 00:00:00" parses to
                // 0, fails the range test and also yields 0.
                if (parsed == null || position.index != value.length) null else (parsed.time / 1000L)
                    .takeIf { it in MIN_WALL_SECONDS..MAX_WALL_SECONDS }
            } ?: 0L
        } else {
            0L
        }
        // The device wall clock gets the same range check, falling back to 0; elapsed realtime is
        // passed through unchecked.
        return GuardDeadline(
            wallSeconds,
            deviceWallSeconds
                .takeIf { it in MIN_WALL_SECONDS..MAX_WALL_SECONDS } ?: 0L,
            deviceElapsedRealtimeMs,
        )
    }

    /**
     * Produces 64 lowercase hex characters; the %02x formatting of a Byte treats it as unsigned,
     * so -1 gives "ff" and 10 gives "0a".
     */
    fun sha256Hex(signature: Signature): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Returns null if there are more than maxEntries values or any value is not exactly 64 hex
     * characters; otherwise it lowercases them and keeps their order and duplicates. An empty list
     * stays empty.
     */
    fun normalizeDigests(maxEntries: Int, values: List<String>): List<String>? {
        if (values.size > maxEntries) return null
        val digest = Pattern.compile("""[a-fA-F0-9]{64}""")
        if (values.any { !digest.matcher(it).matches() }) return null
        return values.map { it.lowercase(Locale.US) }.toList()
    }

    fun unavailable(): SignerReport = SignerReport(UNAVAILABLE, emptyList(), emptyList(), null, UNAVAILABLE)

    /**
     * Uses the SigningInfo API, which needs API 28; buildSigningJson calls it only there and
     * catches whatever getPackageInfo throws.
     */
    fun readSigners(context: Application): SignerReport {
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val info = context.packageManager.getPackageInfo(context.packageName, flags).signingInfo
            ?: return unavailable()
        // With multiple signers, the APK content signers are the current set and no rotation
        // history is reported; more than eight signers gives unavailable.
        if (info.hasMultipleSigners()) {
            val signatures = info.apkContentsSigners ?: return unavailable()
            if (signatures.size > 8) return unavailable()
            val digests = signatures.map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            }
            return buildSigningResult(true, digests, emptyList())
        }
        // For a single signer, the platform orders the rotation history oldest first, so its last
        // entry is the current certificate, which buildSigningResult cross-checks.
        val history = info.signingCertificateHistory
        // The 32-entry cap matches the limit normalizeDigests applies to history in
        // buildSigningResult.
        if (history.isNullOrEmpty() || history.size > 32) return unavailable()
        val current = history.last()
        val currentDigests = listOf(
            current.toByteArray().let { bytes ->
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            },
        )
        val historyDigests = history.map { signature ->
            signature.toByteArray().let { bytes ->
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            }
        }
        return buildSigningResult(false, currentDigests, historyDigests)
    }

    /**
     * Picks the signer source by API level and turns any exception into an unavailable report, so
     * this always returns a version-1 JSON object.
     */
    fun buildSigningJson(context: Application?): JSONObject {
        val report = try {
            when {
                context == null -> unavailable()
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> readSigners(context)
                else -> run legacy@{
                    @Suppress("DEPRECATION")
                    val signatures = context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_SIGNATURES,
                    ).signatures ?: return@legacy unavailable()
                    // Below API 28 there is no rotation history: the report has an empty history,
                    // status unsupported_os, and multiple_signers true when more than one distinct
                    // digest remains.
                    if (signatures.size > 8) return@legacy unavailable()
                    val digests = signatures.map(::sha256Hex)
                    val normalized = normalizeDigests(8, digests) ?: return@legacy unavailable()
                    // Removing duplicates and sorting makes the output independent of the order
                    // PackageManager returns.
                    val current = normalized.distinct().sorted()
                    if (current.isEmpty()) return@legacy unavailable()
                    SignerReport("legacy_get_signatures", current, emptyList(), current.size > 1, UNSUPPORTED_OS)
                }
            }
        } catch (expected: Exception) {
            unavailable()
        }
        // multiple_signers is null only in unavailable reports and is written as JSON null.
        return JSONObject()
            .put("version", 1)
            .put("basis", report.basis)
            .put("current_signers_sha256", JSONArray(report.currentSignersSha256))
            .put("rotation_history_sha256", JSONArray(report.rotationHistorySha256))
            .put("multiple_signers", report.multipleSigners ?: JSONObject.NULL)
            .put("history_status", report.historyStatus)
    }

    // Multiple signers must come without a rotation history; a single signer must be the last history entry.
    fun buildSigningResult(
        multipleSigners: Boolean,
        currentSourceDigests: List<String>,
        historySourceDigests: List<String>,
    ): SignerReport {
        // The current digests are deduplicated and sorted; the history keeps its order, because
        // its last entry must equal the current signer.
        val current = normalizeDigests(8, currentSourceDigests)
            ?.distinct()?.sorted() ?: return unavailable()
        val history = normalizeDigests(32, historySourceDigests)
            ?: return unavailable()
        // A history with a repeat, such as [a, b, a] (size 3, distinct 2), is rejected rather than
        // deduplicated.
        if (current.isEmpty() || history.size != history.distinct().size) return unavailable()
        if (multipleSigners) {
            // At least two distinct signers are required for the multiple-signer case.
            return if (current.size < 2 || history.isNotEmpty()) unavailable() else
                SignerReport(SIGNING_INFO, current, emptyList(), true, NOT_APPLICABLE_MULTIPLE_SIGNERS)
        }
        // With history [old, new] and current [new], the result is "reported"; with current [old],
        // or an empty history, it is unavailable.
        if (current.size != 1 || history.isEmpty() || history.last() != current.first()) return unavailable()
        return SignerReport(SIGNING_INFO, current, history, false, "reported")
    }

    fun buildMeasurement(byteSize: Long, sha256: String): ArtifactReport {
        // The status is found by its wire name; if no entry has the name "measured", the result is
        // unavailable.
        val status = MeasurementStatus.entries.firstOrNull { it.wireName == "measured" }
            ?: return ArtifactReport(MeasurementStatus.UNAVAILABLE, "", 0)
        // For any status other than MEASURED, only the empty pair ("" and 0) keeps that status;
        // any hash or size makes it unavailable.
        if (status != MeasurementStatus.MEASURED) {
            return if (sha256 != "" || byteSize != 0L) {
                ArtifactReport(MeasurementStatus.UNAVAILABLE, "", 0)
            } else {
                ArtifactReport(status, "", 0)
            }
        }
        // The hash must be exactly 64 lowercase hex characters (uppercase fails here, unlike
        // normalizeDigests), and the size must be from 1 to 268,435,456 bytes (256 MiB).
        val valid = sha256.length == 64 && sha256.all { it in '0'..'9' || it in 'a'..'f' } &&
            byteSize in 1..256L * 1024 * 1024
        return if (valid) ArtifactReport(status, sha256, byteSize)
        else ArtifactReport(MeasurementStatus.UNAVAILABLE, "", 0)
    }

    /**
     * Inclusive range that parseTimestamps applies to both server and device wall-clock seconds.
     */
    private const val MIN_WALL_SECONDS = 1_577_836_800L
    private const val MAX_WALL_SECONDS = 4_102_444_800L
    private val UTC_ZONE: TimeZone = TimeZone.getTimeZone("UTC")
    private const val TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss"
    /**
     * Limit on the UTF-8 byte length of the registration string, so multibyte text reaches it with
     * fewer characters.
     */
    private const val MAX_ATTESTATION_BYTES = 4096
    /**
     * Certificate chains must keep each DER certificate within 8192 bytes and the total within
     * 32,768; eight certificates of 4096 bytes fit exactly.
     */
    private const val MAX_CERTIFICATE_DER_BYTES = 8192
    private const val MAX_CERTIFICATE_BUNDLE_BYTES = 32_768
    /**
     * Most bound-key aliases kept in PendingQueue.pendingTasks after eviction.
     */
    private const val MAX_PENDING_BOUND_KEYS = 4
    /**
     * Only aliases with this prefix are deleted in bulk by bindAttestation or accepted by
     * signWithAlias.
     */
    private const val BOUND_KEY_PREFIX = "garvenix.bound.attestation."
    /**
     * One fixed alias, so each enrollment replaces any earlier enrollment key.
     */
    private const val ENROLLMENT_ALIAS = "garvenix.enrollment.attestation.v1"
    private const val UNAVAILABLE = "unavailable"
    private const val UNSUPPORTED = "unsupported"
    private const val UNSUPPORTED_OS = "unsupported_os"
    private const val SIGNING_INFO = "package_manager_signing_info"
    private const val NOT_APPLICABLE_MULTIPLE_SIGNERS = "not_applicable_multiple_signers"

    /**
     * Creates a single-use EC P-256 key attested against the registration, returns its certificate
     * chain and a signature over the registration, and always deletes the key afterwards.
     */
    fun enrollAttestation(registration: String): JSONObject {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return buildStatus(UNSUPPORTED)
        // The registration must begin with the enrollment header line and stay within
        // MAX_ATTESTATION_BYTES.
        if (!registration.startsWith("SD-REGISTRY-ENROLL-V1\n") ||
            registration.toByteArray(Charsets.UTF_8).size > MAX_ATTESTATION_BYTES
        ) return buildStatus(UNAVAILABLE)
        // The shared lock keeps this from running in parallel with bindAttestation on the same
        // keystore and queue state.
        synchronized(PendingQueue.INSTANCE) {
            var keyStore: KeyStore? = null
            return try {
                keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // A leftover key under the fixed alias is removed first, so generation starts
                // fresh.
                if (keyStore.containsAlias(ENROLLMENT_ALIAS)) {
                    keyStore.deleteEntry(ENROLLMENT_ALIAS)
                }
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore",
                )
                // The attestation challenge is the 32-byte SHA-256 of the registration, so its
                // size does not grow with the input.
                generator.initialize(
                    KeyGenParameterSpec.Builder(
                        ENROLLMENT_ALIAS,
                        KeyProperties.PURPOSE_SIGN,
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(
                            MessageDigest.getInstance("SHA-256")
                                .digest(registration.toByteArray(Charsets.UTF_8))
                        )
                        .build()
                )
                val keyPair = generator.generateKeyPair()
                val chain = keyStore.getCertificateChain(ENROLLMENT_ALIAS)
                // Chains outside 2 to 8 certificates are refused.
                if (chain == null || chain.size !in 2..8) {
                    return buildStatus(
                        UNAVAILABLE
                    )
                }
                val encodedCertificates = chain.map { it.encoded }
                if (
                    encodedCertificates.any {
                        it.size !in 1..MAX_CERTIFICATE_DER_BYTES
                    } ||
                    encodedCertificates.sumOf { it.size } > MAX_CERTIFICATE_BUNDLE_BYTES
                ) {
                    return buildStatus(UNAVAILABLE)
                }
                // SHA256withECDSA hashes the raw registration bytes and signs them with the
                // attested private key, showing possession of that key.
                val signature = java.security.Signature.getInstance("SHA256withECDSA").run {
                    initSign(keyPair.private)
                    update(registration.toByteArray(Charsets.UTF_8))
                    sign()
                }
                buildStatus("provided")
                    .put(
                        "certificates",
                        JSONArray(
                            encodedCertificates.map {
                                Base64.encodeToString(it, Base64.NO_WRAP)
                            }
                        )
                    )
                    .put(
                        "proof",
                        Base64.encodeToString(signature, Base64.NO_WRAP)
                    )
            } catch (expected: Exception) {
                buildStatus(UNAVAILABLE)
            } finally {
                // The finally block deletes the key on every path, including success, and ignores
                // any error from the deletion.
                runCatching { keyStore?.deleteEntry(ENROLLMENT_ALIAS) }
            }
        }
    }

    /**
     * Like enrollAttestation, but keeps the key under a fresh alias for later signWithAlias calls;
     * on success it returns that alias with version-2 evidence, otherwise a null alias.
     */
    internal fun bindAttestation(registration: String, retiredKeyAlias: String?): BoundEvidence {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return BoundEvidence(buildStatus(UNSUPPORTED), null)
        }
        if (!registration.startsWith("SD-REGISTRY-ENROLL-V1\n") ||
            registration.toByteArray(Charsets.UTF_8).size > MAX_ATTESTATION_BYTES
        ) return BoundEvidence(buildStatus(UNAVAILABLE), null)
        synchronized(PendingQueue.INSTANCE) {
            // A random UUID suffix keeps each kept key distinct from the others in the queue.
            val alias = BOUND_KEY_PREFIX + UUID.randomUUID()
            var completed = false
            var keyStore: KeyStore? = null
            return try {
                keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // While the draining flag is false, every prefixed alias in the keystore is
                // deleted; the flag is then set so later calls leave existing bound keys alone.
                if (!PendingQueue.draining) {
                    Collections.list(keyStore.aliases()).filter {
                        it.startsWith(BOUND_KEY_PREFIX)
                    }.forEach(keyStore::deleteEntry)
                    PendingQueue.draining = true
                }
                val keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore",
                )
                keyPairGenerator.initialize(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN,
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(
                            MessageDigest.getInstance("SHA-256")
                                .digest(registration.toByteArray(Charsets.UTF_8))
                        )
                        .build()
                )
                keyPairGenerator.generateKeyPair()
                // A null chain returns unavailable, and the finally block then deletes the new key
                // because completed is still false.
                val chain = keyStore.getCertificateChain(alias)
                    ?: return BoundEvidence(
                        buildStatus(UNAVAILABLE),
                        null,
                    )
                val encodedCertificates = chain.map { it.encoded }
                // The same bounds as enrollment apply, with the chain length checked after
                // encoding.
                if (
                    encodedCertificates.size !in 2..8 ||
                    encodedCertificates.any {
                        it.size !in 1..MAX_CERTIFICATE_DER_BYTES
                    } ||
                    encodedCertificates.sumOf { it.size } > MAX_CERTIFICATE_BUNDLE_BYTES
                ) return BoundEvidence(
                    buildStatus(UNAVAILABLE),
                    null,
                )
                // The proof is made by reading the key back from the keystore through
                // signWithAlias, which also checks the prefix.
                val proof = signWithAlias(alias, registration)
                    ?: return BoundEvidence(buildStatus(UNAVAILABLE), null)
                val evidence = JSONObject()
                    .put("version", 2)
                    .put("status", "provided")
                    .put(
                        "certificates",
                        JSONArray(encodedCertificates.map {
                            Base64.encodeToString(it, Base64.NO_WRAP)
                        }),
                    )
                    .put("proof", proof)
                // The queue is ordered oldest first, so eviction below removes the earliest
                // aliases first.
                PendingQueue.pendingTasks.addLast(alias)
                // Evict the oldest keys beyond the limit, never the new one or the one being retired.
                while (PendingQueue.pendingTasks.size > MAX_PENDING_BOUND_KEYS) {
                    // With queue [k1, k2, k3, k4, new] and retired alias k1, k2 is evicted; if
                    // only protected aliases remain, the loop stops with the queue still over the
                    // limit.
                    val removable = PendingQueue.pendingTasks.find { candidate ->
                        candidate != retiredKeyAlias && candidate != alias
                    } ?: break
                    PendingQueue.pendingTasks.remove(removable)
                    runCatching { keyStore.deleteEntry(removable) }
                }
                // completed is set only after the queue is updated, so every earlier return or
                // exception lets the finally block delete the new key.
                completed = true
                BoundEvidence(evidence, alias)
            } catch (throwable: Exception) {
                BoundEvidence(
                    buildStatus(UNAVAILABLE),
                    null,
                )
            } finally {
                if (!completed) runCatching {
                    keyStore?.deleteEntry(alias)
                }
            }
        }
    }

    /**
     * Returns a Base64 ECDSA signature, or null when the alias lacks the prefix, the key is
     * missing or not a PrivateKey, or anything throws; because runCatching is inline, the return
     * null statements exit the whole function.
     */
    fun signWithAlias(alias: String, message: String): String? {
        return runCatching {
            if (
                !alias.startsWith(BOUND_KEY_PREFIX)
            ) return null
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = keyStore.getKey(alias, null) as? PrivateKey ?: return null
            val signature = java.security.Signature.getInstance("SHA256withECDSA").run {
                initSign(key)
                update(message.toByteArray(Charsets.UTF_8))
                sign()
            }
            Base64.encodeToString(signature, Base64.NO_WRAP)
        }.getOrNull()
    }

    /**
     * Base status object with version 1; enrollAttestation adds certificates and proof to it on
     * success.
     */
    fun buildStatus(status: String): JSONObject = JSONObject()
        .put("version", 1)
        .put("status", status)

}
