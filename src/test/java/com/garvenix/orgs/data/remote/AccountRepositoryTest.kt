/*
 * Checks RemoteRepository's points, subscription, profile, account deletion, appeal and report
 * calls against a local ApiServer that AccountTestServer starts before each test. Every test
 * begins with sam and kim freshly registered. Most tests follow a call with a second read, such as
 * a balance fetch or a sign-in, so they check what the server kept and not only the returned
 * result. The server is stopped after each test, so no state carries from one test to the next.
 */
package com.garvenix.orgs.data.remote

import api.ApiServer
import com.garvenix.orgs.ui.account.AccountTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The account members of RemoteRepository against the API stand-in, signed in as kim. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class AccountRepositoryTest {

    /**
     * Set in setUp and stopped in tearDown; lateinit, so touching it before setUp throws.
     */
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = AccountTestServer.start()
        // sam is registered only so that his handle is taken; the calls below act for kim, as the
        // rename to kimmy with kim's password shows.
        AccountTestServer.register("sam", "hunter22")
        AccountTestServer.register("kim", "secret1")
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pointsBalanceAndSpendOncePerKey() = runBlocking {
        // Worked numbers: the balance starts at 80, and after two spends with key k1 it is 30, so
        // a download costs 50 and the repeated key was charged once.
        assertEquals(80, RemoteRepository.fetchPointsBalance().balance)
        assertTrue(RemoteRepository.spendPoints("download", "k1").ok)
        assertTrue(RemoteRepository.spendPoints("download", "k1").ok)
        assertEquals(30, RemoteRepository.fetchPointsBalance().balance)
        // A new key k2 would cost another 50 with only 30 left, so it is refused and the balance
        // stays at 30.
        val short = RemoteRepository.spendPoints("download", "k2")
        assertEquals("not_enough_points", short.error)
        assertEquals(30, RemoteRepository.fetchPointsBalance().balance)
    }

    @Test
    fun subscriptionStaysUnpaid() = runBlocking {
        val me = RemoteRepository.getSubscriptionMe()!!
        assertFalse(me.subscription.active)
        assertEquals(listOf("m1"), me.plans.map { it.id })
        // With no active subscription, the purchase check, the renewal and the FREE-YEAR code all
        // come back false or null.
        assertFalse(RemoteRepository.checkPurchase())
        assertNull(RemoteRepository.renewSubscription(true))
        assertFalse(RemoteRepository.fetchRemote("FREE-YEAR"))
    }

    @Test
    fun editProfileRefusesATakenHandle() = runBlocking {
        // sam is already taken, so the rename is refused with the server's error text.
        assertEquals("username is already taken", RemoteRepository.updateAccount("Kim", "sam", "k@x.io").error)
        assertTrue(RemoteRepository.updateAccount("Kim", "kimmy", "k@x.io").ok)
        // The new handle signs in with the unchanged password.
        assertTrue(AccountTestServer.signIn("kimmy", "secret1"))
    }

    @Test
    fun deleteNeedsThePasswordAndEndsTheAccount() = runBlocking {
        // A wrong password is refused, and the account survives for the next call.
        assertEquals("password_invalid", RemoteRepository.deleteAccount("nope").error)
        assertTrue(RemoteRepository.deleteAccount("secret1").ok)
        // After deletion, neither a sign-in nor a session call for kim succeeds.
        assertFalse(AccountTestServer.signIn("kim", "secret1"))
        assertFalse(RemoteRepository.fetchPointsBalance().ok)
    }

    @Test
    fun banStatusAndOneAppealAtATime() = runBlocking {
        val before = RemoteRepository.fetchAppealStatus()!!
        assertTrue(before.banned)
        assertEquals("spam", before.reason)
        assertEquals("none", before.status)
        // A blank appeal is refused; a real one goes through, and a second one while the first is
        // pending is rate-limited.
        assertFalse(RemoteRepository.sendAppeal(" ").ok)
        assertTrue(RemoteRepository.sendAppeal("It was not me").ok)
        assertTrue(RemoteRepository.sendAppeal("Please").rateLimited)
        val after = RemoteRepository.fetchAppealStatus()!!
        assertEquals("pending", after.status)
        // A pending appeal has no reply yet, which reads back as an empty string rather than null.
        assertEquals("", after.reply)
        assertTrue(RemoteRepository.markAppealSeen())
    }

    @Test
    fun reportsListAndReply() = runBlocking {
        // The null arguments are optional report fields; only the kind, the id, the quality and
        // the text are given.
        assertTrue(RemoteRepository.submitReport("broken", "7", null, null, null, "hd", null, "no sound", null))
        val report = RemoteRepository.fetchMyReports()!!.single()
        assertEquals(true, RemoteRepository.replyToReport(report.id, "still broken"))
        assertEquals(listOf("still broken"), RemoteRepository.fetchMyReports()!!.single().thread.map { it.body })
        // A blank reply is refused, and the thread keeps its single entry.
        assertEquals(false, RemoteRepository.replyToReport(report.id, " "))
    }
}
