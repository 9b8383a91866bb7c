/*
 * Starts local site, remote-text and API servers and points the SiteHttp and ConfigLoader
 * properties at them. It then reaches two lists: the older Server_BN section list opened through
 * SiteFlow, and the newer HistoryActivity opened from the newer MainActivity's drawer. Both lists
 * must end up with height and rows. The finally block undoes the properties and the session and
 * stops the servers, since these are process-wide or hold ports.
 */
package sites

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgss.R
import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN
import hc.SiteHttp
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import n7.ConfigLoader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.server.RemoteFiles
import testing.TestApi
import testing.waitFor
import com.garvenix.orgs.ui.MainActivity as NewerMainActivity

/**
 * The older list screen's and the newer History's lists, reached from the start, take room on the
 * screen and lay out their rows (a placeholder view of the written layouts had taken all of it).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ListsLayoutTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Idles the main looper so pending layout passes run. It then requires a positive height and
     * at least one child view, which a list squeezed to zero height would fail even with items in
     * its adapter.
     */
    private fun assertLaysOutRows(list: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(list.height > 0)
        assertTrue(list.childCount > 0)
    }

    @Test
    fun theOlderListAndTheNewerHistoryLayOutTheirRows() {
        val site = SiteServer(Paths.get(javaClass.getResource("/sites/bn")!!.toURI()), 0)
        val remote = RemoteFiles(folder.root.toPath())
        // The API serves one poster, id 7, which is the post the history record below refers to.
        val api = TestApi.start(mapOf("posters.json" to """[{"id":"7","type":"movie","title":"Harbor"}]"""))
        try {
            System.setProperty(SiteHttp.HOST_PROPERTY, site.base())
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl())
            // The settings give the BN server one section, Cartoon, at cat/cartoon. The site map
            // passed to launch points the older app's site key at the local site.
            val settings = JSONObject().put("sections_bn", JSONArray().put(JSONObject().put("title", "Cartoon").put("detailUrl", "cat/cartoon")))
            val older = SiteFlow.launch(folder.root.toPath(), JSONObject().put("arabictoons", site.base()), settings)
            val list = Robolectric.buildActivity(List_Activity_BN::class.java, SiteFlow.openSection(older, R.id.name_server_bn)).setup().get()
            // Waits until the list has rows, since the section is fetched from the site, and only
            // then checks the layout.
            SiteFlow.await { SiteFlow.count(list, R.id.recyclerView) > 0 }
            assertLaysOutRows(list.findViewById<RecyclerView>(R.id.recyclerView)!!)

            // A signed-in user's watched title, in the newer History from the main screen's drawer.
            SessionStore.sp.edit().putString("user_id", "u1").commit()
            // The user id goes both into SessionStore's prefs and into RemoteRepository's session
            // key. The finally block resets both so later tests start signed out.
            RemoteRepository.setSessionKey("u1")
            // One record op for post 7, stamped with the current time, gives History exactly one
            // item, the count the wait below expects.
            runBlocking { RemoteRepository.applyHistory("""[{"op":"record","post_id":"7","request_id":"r1","at":${System.currentTimeMillis()}}]""") }
            val app = RuntimeEnvironment.getApplication()
            val main = Robolectric.buildActivity(NewerMainActivity::class.java, Intent(app, NewerMainActivity::class.java)).setup().get()
            // waitFor holds the test until the main screen reports startupContinued, before the
            // drawer is searched.
            waitFor { main.startupContinued }
            // Child 1 of the drawer layout is taken as the drawer panel. Its History entry is
            // found by its label text, not by an id.
            val panel = main.binding.drawerLayout.getChildAt(1) as android.view.ViewGroup
            (0 until panel.childCount).map { panel.getChildAt(it) }
                .first { it is TextView && it.text == main.getString(com.garvenix.orgs.R.string.shell_drawer_history) }.performClick()
            val next = shadowOf(main).nextStartedActivity
            assertEquals(HistoryActivity::class.java.name, next.component!!.className)
            val history = Robolectric.buildActivity(HistoryActivity::class.java, next).setup().get()
            // History loads its items asynchronously, so the test waits for the one recorded title
            // before checking the layout.
            waitFor { history.adapter.items.size == 1 }
            assertLaysOutRows(history.findViewById<RecyclerView>(com.garvenix.orgs.R.id.history_recycler)!!)
        } finally {
            RemoteRepository.setSessionKey("")
            SessionStore.sp.edit().remove("user_id").commit()
            System.clearProperty(SiteHttp.HOST_PROPERTY)
            System.clearProperty(ConfigLoader.BASE_PROPERTY)
            api.stop()
            remote.close()
            site.close()
        }
    }
}
