/*
 * Decides whether a download candidate matches the expected media, running the URL and field
 * checks first. It then accepts the candidate when unverified candidates are allowed, when the
 * URL's SHA-256 matches, or when its computed resource key matches the expected signature.
 */
package app.download

import java.net.URI
import java.security.MessageDigest

internal class CandidateMatcher(
    private val expectedId: String,
    private val expectedHash: String,
    private val expectedType: String,
    private val expectedQuality: String,
    private val allowUnverified: Boolean,
    private val expectedSha256: String,
    private val expectedSignature: String,
    private val signatureKey: String,
) : (DownloadCandidate) -> Boolean {
    override fun invoke(candidate: DownloadCandidate): Boolean {
        val uri = runCatching { URI(candidate.mediaUrl) }.getOrNull()
        // A URL that cannot be parsed yields null, which fails the scheme test, so the candidate
        // is rejected. A host is required, and any user info rejects the candidate.
        val trustedHost = uri?.scheme in setOf("https", "http") &&
            !uri?.host.isNullOrBlank() &&
            uri?.userInfo == null
        val quality = MediaParser.inferQuality(candidate.quality)
        if (!trustedHost) return false
        if (candidate.deliveryKind !in setOf("progressive", "hls")) return false
        if (expectedId.isNotBlank()) {
            if (expectedHash.isBlank() || !quality.equals(expectedHash, ignoreCase = true)) {
                return false
            }
        }
        if (expectedType.isNotBlank() && candidate.deliveryKind != expectedType) return false
        // Compared exactly, with no normalisation or case folding.
        if (candidate.audioVariant != expectedQuality) return false
        if (allowUnverified) return true
        if (expectedSha256.isNotBlank()) {
            val actual = MessageDigest.getInstance("SHA-256")
                .digest(candidate.mediaUrl.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // The lowercase hex digest is compared case-sensitively, and a mismatch still falls
            // through to the signature check.
            if (actual == expectedSha256) return true
        }
        return expectedSignature.isNotBlank() &&
            DownloadUrls.computeResourceKey(candidate.sourcePage, candidate.mediaUrl, signatureKey) == expectedSignature
    }
}
