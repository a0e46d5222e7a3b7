/*
 * Tests carrier detection and carrier telemetry. CarrierHelper.normalize maps operator codes and
 * names to carrier keys, and the carrier is read only when cellular is the only transport.
 * CarrierTelemetryManager reports Whitelist nodes, fetches and broadcasts the carrier map,
 * debounces repeats, and queues failed reports in dr_telemetry until flushPendingReports. Networks
 * and the operator are set through Robolectric shadows, and the StandInServer records reports and
 * hit counts.
 */
package com.belvetec.ang.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.MessageUtil
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandInServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CarrierTelemetryTest {
    private val app get() = ApplicationProvider.getApplicationContext<AngApplication>()
    private lateinit var server: StandInServer
    /**
     * Pending reports are a string set of remarks, colon, carrier-key entries; the set is read
     * fresh on each access.
     */
    private val queue get() = MMKV.mmkvWithID("dr_telemetry").decodeStringSet("dr_pending_reports").orEmpty()

    @Before
    fun setUp() {
        server = StandInServer(users = emptyMap()).start()
        MmkvManager.encodeSettings("pref_telemetry_url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Replaces every shadow network with one connected network per transport, with ids from 1 and
     * capabilities of that transport only; calling it with no arguments leaves no network at all.
     */
    private fun net(vararg transports: Int) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.clearAllNetworks()
        transports.forEachIndexed { i, t ->
            val n = ShadowNetwork.newInstance(i + 1)
            cm.addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, t, 0, true, true))
            cm.setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(t) })
        }
    }

    /**
     * Makes cellular the only network and sets the operator code the carrier is derived from.
     */
    private fun cellular(op: String) {
        net(TRANSPORT_CELLULAR)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperator(op)
    }

    /**
     * Each poll also idles the main looper so broadcasts queued for the receiver get delivered.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Codes and names of every carrier family, T-Mobile and Yota winning over later ones. */
    @Test
    fun normalizeMapsCarriers() {
        // Each pair maps an operator code to its expected key, and both the empty code and unknown
        // codes give other; the input is passed as the assertion message, so a failure names it.
        mapOf("25001" to "mts", "25034" to "mts", "25002" to "megafon", "25099" to "beeline", "25028" to "beeline",
            "25020" to "t2", "25039" to "t2", "25062" to "tmobile", "25011" to "yota", "25003" to "other", "" to "other",
        ).forEach { (op, c) -> assertEquals(op, c, CarrierHelper.normalize(op, "", "", "")) }
        // The names go in the fifth argument with every other argument empty; case and script
        // variants of one family map to the same key.
        mapOf("MTS RUS" to "mts", "МегаФон" to "megafon", "Билайн" to "beeline", "Tele2" to "t2", "T2" to "t2",
            "T-Bank" to "tmobile", "Т Банк" to "tmobile", "T_Bank" to "tmobile", "t_mobile" to "tmobile",
            "Тинькофф" to "tmobile", "YOTA" to "yota", "Йота" to "yota", "Unknown" to "other",
        ).forEach { (name, c) -> assertEquals(name, c, CarrierHelper.normalize("", "", "", "", listOf(name))) }
        // A code in the second argument alone, or a key in the fourth alone, is enough.
        assertEquals("mts", CarrierHelper.normalize("", "25001", "", ""))
        assertEquals("beeline", CarrierHelper.normalize("", "", "", "beeline"))
        // A name here outweighs a code and key of another carrier, and a fourth-argument key
        // outweighs a matching code and third argument for another carrier.
        assertEquals("tmobile", CarrierHelper.normalize("25020", "", "t2", "", listOf("T-Mobile")))
        assertEquals("yota", CarrierHelper.normalize("25002", "25002", "megafon", "yota"))
    }

    /** The carrier is read only on cellular; any Wi-Fi network means none, and no report. */
    @Test
    fun carrierOnlyOnCellular() {
        // With only cellular present, the operator code gives the carrier key.
        cellular("25002")
        assertTrue(CarrierHelper.isCellularActive(app))
        assertEquals("megafon", CarrierHelper.getCurrentCarrier(app))
        net(TRANSPORT_CELLULAR, TRANSPORT_WIFI)
        assertFalse(CarrierHelper.isCellularActive(app))
        assertNull(CarrierHelper.getCurrentCarrier(app))
        CarrierTelemetryManager.reportSuccess(app, "R2")
        // Having no network at all also counts as not cellular.
        net()
        assertFalse(CarrierHelper.isCellularActive(app))
        // The sleep gives any background send time to reach the server before asserting that none
        // did.
        Thread.sleep(300)
        assertEquals(0, server.hits("/keys/carrier-report"))
    }

    /** A report reaches the server, the map is fetched, stored and announced; a repeat is debounced. */
    @Test
    fun reportFetchesMapAndIsDebounced() {
        cellular("25001")
        val got = mutableListOf<Int>()
        // The receiver is registered as not exported, which matches the package-scoped broadcast
        // from MessageUtil, and records each message key.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got += i.getIntExtra(MessageUtil.EXTRA_KEY, 0) }
        }, IntentFilter(MessageUtil.ACTION_MSG_UI), Context.RECEIVER_NOT_EXPORTED)
        CarrierTelemetryManager.reportSuccess(app, "R1")
        // Reporting and fetching the map run off the test thread; waiting for this broadcast
        // ensures the map is stored before the reads below.
        waitFor { 72 in got }
        assertEquals(listOf("R1" to "mts"), server.reports.toList())
        assertEquals(listOf("mts"), CarrierTelemetryManager.getCarriersForServer("R1"))
        // An unknown server gives an empty list, not null.
        assertEquals(emptyList<String>(), CarrierTelemetryManager.getCarriersForServer("R0"))
        // A second report for the same server right away is not sent: the hit count stays at one.
        CarrierTelemetryManager.reportSuccess(app, "R1")
        Thread.sleep(300)
        assertEquals(1, server.hits("/keys/carrier-report"))
    }

    /** With the server unreachable the report is queued; the next start sends it and refetches the map. */
    @Test
    fun failedReportIsQueuedAndFlushedOnStart() {
        cellular("25099")
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the report cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        MmkvManager.encodeSettings("pref_telemetry_url", "http://127.0.0.1:$closed")
        CarrierTelemetryManager.reportSuccess(app, "R4")
        waitFor { queue.isNotEmpty() }
        assertEquals(setOf("R4:beeline"), queue)
        MmkvManager.encodeSettings("pref_telemetry_url", server.url)
        // The flush sends the queued report to the restored URL, fetches the map once and empties
        // the queue.
        CarrierTelemetryManager.flushPendingReports(app)
        waitFor { CarrierTelemetryManager.getCarriersForServer("R4") == listOf("beeline") }
        assertEquals(listOf("R4" to "beeline"), server.reports.toList())
        assertEquals(1, server.hits("/keys/carriers"))
        assertTrue(queue.isEmpty())
    }

    /** Only Whitelist profiles are reported after a delay test. */
    @Test
    fun delaySuccessReportsWhitelistOnly() {
        cellular("25011")
        // Stores wlId as the Whitelist subscription id that isWhitelistServer checks against.
        MMKV.mmkvWithID("dr_auth").encode("dr_sub_id_wl", "wlId")
        val sub = { id: String, remarks: String, url: String -> MmkvManager.encodeSubscription(id, SubscriptionItem(remarks, url)) }
        sub("vpn", "ЦС — VPN", "http://h/subscription_persistant")
        sub("wlr", "My whitelist", "http://h/x")
        sub("url", "Other", "http://h/subscription")
        val p = { r: String, s: String -> ProfileItem.create(EConfigType.VLESS).apply { remarks = r; subscriptionId = s } }
        // Counted as Whitelist: remarks DR_a and wl_b with no subscription, the stored Whitelist
        // id, a subscription whose remarks mention whitelist, and the one whose URL ends in
        // subscription rather than subscription_persistant.
        listOf(p("DR_a", ""), p("wl_b", ""), p("c", "wlId"), p("d", "wlr"), p("e", "url"))
            .forEach { assertTrue(it.remarks, CarrierTelemetryManager.isWhitelistServer(it)) }
        // Not Whitelist: the subscription_persistant VPN subscription, plain remarks with no
        // subscription, and an unknown subscription id.
        listOf(p("f", "vpn"), p("g", ""), p("h", "none"))
            .forEach { assertFalse(it.remarks, CarrierTelemetryManager.isWhitelistServer(it)) }
        MmkvManager.encodeServerConfig("g1", p("R5vpn", "vpn"))
        MmkvManager.encodeServerConfig("g2", p("R5wl", "wlId"))
        CarrierTelemetryManager.reportServerDelaySuccess(app, "g1")
        CarrierTelemetryManager.reportServerDelaySuccess(app, "g2")
        waitFor { server.reports.isNotEmpty() }
        // Both delay successes are passed in; this sleep gives any second report time to arrive,
        // so only the Whitelist profile's report may be present.
        Thread.sleep(300)
        assertEquals(listOf("R5wl" to "yota"), server.reports.toList())
    }
}
