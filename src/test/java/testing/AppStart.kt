package testing

import android.content.Context
import app.library.LocalizedStrings
import app.library.SessionStore
import org.robolectric.RuntimeEnvironment

/** What GarveNixApp's start sets up for the screens, for tests that run under a plain Application. */
object AppStart {
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        LocalizedStrings.baseContext = app
        LocalizedStrings.appContext = LocalizedStrings.createLocalizedContext(app)
        // SessionStore.init takes the GarveNixApp itself; its preference store is needed here,
        SessionStore::class.java.getDeclaredField("sp").apply { isAccessible = true }
            .set(SessionStore, app.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE))
        // and the context its keystore key is made with, which a sign-in needs to keep the session.
        SessionStore::class.java.getDeclaredField("context").apply { isAccessible = true }.set(SessionStore, app)
    }
}
