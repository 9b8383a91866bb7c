/*
 * Writes the given files into a new temp directory and starts an ApiServer on them. It saves the
 * server's base URL and any extra settings in the app's preferences, reloads ServerConfigManager,
 * and leaves the returned server running for the caller.
 */
package testing

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment

/** Starts the API stand-in from the given data files (text, or bytes) and points the app's settings at it. */
object TestApi {
    fun start(files: Map<String, Any> = emptyMap(), prefs: Map<String, Any> = emptyMap()): ApiServer {
        val dir = Files.createTempDirectory("api").toFile()
        // A ByteArray is written as bytes; any other value is written as its toString text.
        files.forEach { (name, data) -> if (data is ByteArray) File(dir, name).writeBytes(data) else File(dir, name).writeText(data.toString()) }
        val server = ApiServer(dir.toPath(), 0).start()
        val context: Context = RuntimeEnvironment.getApplication()
        val editor = context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server.baseUrl())
        // Booleans are stored as booleans and everything else as its string, so 3 is stored as
        // "3".
        prefs.forEach { (key, value) -> if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString()) }
        editor.commit()
        // Runs after commit, so the stored values are in place when it loads.
        ServerConfigManager.load(context)
        return server
    }
}
