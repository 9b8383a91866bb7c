package com.garvenix.orgs.ui.account

import api.ApiServer
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import testing.TestApi

/** Starts the API stand-in with two accounts and points the app at it. */
object AccountTestServer {
    fun start(): ApiServer {
        return TestApi.start(
            mapOf(
                "posters.json" to """[{"id":"7","type":"movie","title":"Harbor"}]""",
                "plans.json" to """[{"id":"m1","name":"Monthly","price":3,"days":30}]""",
                "points.json" to """{"costs": {"download": 50}, "balances": {"kim": 80}, "bans": {"kim": "spam"}}"""
            )
        )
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
