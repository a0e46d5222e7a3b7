/*
 * Tests sign-in, subscription provisioning, token refresh and logout against a StandInServer that
 * knows two users, with q still pending approval. Each test installs a fresh WorkManager that uses
 * a synchronous executor. Work enqueued by SubscriptionUpdater can therefore be looked up by
 * unique name and run on demand through the test driver. The dr_auth store is read directly to
 * check which keys a session leaves behind.
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.AngApplication
import com.belvetec.ang.enums.EConfigType
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AuthSubscriptionTest {
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server;
     * tearDown stops it.
     */
    private val server = StandInServer(
        mapOf("u" to "p", "q" to "p"), pending = setOf("q"),
        whitelistNodes = listOf("W1" to true, "W2" to false), vpnNodes = listOf("V1" to true)
    ).start()
    private val auth = MMKV.mmkvWithID("dr_auth")

    @Before
    fun setUp() {
        // Clearing the delegate first drops a WorkManager left from an earlier test, so the helper
        // installs a new one.
        WorkManagerImpl.setDelegate(null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        MmkvManager.encodeSettings("pref_auth_url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        // This test's work database is closed before the instance is forgotten.
        @Suppress("DEPRECATION")
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
    }

    private fun subs() = MmkvManager.decodeSubscriptions()
    /**
     * single() fails unless exactly one work exists under that unique name.
     */
    private fun work(id: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("subscription_updater_$id").get().single()

    /**
     * Polls for up to 10 seconds every 20 ms without idling the main looper, so it only suits
     * conditions changed by worker threads.
     */
    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Wrong, empty and pending sign-ins fail with their key and leave no session. */
    @Test
    fun loginFailuresStoreNothing() {
        // An empty login and password fail with the same key as a wrong password; the pending user
        // fails with its own key.
        listOf(Triple("u", "x", "invalid_credentials"), Triple("", "", "invalid_credentials"), Triple("q", "p", "pending_approval"))
            .forEach { (l, p, key) -> assertEquals(key, AuthManager.login(l, p).exceptionOrNull()?.message) }
        // All three attempts reach the server, so even the empty input is sent.
        assertEquals(3, server.hits("/auth/login"))
        assertFalse(AuthManager.isLoggedIn())
        listOf("dr_jwt", "dr_refresh", "dr_logged_in").forEach { assertFalse(auth.containsKey(it)) }
        assertNull(AuthManager.getValidToken())
    }

    /** Sign-in provisions both subscriptions with their refresh work; tokens refresh; the worker re-imports; logout clears. */
    @Test
    fun signInProvisionsRefreshesAndLogsOut() {
        assertTrue(AuthManager.login("u", "p").isSuccess)
        assertTrue(AuthManager.isLoggedIn())
        AuthManager.ensureSubscription()
        // Maps each subscription's remarks to the guid that AuthManager created. Before that it
        // checks that the nodes, in order, are local VLESS profiles tied to that subscription and
        // that its refresh work is enqueued.
        val ids = listOf("ЦС — VPN" to listOf("V1"), "ЦС — Whitelist" to listOf("W1", "W2")).map { (remarks, nodes) ->
            val id = subs().single { it.subscription.remarks == remarks }.guid
            val profiles = MmkvManager.decodeServerList(id).map { MmkvManager.decodeServerConfig(it)!! }
            assertEquals(nodes, profiles.map { it.remarks })
            profiles.forEach {
                assertEquals(EConfigType.VLESS, it.configType)
                assertEquals(id, it.subscriptionId)
                assertEquals("127.0.0.1", it.server)
                assertTrue(it.serverPort!!.toInt() > 0)
            }
            assertEquals(WorkInfo.State.ENQUEUED, work(id).state)
            id
        }
        val (vpn, wl) = ids
        assertTrue(AuthManager.isWhitelistSubscription(wl) && !AuthManager.isWhitelistSubscription(vpn))
        // Tokens that are still fresh trigger no refresh.
        assertEquals(0, server.hits("/auth/refresh"))

        // A second ensureSubscription with both subscriptions present changes neither guids nor
        // server lists, and fetches nothing: the subscription endpoint count stays at one.
        val state = { subs().map { it.guid } to ids.map { MmkvManager.decodeServerList(it) } }
        val before = state()
        AuthManager.ensureSubscription()
        assertEquals(before, state())
        assertEquals(1, server.hits("/subscription_persistant"))

        // A negative TTL makes the server issue a token that is already expired; the TTL is
        // restored so later tokens are fresh.
        server.tokenTtlSeconds = -120
        val stale = AuthManager.login("u", "p").getOrThrow()
        server.tokenTtlSeconds = 3600
        val old = MmkvManager.decodeServerList(vpn)
        val job = work(vpn).id
        // Meeting the constraints and the period delay runs the VPN UpdateTask at once. Its import
        // has to refresh the expired session token first, which gives one refresh hit and a second
        // subscription fetch; the list then holds new guids for the same V1 node.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(job); setPeriodDelayMet(job) }
        waitFor { MmkvManager.decodeServerList(vpn).let { it.size == 1 && it != old } && work(vpn).state == WorkInfo.State.ENQUEUED }
        assertEquals(1, server.hits("/auth/refresh"))
        assertEquals(2, server.hits("/subscription_persistant"))
        assertEquals("V1", MmkvManager.decodeServerConfig(MmkvManager.decodeServerList(vpn)[0])!!.remarks)

        // With the stale pair written back, getValidToken makes one more refresh attempt, returns
        // null, and clears both tokens and the logged-in state.
        auth.encode("dr_jwt", stale.token)
        auth.encode("dr_refresh", stale.refresh)
        assertNull(AuthManager.getValidToken())
        assertEquals(2, server.hits("/auth/refresh"))
        assertFalse(auth.containsKey("dr_jwt") || auth.containsKey("dr_refresh") || AuthManager.isLoggedIn())

        val guids = ids.flatMap { MmkvManager.decodeServerList(it) }
        // Logout leaves only the Default subscription, deletes every imported profile and cancels
        // both refresh works.
        AuthManager.logout()
        assertEquals(listOf("Default"), subs().map { it.subscription.remarks })
        assertTrue(guids.all { MmkvManager.decodeServerConfig(it) == null })
        ids.forEach { assertEquals(WorkInfo.State.CANCELLED, work(it).state) }
        assertFalse(AuthManager.isLoggedIn())
    }
}
