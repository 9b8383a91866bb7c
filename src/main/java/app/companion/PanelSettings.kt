/*
 * Keeps home-screen settings from the panel and refreshes them on demand. refreshSettings runs
 * under a mutex and reuses the current value when the server key is unchanged and the last attempt
 * is under 30 seconds old. Otherwise it fetches, parses a schema 1 JSON body and swaps in a new
 * Config, while get returns the latest value without locking.
 */
package app.companion

import android.os.SystemClock
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.Panel
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * إعدادات الشاشة الرئيسية الواردة من اللوحة.
 */
object PanelSettings {

    /**
     * Volatile so get() on any thread sees the latest Config written inside the lock; holds
     * built-in defaults with available = false until a schema 1 response is parsed.
     */
    @Volatile
    internal var settings = Config(
        available = false,
        name = "سهراوي",
        drawer = true,
        home = true,
        removed = false,
        after = "continue",
        motion = true,
        references = true,
        homeTitle = "سهراوي يظبّط سهرتك",
        homeSubtitle = "فيلم، مسلسل أو أنمي… على مزاجك.",
        homeEyebrow = "صاحب سهرتك",
        motionStyle = "lively"
    )

    /**
     * Lets only one refresh fetch at a time, and keeps lastKey and lastFetchTime read and written
     * only under the lock.
     */
    private val mutex: Mutex = Mutex()

    private var lastKey: String = ""

    /**
     * elapsedRealtime of the last attempt; 0 means none yet, which forces the first call to fetch.
     */
    private var lastFetchTime: Long = 0L

    fun get(): Config = settings

    suspend fun refreshSettings(): Config {
        return mutex.withLock {
            val currentTime: Long = SystemClock.elapsedRealtime()

            val currentKey: String = ServerConfigManager.apiConfig.currentKey()

            // نفس المفتاح وخلال 30 ثانية من آخر طلب: نعيد الإعدادات المحفوظة
            if (lastKey == currentKey && lastFetchTime > 0L && currentTime - lastFetchTime < 30000L) {
                return@withLock settings
            }

            // Recorded before the request, so a failed or non-200 attempt also counts: after a
            // failure at 10,000 ms, calls with the same key up to 39,999 ms return the old
            // settings without retrying.
            lastKey = currentKey
            lastFetchTime = currentTime

            try {
                val res: Panel.Res = ApiClient.fetchSettings()

                if (res.code == 200) {
                    val root = JSONObject(res.body)

                    // Any other schema, or a non-200 code, leaves settings unchanged;
                    // getJSONObject throws if "settings" is absent, which lands in the catch
                    // below.
                    if (root.optInt("schema") == 1) {
                        val obj: JSONObject = root.getJSONObject("settings")

                        // Text fields are clipped with take: name to 40 chars, title 60, subtitle
                        // 120, eyebrow 50, so a 75-char title keeps its first 60; homeCardAfter
                        // and motionStyle are stored unclipped.
                        val name: String = obj.optString("name", "سهراوي").take(40)

                        val showDrawer: Boolean =
                            obj.optBoolean("showDrawer", true)

                        val homeCardEnabled: Boolean =
                            obj.optBoolean("homeCardEnabled", true)

                        val homeCardRemoved: Boolean =
                            obj.optBoolean("homeCardRemoved", false)

                        val homeCardAfter: String =
                            obj.optString("homeCardAfter", "continue")

                        val motionEnabled: Boolean =
                            obj.optBoolean("motionEnabled", true)

                        val workReferencesEnabled: Boolean =
                            obj.optBoolean("workReferencesEnabled", true)

                        val homeTitle: String =
                            obj.optString("homeTitle", "سهراوي يظبّط سهرتك").take(60)

                        val homeSubtitle: String =
                            obj.optString(
                                "homeSubtitle",
                                "فيلم، مسلسل أو أنمي… على مزاجك."
                            ).take(120)

                        val homeEyebrow: String =
                            obj.optString("homeEyebrow", "صاحب سهرتك").take(50)

                        val motionStyle: String =
                            obj.optString("motionStyle", "lively")

                        // Built in full and assigned once, so readers never see a half-updated
                        // Config.
                        settings = Config(
                            available = true,
                            name = name,
                            drawer = showDrawer,
                            home = homeCardEnabled,
                            removed = homeCardRemoved,
                            after = homeCardAfter,
                            motion = motionEnabled,
                            references = workReferencesEnabled,
                            homeTitle = homeTitle,
                            homeSubtitle = homeSubtitle,
                            homeEyebrow = homeEyebrow,
                            motionStyle = motionStyle
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation still propagates; any other exception keeps
                // the previous settings.
                throw cancelled
            } catch (exception: Exception) {
                // تجاهل بهدوء: تبقى الإعدادات السابقة.
            }

            settings
        }
    }
}
