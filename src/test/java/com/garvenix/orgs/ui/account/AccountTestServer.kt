package com.garvenix.orgs.ui.account

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** Starts the API stand-in with two accounts and points the app at it. */
object AccountTestServer {
    fun start(): ApiServer {
        val dir = Files.createTempDirectory("api").toFile()
        File(dir, "posters.json").writeText("""[{"id":"7","type":"movie","title":"Harbor"}]""")
        File(dir, "plans.json").writeText("""[{"id":"m1","name":"Monthly","price":3,"days":30}]""")
        File(dir, "points.json").writeText("""{"costs": {"download": 50}, "balances": {"kim": 80}, "bans": {"kim": "spam"}}""")
        val server = ApiServer(dir.toPath(), 0).start()
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", server.baseUrl()).commit()
        ServerConfigManager.load(context)
        return server
    }

    /** Registers an account through the app's account API; its session becomes the current one. */
    fun register(username: String, password: String) = runBlocking {
        val form = mapOf("name" to username, "email" to "$username@example.com", "username" to username, "password" to password)
        assertTrue(RemoteRepository.auth("user/register", form, "$username@example.com", "").ok)
    }

    /** Signs in through the app's account API; true when the server took the password. */
    fun signIn(username: String, password: String): Boolean = runBlocking {
        RemoteRepository.auth("user/login", mapOf("username" to username, "password" to password), username, "").ok
    }
}
