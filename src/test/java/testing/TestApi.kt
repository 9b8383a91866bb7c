package testing

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment

/** Starts the API stand-in from the given data files and points the app's settings at it. */
object TestApi {
    fun start(files: Map<String, String> = emptyMap(), prefs: Map<String, Any> = emptyMap()): ApiServer {
        TestTls.trust()
        val dir = Files.createTempDirectory("api").toFile()
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        val server = ApiServer(dir.toPath(), 0).start()
        val context: Context = RuntimeEnvironment.getApplication()
        val editor = context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server.baseUrl())
        prefs.forEach { (key, value) -> if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString()) }
        editor.commit()
        ServerConfigManager.load(context)
        return server
    }
}

/** Has the stand-in also serve HTTPS (TestTls's key) and points the app's route setting there. */
fun TestApi.https(server: ApiServer): ApiServer {
    server.https(TestTls.serverContext())
    val context: Context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit().putString("saved_api_base_v2", server.httpsBaseUrl()).commit()
    ServerConfigManager.load(context)
    return server
}
