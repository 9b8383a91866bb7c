/*
 * Registers and signs in through RemoteRepository.auth against TestApi, then checks that the
 * session key it stores is what the session-only calls use. The test follows that key through
 * renewal and logout, where renewSession replaces the key and a caller still holding the old one
 * is told it is already renewed. A second test checks that a refused sign-in keeps its error code
 * and HTTP status, and that a stopped server reads as no connection.
 */
package com.garvenix.orgs.data.remote

import api.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** Sign-in, session renewal and the calls that need a session, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class SessionFlowTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestApi.start()
        // Clears a session key left over from an earlier test, so that sign-in starts with none.
        RemoteRepository.setSessionKey("")
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun signInRenewAndSignOut() = runBlocking {
        val form = mapOf("name" to "Rim", "email" to "rim@example.org", "username" to "rim@example.org", "password" to "secret1")
        // The email doubles as the username, and the login below uses it.
        assertTrue(RemoteRepository.auth("user/register", form, "rim@example.org", "").ok)
        val login = RemoteRepository.auth("user/login", mapOf("username" to "rim@example.org", "password" to "secret1"), "rim@example.org", "")
        assertTrue(login.ok)
        // The key stored by the login; renewal is checked against it.
        val first = RemoteRepository.getSessionKey()
        // registerDevice succeeds only while a session is held, as the signed-out calls further
        // down show.
        assertTrue(RemoteRepository.registerDevice("push-token"))

        // Renewing with the current key gives a new one.
        assertTrue(RemoteRepository.renewSession(first, true))
        val renewed = RemoteRepository.getSessionKey()
        assertNotEquals(first, renewed)
        // The renewed session is the one the API knows now.
        assertTrue(RemoteRepository.registerDevice("push-token"))
        // A caller that still holds the old session finds it renewed already.
        assertTrue(RemoteRepository.renewSession(first, false))
        assertEquals(renewed, RemoteRepository.getSessionKey())

        // After logout the session is gone: device registration fails, and so does a renewal with
        // the last key.
        RemoteRepository.logout("1", "")
        assertFalse(RemoteRepository.registerDevice("push-token"))
        assertFalse(RemoteRepository.renewSession(renewed, true))
    }

    @Test
    fun refusalsKeepTheirCodeAndStatus() = runBlocking {
        // An unknown user comes back as invalid_password with HTTP 401.
        val wrong = RemoteRepository.auth("user/login", mapOf("username" to "nobody", "password" to "x"), "nobody", "")
        assertFalse(wrong.ok)
        assertEquals("invalid_password", wrong.error)
        assertEquals(401, wrong.httpStatus)
        assertFalse(RemoteRepository.registerDevice("push-token"))

        // The server is stopped partway through, so the next sign-in cannot connect; tearDown's
        // second stop follows.
        server.stop()
        val offline = RemoteRepository.auth("user/login", mapOf("username" to "nobody", "password" to "x"), "nobody", "")
        assertEquals("no_connection", offline.error)
    }
}
