/*
 * Tests the bridge flow, which chains a Whitelist entry node to a VPN exit node, against a
 * StandInServer whose nodes can be switched on or off with setNodeUp. buildAndActivateBridge is
 * called with a collector for its progress lines. The tests check the stored PROXYCHAIN profile,
 * the selected server and the saved bridge guid. The pure helpers for node choice, error paths and
 * guid reuse are driven with plain ProfileItems and lambdas that return fixed pings.
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.BridgeBuilderManager.BridgeResult
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class BridgeBuilderManagerTest {
    /**
     * A getter, so each use reads the application context of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AngApplication>()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer(
            users = mapOf("u" to "p"),
            whitelistNodes = listOf("W1" to false, "W2" to true),
            vpnNodes = listOf("V1" to false, "V2" to true),
        ).start()
        MmkvManager.encodeSettings("pref_auth_url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Signing in and provisioning both subscriptions must come before any bridge can be built.
     */
    private fun signIn() {
        AuthManager.login("u", "p").getOrThrow()
        AuthManager.ensureSubscription()
    }

    /**
     * Appends to lines are synchronized on the list itself; the callback's first argument is
     * ignored.
     */
    private fun build(lines: MutableList<String> = mutableListOf()) =
        runBlocking { BridgeBuilderManager.buildAndActivateBridge(app) { _, s -> synchronized(lines) { lines += s } } }

    /**
     * Throws when no profile has those remarks.
     */
    private fun node(remarks: String) = SettingsManager.getServerViaRemarks(remarks)!!

    private fun vless(remarks: String, type: EConfigType = EConfigType.VLESS) =
        ProfileItem.create(type).apply { this.remarks = remarks }

    /** Signed in, the connect flow picks W2 ➔ V2, stores and selects the bridge, and reuses its guid. */
    @Test
    fun buildsAndActivatesBridge() {
        signIn()
        val lines = mutableListOf<String>()
        // The cast fails the test unless the result is Success.
        val r = build(lines) as BridgeResult.Success
        assertEquals("W2", r.entryNode.remarks)
        assertEquals("V2", r.exitNode.remarks)
        assertTrue(lines.any { it.startsWith("// ТЕСТ WHITELIST") })
        assertTrue(lines.any { it.startsWith("// ПРОВЕРКА ЦЕПОЧКИ") })
        assertEquals("// МОСТ АКТИВЕН: W2 ➔ V2", lines.last())
        // The bridge is saved under this setting as a PROXYCHAIN profile whose hops are the entry
        // and exit remarks in that order, and that profile is selected.
        val guid = MmkvManager.decodeSettingsString("pref_auto_bridge_guid")!!
        val p = MmkvManager.decodeServerConfig(guid)!!
        assertEquals(EConfigType.PROXYCHAIN, p.configType)
        assertEquals("W2,V2", p.proxyChainProfiles)
        assertEquals(guid, MmkvManager.getSelectServer())
        // A second build reuses the same guid instead of creating another profile.
        assertTrue(build() is BridgeResult.Success)
        assertEquals(guid, MmkvManager.decodeSettingsString("pref_auto_bridge_guid"))
        assertEquals(guid, MmkvManager.getSelectServer())
    }

    /** No subscriptions, or no working VPN node: an error, no new selection, and a saved bridge kept as it was. */
    @Test
    fun buildFailsWithoutSubscriptionsOrWorkingChain() {
        // Before sign-in there are no subscriptions, so the build ends in an error.
        assertTrue((build() as BridgeResult.Error).message.contains("не найдены"))
        signIn()
        // With V2 down no chain works; the failure selects nothing and saves no guid.
        server.setNodeUp("V2", false)
        assertTrue((build() as BridgeResult.Error).message.contains("Ни один мост"))
        assertNull(MmkvManager.getSelectServer())
        assertNull(MmkvManager.decodeSettingsString("pref_auto_bridge_guid"))
        server.setNodeUp("V2", true)
        assertTrue(build() is BridgeResult.Success)
        // After a successful bridge, taking W2 and V2 down leaves the earlier W2,V2 profile
        // selected and unchanged even though W1 is now up.
        listOf("W1" to true, "W2" to false, "V2" to false).forEach { (n, up) -> server.setNodeUp(n, up) }
        assertTrue(build() is BridgeResult.Error)
        assertEquals("W2,V2", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.proxyChainProfiles)
    }

    /** Speed-test configs: failures give status false; a chain dials the exit through the entry. */
    @Test
    fun speedtestConfigForChains() {
        signIn()
        // The status is false for an unknown guid, for a CUSTOM profile and for a chain with an
        // unknown hop.
        assertFalse(CoreConfigManager.getV2rayConfig4Speedtest(app, "missing").status)
        MmkvManager.encodeServerConfig("c", vless("C", EConfigType.CUSTOM))
        assertFalse(CoreConfigManager.getV2rayConfig4Speedtest(app, "c").status)
        val chain = { hops: String -> MmkvManager.encodeServerConfig("ch", vless("X", EConfigType.PROXYCHAIN).apply { proxyChainProfiles = hops })
            CoreConfigManager.getV2rayConfig4Speedtest(app, "ch") }
        assertFalse(chain("W2,NOPE").status)
        val cfg = chain("W1,V2")
        assertTrue(cfg.status)
        // W1 was started down, so measuring through W1,V2 gives -1 even though the config builds.
        assertEquals(-1L, CoreNativeManager.measureOutboundDelay(cfg.content, BridgeBuilderManager.YOUTUBE_TEST_URL))
        val outs = JSONObject(cfg.content).getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Reads the port of the first vnext entry in the outbound with the given tag.
        val port = { tag: String -> outs.first { it.getString("tag") == tag }.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port") }
        assertEquals(node("V2").serverPort!!.toInt(), port("proxy"))
        // The exit outbound tagged proxy names, in proxySettings, the tag of the outbound it dials
        // through; that outbound must carry W1's port.
        val via = outs.first { it.getString("tag") == "proxy" }.getJSONObject("proxySettings").getString("tag")
        assertEquals(node("W1").serverPort!!.toInt(), port(via))
        // With both hops up the delay is positive, even with an empty test URL.
        assertTrue(CoreNativeManager.measureOutboundDelay(chain("W2,V2").content, "") > 0)
    }

    /** Node choice, bridge error paths, the VLESS-only exit and guid reuse. */
    @Test
    fun bridgeRules() {
        val a = vless("a"); val b = vless("b"); val c = vless("c")
        // b and c tie at 7 and b, earlier in the list, wins; a's 0 is not taken as fastest, and
        // when every ping is -1 the result is null.
        val pings = mapOf(a to 0L, b to 7L, c to 7L)
        assertSame(b, BridgeBuilderManager.findFastestNode(listOf(a, b, c)) { pings[it]!! })
        assertNull(BridgeBuilderManager.findFastestNode(listOf(a, b)) { -1L })
        val ok = { _: ProfileItem, _: ProfileItem -> true }
        // err runs findWorkingBridge with every node returning the same ping and every chain check
        // passing, and returns the error message.
        fun err(wl: List<ProfileItem>, vpn: List<ProfileItem>, ping: Long) =
            (BridgeBuilderManager.findWorkingBridge(wl, vpn, { ping }, ok) as BridgeResult.Error).message
        // An empty whitelist, an entry ping of -1 and an exit list with only HYSTERIA2 each give
        // their own error message.
        assertTrue(err(emptyList(), listOf(c), 5).contains("пуст"))
        assertTrue(err(listOf(a), listOf(c), -1).contains("не отвечает"))
        assertTrue(err(listOf(a), listOf(vless("h", EConfigType.HYSTERIA2)), 5).contains("VLESS"))
        // buildBridgeProfile rejects a non-VLESS exit by throwing IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            BridgeBuilderManager.buildBridgeProfile(a, vless("h", EConfigType.HYSTERIA2))
        }
        // The saved guid is kept only when the predicate accepts it; a rejected, empty or null
        // guid yields a new non-blank one.
        assertEquals("g", BridgeBuilderManager.getOrGenerateBridgeGuid("g") { true })
        val fresh = BridgeBuilderManager.getOrGenerateBridgeGuid("g") { false }
        assertNotEquals("g", fresh)
        assertNotEquals(fresh, BridgeBuilderManager.getOrGenerateBridgeGuid("") { true })
        assertTrue(BridgeBuilderManager.getOrGenerateBridgeGuid(null) { true }.isNotBlank())
    }
}
