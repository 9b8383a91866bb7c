package com.garvenix.orgs.ui.update

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import api.ApiServer
import app.update.UpdatePhase
import app.update.UpdateSecurity
import app.update.UpdateViewModel
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import testing.ApkSignersShadow
import testing.TestApi
import testing.TestTls

/**
 * The update screen against its public origins (updates.example.org, cdn.example.com), which the
 * test's client resolves to the stand-in: the check, the download, the hash and the package and
 * signer checks run as built (the archive's signers read through ApkSignersShadow, as the host
 * lacks the platform's JAR natives), and the verified APK is handed to the installer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class, shadows = [ApkSignersShadow::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateFlowTest {
    private var server: ApiServer? = null
    private var tls: TestTls? = null

    @After
    fun tearDown() {
        tls?.close()
        server?.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** An APK of the app's package at this version (a manifest only, made with aapt), signed with jarsigner; and its certificate. */
    private fun signedApk(versionCode: Int): Pair<File, ByteArray> {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${UpdateSecurity.PACKAGE_NAME}"
                android:versionCode="$versionCode" android:versionName="$versionCode.0"><uses-sdk android:minSdkVersion="24" /></manifest>""")
        }
        val apk = File(dir, "app.apk")
        val keys = File(dir, "key.p12")
        val jdk = System.getProperty("java.home") + "/bin/"
        listOf(
            listOf("/usr/bin/aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path),
            listOf(jdk + "keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA", "-keystore", keys.path, "-storetype", "PKCS12",
                "-storepass", "stand-in", "-dname", "CN=Update", "-validity", "2"),
            listOf(jdk + "jarsigner", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "stand-in", apk.path, "app"),
        ).forEach { command ->
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().decodeToString()
            check(process.waitFor() == 0) { output }
        }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "stand-in".toCharArray()) } }
        return apk to store.getCertificate("app").encoded
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() {
        val (apk, certificate) = signedApk(2)
        val bytes = apk.readBytes()
        val sha = sha256(bytes)
        val descriptor = JSONObject().put("schema", 2).put("available", true).put("app_package", UpdateSecurity.PACKAGE_NAME)
            .put("version_code", 2).put("version_name", "2.0").put("apk_sha256", sha).put("apk_bytes", bytes.size)
            .put("apk_url", "https://cdn.example.com/update/$sha.apk").put("apk_origin", "https://cdn.example.com")
            .put("metadata_origin", "https://updates.example.org").put("current_signers_sha256", JSONArray(listOf(sha256(certificate))))
        server = TestApi.start(mapOf("update.json" to descriptor.toString(), "$sha.apk" to bytes),
            mapOf("saved_remote_values_v2" to "public_website_url=https://updates.example.org"))
        tls = TestTls(server!!, listOf("panel.example.net", "updates.example.org", "cdn.example.com"))
        // The installed app is signed with the update's key, as the host would report it.
        val app = RuntimeEnvironment.getApplication()
        val signing = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A screen an earlier test left open still holds the update work.
        UpdateViewModel.instanceActive.set(false)
        // The libraries' view model factory and FileProvider keep the first Application and data
        // folders they were given, an earlier test's here (a process has only one), and the
        // update's files belong to this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

        val controller = Robolectric.buildActivity(InternalUpdateActivity::class.java).setup()
        val screen = controller.get()
        val state = { screen.updateViewModel.stateView.value }
        waitFor { state().phase == UpdatePhase.PAUSED && state().reason.isEmpty() && screen.primary.isEnabled }
        assertEquals(screen.getString(R.string.update_available), screen.message.text.toString())

        screen.primary.performClick()
        waitFor { state().phase == UpdatePhase.READY }
        assertEquals(bytes.size.toLong(), state().bytes)

        // Installing verifies the download again against the live descriptor, then hands it over.
        screen.primary.performClick()
        var install: Intent? = null
        waitFor { install = shadowOf(screen).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install!!.action)
        assertEquals("$sha.apk", screen.contentResolver.openInputStream(install!!.data!!)!!.use { sha256(it.readBytes()) } + ".apk")
        controller.pause().stop().destroy()
    }
}
