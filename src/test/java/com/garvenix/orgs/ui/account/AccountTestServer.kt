package com.garvenix.orgs.ui.account

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Starts the API stand-in with two accounts and points the app at it. */
object AccountTestServer {
    fun start(): ApiServer {
        val dir = Files.createTempDirectory("api").toFile()
        File(dir, "posters.json").writeText("""[{"id":"7","type":"movie","title":"Harbor"}]""")
        File(dir, "plans.json").writeText("""[{"id":"m1","name":"Monthly","price":3,"days":30}]""")
        File(dir, "points.json").writeText("""{"download": 50}""")
        File(dir, "users.json").writeText(
            """[{"id":"u1","name":"Kim Lee","username":"kim","email":"kim@example.com","password":"secret1","points":80},
                {"id":"u2","name":"Sam","username":"sam","email":"sam@example.com","password":"hunter22","points":0}]"""
        )
        val server = ApiServer(dir.toPath(), 0).start()
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server.baseUrl()).commit()
        ServerConfigManager.load(context)
        return server
    }

    /** The status of a login with these credentials, as the server answers it. */
    fun loginStatus(server: ApiServer, login: String, password: String): Int {
        val c = URL(server.baseUrl() + "user/login/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("username=$login&password=$password".toByteArray()) }
        if (c.responseCode == 200) {
            RemoteRepository.setSessionKey(JSONObject(c.inputStream.reader().readText()).getString("session_key"))
        }
        return c.responseCode
    }
}
