/*
 * Tests feed a JSON descriptor built by descriptor() to UpdateDescriptorCodec.parseDescriptor and
 * check either the parsed artifact or the code of the UpdateFailure it throws. The helper code()
 * turns a throwing block into that code string. The artifact parsed from the valid descriptor is
 * then checked by UpdateSecurity.checkUpgrade against an installed UpdatePackage, and publicOrigin
 * is checked on its own.
 */
package app.update

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** The descriptor's hash, origins and version rules decide whether an update may be downloaded. */
class UpdateDescriptorTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest in hex; descriptor() uses it both as
     * apk_sha256 and as the APK file name, so by default the two agree.
     */
    private val sha = "ab".repeat(32)
    private val signer = "cd".repeat(32)
    private val meta = "https://updates.example.org"
    private val panel = "https://panel.example.net"

    /**
     * Only the file name at the end of apk_url changes with apkName, so a test can make the name
     * disagree with apk_sha256 while every other field stays valid.
     */
    private fun descriptor(apkName: String = "$sha.apk") = JSONObject()
        .put("schema", 2).put("available", true)
        .put("app_package", UpdateSecurity.PACKAGE_NAME)
        .put("version_code", 7).put("version_name", "1.7")
        .put("apk_url", "https://cdn.example.com/app/$apkName")
        .put("apk_sha256", sha).put("apk_bytes", 1000)
        .put("metadata_origin", meta).put("apk_origin", "https://cdn.example.com")
        .put("current_signers_sha256", JSONArray(listOf(signer)))

    /**
     * fail() throws an AssertionError, which this catch does not take, so a block that returns
     * normally fails the test; the "" only gives the try its String type.
     */
    private fun code(block: () -> Unit): String =
        try { block(); fail("accepted"); "" } catch (e: UpdateFailure) { e.code }

    @Test
    fun validDescriptorParsesAndIsBoundToTheApkOrigin() {
        val artifact = UpdateDescriptorCodec.parseDescriptor(descriptor().toString(), meta, panel)
        assertEquals(7L, artifact.versionCode)
        assertEquals("https://cdn.example.com", artifact.origin)
    }

    @Test
    fun apkNamedAfterAnotherHashIsRefused() {
        assertEquals("descriptor_invalid", code {
            // The file is named after an "ef" hash that differs from apk_sha256, and the parser
            // refuses the mismatch.
            UpdateDescriptorCodec.parseDescriptor(descriptor("${"ef".repeat(32)}.apk").toString(), meta, panel)
        })
    }

    @Test
    fun unavailableUpdateHasItsOwnCode() {
        assertEquals("update_unavailable", code {
            UpdateDescriptorCodec.parseDescriptor(descriptor().put("available", false).toString(), meta, panel)
        })
    }

    @Test
    fun upgradeNeedsHigherVersionAndTheSameSignersInOrder() {
        val artifact = UpdateDescriptorCodec.parseDescriptor(descriptor().toString(), meta, panel)
        val other = "01".repeat(32)
        // Installed version 7 equals the descriptor's version_code 7, so the upgrade is refused as
        // already current.
        assertEquals("already_current", code {
            UpdateSecurity.checkUpgrade(artifact, UpdatePackage(UpdateSecurity.PACKAGE_NAME, 7, "1.7", listOf(signer)))
        })
        // Version 6 is below 7, so only the signers decide here; they hold the same two values in
        // reverse order, and that order alone is refused.
        assertEquals("signature_incompatible", code {
            UpdateSecurity.checkUpgrade(
                artifact.copy(currentSigners = listOf(signer, other)),
                UpdatePackage(UpdateSecurity.PACKAGE_NAME, 6, "1.6", listOf(other, signer)),
            )
        })
    }

    @Test
    fun panelHostIsNoPublicOrigin() {
        assertEquals("public_origin_unavailable", code { UpdateSecurity.publicOrigin(panel, panel) })
    }
}
