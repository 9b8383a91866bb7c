/*
 * Robolectric tests drive the app's notifications list, update screen, network policy screen,
 * startup error screen and companion page against a local API server that each test starts through
 * TestApi. Every test begins signed out, because setUp empties SessionStore's preferences and
 * session key; signIn writes a user id and key back when a test needs an account. Work that
 * finishes off the main thread is awaited with waitFor, which keeps running the main looper until
 * a condition holds. Static switches such as NetworkPolicyManager.enforced and the app's
 * startupFailure are set inside a test and reset at its end, and tearDown stops whatever server is
 * left in the field.
 */
package com.garvenix.orgs.ui.support

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.ProxyInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import api.ApiServer
import app.capture.SupportReport
import app.library.SessionStore
import app.network.policy.NetworkPolicyManager
import app.notifications.DeepLinkRouter
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.notifications.NotificationOpenActivity
import com.garvenix.orgs.ui.companion.SahrawyActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.network.NetworkPolicyActivity
import com.garvenix.orgs.ui.notifications.NotificationsActivity
import com.garvenix.orgs.ui.update.InternalUpdateActivity
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.TestKeyStore
import testing.TestTls
import testing.rowAt

/** The notifications list, the update screen, the network policy screen, a start-up failure and the companion screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NotifScreensTest {
    /**
     * Set by each test that needs the API; it stays null in tests that start none, and tearDown's
     * safe call skips it then.
     */
    private var server: ApiServer? = null
    /**
     * A getter rather than a stored value, so every use reads the Application Robolectric made for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GarveNixApp

    @org.junit.Before
    fun setUp() {
        // The account store outlives each test's Application: start from an empty one.
        SessionStore.sp.edit().clear().commit()
        // With no session key, a test counts as signed out until it calls signIn.
        SessionStore.sessionKey = null
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Polls the condition, idling the main looper so callbacks posted by background work run, and
     * sleeping 10 ms so those threads can progress; after 10 seconds of wall time check throws
     * IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Writes both the stored user id and the in-memory session key; tests that check the
     * signed-out behaviour skip this call or remove user_id again.
     */
    private fun signIn() {
        SessionStore.sp.edit().putString("user_id", "u1").commit()
        SessionStore.sessionKey = "k1"
    }

    @Test
    fun notificationsListShowsTheAccountsNotificationsAndOpensOne() {
        // Row 1 carries route_type movie and post_id 7, which must match a poster id for the tap
        // to lead to a detail screen; row 2 is already read.
        server = TestApi.start(mapOf(
            "posters.json" to """[{"id":"7","type":"movie","title":"Harbor"}]""",
            "notifications.json" to """[{"id":"1","title":"Harbor is out","body":"Watch now","route_type":"movie","post_id":"7"},
                {"id":"2","title":"Welcome","body":"Hello","is_read":true}]""",
        ))
        signIn()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // The list loads asynchronously, so the test waits until both rows have reached the
        // adapter.
        waitFor { screen.adapter.itemSource.size == 2 }
        // binding.bottomDivider is the list itself here: view holders are looked up on it below.
        val rows = screen.binding.bottomDivider
        // A RecyclerView creates no view holders until it has been measured and laid out; without
        // this, findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        // Tapping row 0 must both mark it read and start DetailActivity with its post_id, "7".
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(screen.adapter.itemSource[0].is_read)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component?.className)
        assertEquals("7", next.getStringExtra("post_id"))
        // The second row's picture that reads "Delete" removes that row.
        val delete = rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.action_button_2)!!
        // Child 1 of the button's parent is its label; comparing it with R.string.delete shows
        // that action_button_2 is the delete action before it is clicked.
        assertEquals(screen.getString(R.string.delete), ((delete.parent as ViewGroup).getChildAt(1) as TextView).text.toString())
        delete.performClick()
        // Only the first row's id is left after the second row is deleted.
        assertEquals(listOf("1"), screen.adapter.itemSource.map { it.id })
    }

    @Test
    fun markAllReadKeepsABroadcastReadOnTheNextLoad() {
        // The same data is served before and after the restart, and it never sets is_read, so the
        // server reports the broadcast as unread both times.
        val data = mapOf("notifications.json" to """[{"id":"1","kind":"broadcast","title":"Hello","body":"Hi"}]""")
        server = TestApi.start(data)
        signIn()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        waitFor { screen.adapter.itemSource.size == 1 }
        // This click on binding.emailLabel comes before the restart; the final assertion expects
        // the read state it leaves to survive a reload that reports the row unread.
        screen.binding.emailLabel.performClick()
        // A broadcast is everyone's: the server lists it unread again, the phone keeps it read.
        server!!.stop()
        server = TestApi.start(data)
        screen.refresh()
        // Refresh is asynchronous; loadingInProgress going false marks the end of the reload.
        waitFor { !screen.loadingInProgress }
        assertTrue(screen.adapter.itemSource.single().is_read)
    }

    @Test
    fun updateCheckAgainstTheLocalStandInIsRefusedAsNoPublicOrigin() {
        // Started with no data, so no update descriptor is served; the screen is expected to
        // settle on update_unavailable with its primary button still enabled.
        server = TestApi.start()
        val update = Robolectric.buildActivity(InternalUpdateActivity::class.java).setup().get()
        waitFor { update.message.text.toString() == update.getString(R.string.update_unavailable) }
        assertTrue(update.primary.isEnabled)
    }

    @Test
    fun proxiedRouteOpensThePolicyScreenWhichClosesOnceAllowed() {
        // The shadow connectivity manager lets the test give the active network an HTTP proxy,
        // which the policy reads as the route.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { setHttpProxy(ProxyInfo.buildDirectProxy("proxy.test", 8080)) })
        // A static switch shared by every test; it is set back to false at the end of this one.
        NetworkPolicyManager.enforced = true
        // Resuming an app screen makes it the policy's current screen (ActivityTracker mode 1), which checks the route.
        val host = Robolectric.buildActivity(StartupErrorActivity::class.java).setup().get()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(NetworkPolicyActivity::class.java.name, opened.component?.className)

        // Building the policy screen from the captured intent hands it the same extras the app
        // sent.
        val screen = Robolectric.buildActivity(NetworkPolicyActivity::class.java, opened).setup().get()
        // The status text names the proxy host that was found.
        assertTrue(screen.statusMessage!!.text.contains("proxy.test"))
        // Removing the proxy before the retry lets the next check pass, so the screen finishes.
        shadowOf(cm).setLinkProperties(network, LinkProperties())
        screen.retryButton.performClick()
        // Runs the work the retry posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        NetworkPolicyManager.enforced = false
    }

    @Test
    fun startupFailureOpensTheErrorScreenWithASupportReport() {
        // A non-null startupFailure makes the notification tap below open the error screen instead
        // of the movie route it carries.
        app.startupFailure = "java.lang.IllegalStateException: store"
        val tap = Intent(app, NotificationOpenActivity::class.java).putExtra("route_type", "movie").putExtra("post_id", "7")
        val open = Robolectric.buildActivity(NotificationOpenActivity::class.java, tap).setup().get()
        val error = shadowOf(open).nextStartedActivity
        assertEquals(StartupErrorActivity::class.java.name, error.component?.className)

        val screen = Robolectric.buildActivity(StartupErrorActivity::class.java, error).setup().get()
        // The error screen's layout is the first child of the content frame; its views are found
        // through it.
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        root.findViewWithTag<TextView>("garvenix_telegram_error_support").performClick()
        // The support action starts an activity whose data URI carries the report in its text
        // query parameter.
        val report = shadowOf(screen).nextStartedActivity.data!!.getQueryParameter("text")!!
        // The report is passed as the assertion message so a failure shows it in full.
        assertTrue(report, report.contains("runtime.startup"))
        app.startupFailure = null
    }

    @Test
    fun companionOpensOnlyForASignedInUserOverHttps() {
        // Without a stored user id the companion screen finishes at once.
        SessionStore.sp.edit().remove("user_id").commit()
        assertTrue(Robolectric.buildActivity(SahrawyActivity::class.java).setup().get().isFinishing)
        signIn()
        server = TestApi.start()
        // The stand-in speaks plain HTTP, which the companion page refuses.
        assertTrue(Robolectric.buildActivity(SahrawyActivity::class.java).setup().get().isFinishing)
        // Storing an https form of the server's base URL under saved_api_base_v2 and reloading
        // ServerConfigManager lets the companion page open.
        app.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server!!.baseUrl().replace("http:", "https:")).commit()
        com.garvenix.orgs.data.remote.ServerConfigManager.load(app)
        val companion = Robolectric.buildActivity(SahrawyActivity::class.java).setup().get()
        val web = shadowOf(companion.web)
        assertEquals(server!!.baseUrl().replace("http:", "https:").replace("/api/", "/companion-ai/index.html"), web.lastLoadedUrl)

        // The page finishes and asks the bridge for its start data, then for the microphone.
        web.webViewClient.onPageFinished(companion.web, companion.startUrl)
        // The page reaches native code through the bridge registered under this name; request
        // takes an id, an action name and a JSON argument.
        val bridge = web.getJavascriptInterface("SahrawyNative") as app.voice.CompanionJsBridge
        bridge.request("1", "init", "{}")
        // Each reply is evaluated as window.SahrawyReply with the request's id and a status, so
        // waiting for id 1 and status 200 shows the init call succeeded.
        waitFor { web.lastEvaluatedJavascript.orEmpty().startsWith("window.SahrawyReply(\"1\",200,") }
        bridge.request("2", "listen", "{}")
        waitFor { web.lastEvaluatedJavascript.orEmpty().startsWith("window.SahrawyReply(\"2\",200,") }
        // RECORD_AUDIO is not granted in this test, so listen has to ask for it.
        assertTrue(shadowOf(companion).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun companionHearsTheSpokenWordsAndTakesAudioFocusToSpeak() {
        signIn()
        server = TestApi.start()
        app.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server!!.baseUrl().replace("http:", "https:")).commit()
        com.garvenix.orgs.data.remote.ServerConfigManager.load(app)
        // The microphone is granted up front, so listen goes straight to the recogniser instead of
        // a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The device has a speech recogniser.
        val speech = android.content.ComponentName("speech", "speech.Service")
        // SpeechRecognizer finds a recogniser only through a service that declares
        // RecognitionService's interface; registering one makes recognition available here.
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        val companion = Robolectric.buildActivity(SahrawyActivity::class.java).setup().get()
        val web = shadowOf(companion.web)
        web.webViewClient.onPageFinished(companion.web, companion.startUrl)
        val bridge = web.getJavascriptInterface("SahrawyNative") as app.voice.CompanionJsBridge
        bridge.request("1", "listen", "{}")
        // The recogniser is created asynchronously after listen, so the test waits for Robolectric
        // to record one.
        waitFor { org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The shadow delivers results as a real recogniser would, in a bundle under
        // RESULTS_RECOGNITION; the text carries surrounding spaces.
        shadowOf(recognizer).triggerOnResults(android.os.Bundle().apply {
            putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("  marhaba  "))
        })
        shadowOf(Looper.getMainLooper()).idle()
        val heard = web.lastEvaluatedJavascript.orEmpty()
        // The evaluated script must carry a recognized event and the spoken words.
        assertTrue(heard, heard.contains("recognized") && heard.contains("marhaba"))

        // The welcome clip asks for transient focus on the music stream before it fetches its speech.
        bridge.request("2", "voice_speak", "{\"welcome\":true}")
        val audio = shadowOf(companion.getSystemService(android.media.AudioManager::class.java))
        // The focus request is made off the bridge call, so the test waits until the audio shadow
        // records it.
        waitFor { audio.lastAudioFocusRequest != null }
        val focus = audio.lastAudioFocusRequest
        // AUDIOFOCUS_GAIN_TRANSIENT asks for focus only for the length of the clip.
        assertEquals(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint)
    }

    @Test
    fun aVoiceTurnOnTheCompanionPageListensOnceTheMicrophoneIsAllowed() {
        // A fresh process: the account store is this start's (SessionStore outlives each test's Application).
        testing.AppStart.prepare()
        signIn()
        // The home feed has one section of itemsType sahrawy whose id 101 matches the only poster,
        // so row 0 of the home list becomes the companion card.
        server = TestApi.start(mapOf("posters.json" to """[{"id":"101","type":"movie","title":"Harbor"}]""",
            "home.json" to """[{"id":1,"title":"Companion","itemsType":"sahrawy","ids":["101"]}]"""))
        // The device has a speech recogniser.
        val speech = android.content.ComponentName("speech", "speech.Service")
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        // The launcher's splash opens the main screen, whose home feed shows the companion card; a tap opens the page.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, com.garvenix.orgs.ui.SplashActivity::class.java)
        val splash = Robolectric.buildActivity(com.garvenix.orgs.ui.SplashActivity::class.java, launch).setup().get()
        // Advances the main looper's clock by four seconds so the splash's delayed work runs and
        // starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        val main = Robolectric.buildActivity(com.garvenix.orgs.ui.MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Home sections load asynchronously; the card cannot be read until they are present.
        waitFor { (main.getFragment(0) as? app.home.HomeFragment)?.sections?.isNotEmpty() == true }
        // The companion page talks to the API over https.
        val tls = TestTls(server!!)
        try {
            val card = (main.getFragment(0) as app.home.HomeFragment).binding!!.recyclerView.rowAt(0) as app.voice.CompanionCardView
            card.getChildAt(0).performClick()
            val companion = Robolectric.buildActivity(SahrawyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val web = shadowOf(companion.web)
            web.webViewClient.onPageFinished(companion.web, companion.startUrl)
            (web.getJavascriptInterface("SahrawyNative") as app.voice.CompanionJsBridge).request("1", "listen", "{}")
            // listen without the microphone permission must first ask for it.
            waitFor { shadowOf(companion).lastRequestedPermission != null }
            // The user allows the microphone in the system's dialog, whose answer comes back to the page.
            val asked = shadowOf(companion).lastRequestedPermission
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            // Robolectric does not deliver the system dialog's answer, so the test grants the
            // permission and calls the result callback itself with the original request code.
            companion.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
            // The grant must make the page go on to listening, which shows as a recogniser being
            // created.
            waitFor { org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        } finally {
            tls.close()
        }
    }

    @Test
    fun companionChatIsSignedUnderTheRouteTokenAndItsReplyReachesThePage() {
        signIn()
        // A login made just now, as the account's sign-in records it.
        SessionStore.sp.edit().putLong("user_login_at", System.currentTimeMillis()).putLong("user_login_elapsed_v2", android.os.SystemClock.elapsedRealtime()).commit()
        // The second map gives the app a saved route token equal to the one the server's
        // companion.json returns.
        server = TestApi.start(mapOf("companion.json" to """{"route_token": "rt-chat-1"}"""), mapOf("saved_api_token_v2" to "rt-chat-1"))
        // Installs the test key store before SessionStore makes the install identity whose public
        // key the server is told to trust.
        TestKeyStore.install()
        val tls = TestTls(server!!)
        try {
            // The server is told to trust the install identity's public key, so it can accept the
            // signed chat request.
            server!!.trustInstallKey(SessionStore.getOrCreateInstallIdentity()!!.publicKey)
            val companion = Robolectric.buildActivity(SahrawyActivity::class.java).setup().get()
            val web = shadowOf(companion.web)
            web.webViewClient.onPageFinished(companion.web, companion.startUrl)
            val bridge = web.getJavascriptInterface("SahrawyNative") as app.voice.CompanionJsBridge
            bridge.request("1", "chat", "{\"message\":\"salam\"}")
            // The reply's prefix without a status is awaited, so an error reply also ends the wait
            // and reaches the assertion below.
            waitFor { web.lastEvaluatedJavascript.orEmpty().startsWith("window.SahrawyReply(\"1\",") }
            val reply = web.lastEvaluatedJavascript!!
            // The server's reply must come back to the page with status 200 and contain the chat
            // text.
            assertTrue(reply, reply.startsWith("window.SahrawyReply(\"1\",200,") && reply.contains("You said: salam"))
        } finally {
            tls.close()
        }
    }

    @Test
    fun notificationsListNeedsASessionAndKeepsItsRowsWhenARefreshFails() {
        server = TestApi.start(mapOf("notifications.json" to """[{"id":"1","title":"Hello","body":"Hi"}]"""))
        // Built before signIn, so no session exists.
        val signedOut = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // Signed out, versionLabel shows not_configured and nameLabel is visible.
        assertEquals(signedOut.getString(R.string.not_configured), signedOut.binding.versionLabel.text.toString())
        assertEquals(View.VISIBLE, signedOut.binding.nameLabel.visibility)

        signIn()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        waitFor { screen.adapter.itemSource.size == 1 }
        // With the server stopped, the refresh below fails.
        server!!.stop()
        screen.refresh()
        waitFor { !screen.loadingInProgress }
        // The failed refresh keeps the row it had, and switchContainer stays hidden.
        assertEquals(listOf("1"), screen.adapter.itemSource.map { it.id })
        assertEquals(View.GONE, screen.binding.switchContainer.visibility)
        // The server is already stopped, so the field is cleared and tearDown does not stop it
        // again.
        server = null
    }

    @Test
    fun policyBlocksOnlyWhenEnforcedAndNamesPrivateDnsBeforeAProxy() {
        // Any running screen serves as the policy's current screen.
        val host = Robolectric.buildActivity(StartupErrorActivity::class.java).setup().get()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setLinkProperties(cm.activeNetwork!!, LinkProperties().apply {
            setHttpProxy(ProxyInfo.buildDirectProxy("proxy.test", 8080))
            setPrivateDnsServerName("dns.test")
        })
        // A WeakReference, so the policy never keeps the screen alive.
        NetworkPolicyManager.currentActivity = WeakReference(host)
        NetworkPolicyManager.enforced = false
        NetworkPolicyManager.updatePolicy()
        // Not enforced, the same network starts no screen.
        assertEquals(null, shadowOf(host).nextStartedActivity)
        NetworkPolicyManager.enforced = true
        NetworkPolicyManager.updatePolicy()
        // With both a private DNS name and a proxy set, the result names private DNS and its host
        // first.
        assertEquals("private_dns", NetworkPolicyManager.lastResult!!.reason)
        assertEquals("dns.test", NetworkPolicyManager.lastResult!!.host)
        NetworkPolicyManager.enforced = false
        // Reset, and checked once more, so the policy's state does not carry into later tests.
        NetworkPolicyManager.updatePolicy()
    }

    @Test
    fun retryOnTheStartupErrorScreenClearsTheFailureAndStartsTheLauncherAgain() {
        app.startupFailure = "boom"
        val screen = Robolectric.buildActivity(StartupErrorActivity::class.java).setup().get()
        // The error screen itself is never sent to the error screen again.
        assertEquals(false, SupportReport.openStartupError(screen))
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The retry control is the last child of the error layout.
        root.getChildAt(root.childCount - 1).performClick()
        assertEquals(null, app.startupFailure)
        val launcher = shadowOf(screen).nextStartedActivity
        // The package's launch entry: one of its two launcher entries (the older app's and the newer app's splash).
        assertTrue(launcher.component?.className in setOf("com.garvenix.orgss.Server_MO.Activity.Splach_Screen", "com.garvenix.orgs.ui.SplashActivity"))
        // Once it has started the launcher again, the error screen closes itself.
        assertTrue(screen.isFinishing)
    }
}
