/*
 * Exercises SettingsManager against the MmkvManager store under Robolectric. The first test reads
 * defaults without calling initApp, so the app's own start is expected to have filled them. Each
 * test edits stored settings through the small put/flag/get helpers, calls a SettingsManager
 * method and reads the store back, so the assertions show both return values and what the methods
 * write. initApp is called again after edits, or after clearing migration markers, to check that
 * reruns repair and migrate data while keeping user choices. rules() gives the stored rulesets'
 * remarks, or null when none are stored, which is how ALL_PROXY mode shows up.
 */
package com.belvetec.ang.handler

import androidx.appcompat.app.AppCompatDelegate
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sm = SettingsManager
    private val mm = MmkvManager
    /**
     * Id of the Default subscription. Profiles with an empty subscription id are expected to be
     * listed under it, as g1 and g3 are after migration.
     */
    private val def = "__default_subscription__"
    /**
     * Remarks, in order, of the rulesets written for SPLIT mode and by a reset from presets.
     */
    private val preset = listOf("LAN direct", "Blocked in Russia via proxy", "Russia direct")
    private fun put(k: String, v: String?) = mm.encodeSettings(k, v)
    private fun flag(k: String, v: Boolean) = mm.encodeSettings(k, v)
    private fun get(k: String) = mm.decodeSettingsString(k)
    private fun bool(k: String) = mm.decodeSettingsBool(k, false)
    private fun rules() = mm.decodeRoutingRulesets()?.map { it.remarks }
    private fun mode() = sm.getRoutingMode()
    private fun vless(sub: String, remarks: String) = ProfileItem(EConfigType.VLESS, sub, remarks)

    /** The start fills defaults (a SOCKS password per install), presets, Default subscription, bypass apps, geo files; a rerun keeps user changes. */
    @Test
    fun startFillsDefaultsAndRerunKeepsUserChanges() {
        assertEquals("VPN", get("pref_mode"))
        assertEquals("1.1.1.1", get("pref_vpn_dns"))
        assertEquals("https://1.1.1.1/dns-query", get("pref_remote_dns"))
        assertEquals("77.88.8.8", get("pref_domestic_dns"))
        assertEquals("socksuser", sm.getSocksUsername())
        // Saved to show that emptying the password and rerunning initApp gives a different value.
        val socksPassword = sm.getSocksPassword()!!
        assertTrue(bool("pref_local_dns_enabled"))
        assertEquals("SPLIT", mode())
        assertEquals(preset, rules())
        assertEquals(listOf(def), mm.decodeSubsList())
        assertEquals("Default", mm.decodeSubscription(def)?.remarks)
        assertTrue(bool("pref_per_app_proxy") && bool("pref_bypass_apps"))
        assertEquals(sm.DEFAULT_BYPASS_APPS, mm.decodeSettingsStringSet("pref_per_app_proxy_set"))
        for (name in listOf("geosite.dat", "geoip.dat", "geoip-only-cn-private.dat")) {
            val f = File(Utils.userAssetPath(app), name)
            assertTrue(name, f.length() > 0)
            // Each geo file in the user asset folder must match the bundled asset byte for byte.
            assertTrue(name, app.assets.open(name).readBytes().contentEquals(f.readBytes()))
        }

        // Simulated user edits and stale state: an empty port and password, a plain remote DNS,
        // another domestic DNS, an older timeout pair and a custom mux value. Two flags are turned
        // off, and the v3 bypass marker is cleared while v2 stays set.
        put("pref_socks_port", "")
        put("pref_socks_password", "")
        put("pref_remote_dns", "1.1.1.1")
        put("pref_domestic_dns", "223.5.5.5")
        put("pref_hev_tunnel_rw_timeout_v2", "300,60")
        put("pref_mux_concurrency", "3")
        flag("pref_local_dns_enabled", false)
        flag("pref_per_app_proxy", false)
        flag("pref_per_app_proxy_default_initialized_v2", true)
        flag("pref_per_app_proxy_default_initialized_v3", false)
        mm.encodeSettings("pref_per_app_proxy_set", mutableSetOf("com.user.app"))
        sm.applyRoutingModeToggle(app, "WHITE")
        sm.initApp(app)
        // The empty port is refilled with 10808, and the empty password gets a new value.
        assertEquals("10808", get("pref_socks_port"))
        assertNotEquals(socksPassword, sm.getSocksPassword())
        // Both DNS values are expected back at their defaults, while the mux value 3 and the two
        // disabled flags survive.
        assertEquals("https://1.1.1.1/dns-query", get("pref_remote_dns"))
        assertEquals("77.88.8.8", get("pref_domestic_dns"))
        // The stored pair 300,60 is expected to become 1800,120.
        assertEquals("1800,120", get("pref_hev_tunnel_rw_timeout_v2"))
        assertEquals("3", get("pref_mux_concurrency"))
        assertFalse(bool("pref_local_dns_enabled"))
        assertFalse(bool("pref_per_app_proxy"))
        // With the v3 marker cleared, the default bypass apps are merged into the user's set,
        // keeping com.user.app, yet the per-app proxy switch stays off.
        assertEquals(sm.DEFAULT_BYPASS_APPS + "com.user.app", mm.decodeSettingsStringSet("pref_per_app_proxy_set"))
        // In WHITE mode a rerun leaves the single white-list ruleset instead of restoring the
        // presets.
        assertEquals(listOf("White List (RU Direct)"), rules())
        assertEquals(listOf(def), mm.decodeSubsList())

        sm.applyRoutingModeToggle(app, "SPLIT")
        // An empty ruleset list in SPLIT mode is refilled with the presets on the next start.
        mm.encodeRoutingRulesets(mutableListOf())
        sm.initApp(app)
        assertEquals(preset, rules())
        sm.saveRoutingRuleset(-1, RulesetItem("x"))
        // ALL_PROXY is written straight to the store while a ruleset is still saved, and initApp
        // then removes the rulesets, so rules() is null.
        put("pref_routing_mode_toggle", "ALL_PROXY")
        sm.initApp(app)
        assertNull(rules())
    }

    /** The legacy server list is grouped by subscription, and Hysteria2 pins move to pinnedCA256. */
    @Test
    fun legacyServerListAndHysteria2PinsMigrate() {
        // Default is removed so the migration must recreate it; it is expected first in the
        // subscription list.
        mm.removeSubscription(def)
        mm.encodeSubscription("subA", SubscriptionItem("A"))
        mm.encodeServerConfig("g1", vless("", "one"))
        mm.encodeServerConfig("g2", ProfileItem(EConfigType.HYSTERIA2, "subA", "two", pinSHA256 = "AA"))
        mm.encodeServerConfig("g3", ProfileItem(EConfigType.HYSTERIA2, remarks = "three", pinSHA256 = "BB", pinnedCA256 = "CC"))
        mm.encodeServerList(emptyList(), def)
        mm.encodeServerList(emptyList(), "subA")
        // The legacy list is a JSON array of guids in the MAIN store. gone has no config and is
        // dropped. g3 and g1 have no subscription and go to Default in legacy order, and g2 goes
        // to subA.
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("ANG_CONFIGS", """["g3","g2","gone","g1"]""")
        // Clearing both markers makes initApp run the two migrations again.
        flag("server_list_to_subscriptions_migrated", false)
        flag("hysteria2_pin_sha256_migrated", false)
        sm.initApp(app)
        assertEquals(listOf(def, "subA"), mm.decodeSubsList())
        assertEquals(listOf("g3", "g1"), mm.decodeServerList(def))
        assertEquals(listOf("g2"), mm.decodeServerList("subA"))
        val two = mm.decodeServerConfig("g2")!!
        // g2 had only pinSHA256, so its value moves to pinnedCA256 and pinSHA256 becomes null.
        assertEquals("AA", two.pinnedCA256)
        assertNull(two.pinSHA256)
        val three = mm.decodeServerConfig("g3")!!
        // g3 already had pinnedCA256, so both of its values stay as they were.
        assertEquals("BB" to "CC", three.pinSHA256 to three.pinnedCA256)
    }

    /** Mode toggles, ruleset save/remove/swap and resets that keep locked rules in front. */
    @Test
    fun routingModesAndRulesets() {
        sm.applyRoutingModeToggle(app, "ALL_PROXY")
        // ALL_PROXY stores no rulesets at all.
        assertEquals("ALL_PROXY" to null, mode() to rules())
        sm.applyRoutingModeToggle(app, "WHITE")
        val white = mm.decodeRoutingRulesets()!!.single()
        // WHITE stores one locked ruleset that sends geoip:ru addresses direct.
        assertTrue(white.locked == true && white.outboundTag == "direct" && "geoip:ru" in white.ip!!)
        sm.applyRoutingModeToggle(app, "OTHER")
        // An unknown mode name is stored as given but gets the preset rulesets, as SPLIT does.
        assertEquals("OTHER" to preset, mode() to rules())

        sm.applyRoutingModeToggle(app, "ALL_PROXY")
        sm.saveRoutingRuleset(-1, RulesetItem("a"))
        // Saving at -1 appends, and doing so in ALL_PROXY switches the mode to SPLIT.
        assertEquals("SPLIT" to listOf("a"), mode() to rules())
        sm.saveRoutingRuleset(5, RulesetItem("b"))
        sm.saveRoutingRuleset(1, RulesetItem("c"))
        // After saving b at index 5 and c at index 1, the list is expected to read b, c, with a
        // gone.
        assertEquals(listOf("b", "c"), rules())
        sm.swapRoutingRuleset(0, 1)
        // Swapping 0 and 1 of b, c moves b to index 1.
        assertEquals("b", sm.getRoutingRuleset(1)?.remarks)
        sm.removeRoutingRuleset(0)
        // Removing down to one ruleset keeps SPLIT; removing the last one switches to ALL_PROXY
        // and clears the list.
        assertEquals("SPLIT" to listOf("b"), mode() to rules())
        sm.removeRoutingRuleset(0)
        assertEquals("ALL_PROXY" to null, mode() to rules())

        sm.applyRoutingModeToggle(app, "WHITE")
        sm.saveRoutingRuleset(-1, RulesetItem("u"))
        assertTrue(sm.resetRoutingRulesets("""[{"remarks":"x","outboundTag":"proxy"},{"remarks":"y"}]"""))
        // A JSON reset keeps the locked white-list rule in front and replaces the user's u with x
        // and y.
        assertEquals(listOf("White List (RU Direct)", "x", "y"), rules())
        assertFalse(sm.resetRoutingRulesets("not json"))
        // Invalid JSON and an empty array both return false and leave the list unchanged.
        assertFalse(sm.resetRoutingRulesets("[]"))
        assertEquals(listOf("White List (RU Direct)", "x", "y"), rules())
        sm.resetRoutingRulesetsFromPresets(app, 0)
        // Preset reset 0 also keeps the locked rule first and puts the three presets after it.
        assertEquals(listOf("White List (RU Direct)") + preset, rules())
    }

    /** Bypass LAN: "1" on, "2" off, otherwise the selected profile's rules decide. */
    @Test
    fun bypassLanFollowsSettingOrSelectedProfile() {
        put("pref_vpn_bypass_lan", "0")
        // The value 0 defers to the selected profile, and with no profile selected the result is
        // false.
        assertFalse(sm.routingRulesetsBypassLan())
        mm.encodeServerConfig("v", vless("", "v"))
        mm.setSelectServer("v")
        // A selected VLESS profile follows the stored rulesets, whose first preset, LAN direct, is
        // enabled.
        assertTrue(sm.routingRulesetsBypassLan())
        put("pref_vpn_bypass_lan", "2")
        assertFalse(sm.routingRulesetsBypassLan())
        put("pref_vpn_bypass_lan", "0")
        val lan = mm.decodeRoutingRulesets()!![0]
        sm.saveRoutingRuleset(0, lan.copy(enabled = false))
        // Disabling that first ruleset turns the result false while the setting is 0; the setting
        // 1 forces it on.
        assertFalse(sm.routingRulesetsBypassLan())
        put("pref_vpn_bypass_lan", "1")
        assertTrue(sm.routingRulesetsBypassLan())

        put("pref_vpn_bypass_lan", "0")
        mm.encodeServerConfig("c", ProfileItem(EConfigType.CUSTOM, remarks = "c"))
        mm.setSelectServer("c")
        // A CUSTOM profile reads routing.rules from its raw JSON instead of the stored rulesets.
        // With no raw JSON the result is false. A direct rule for geoip:private gives true, and a
        // proxy rule for geosite:private gives false.
        assertFalse(sm.routingRulesetsBypassLan())
        mm.encodeServerRaw("c", """{"routing":{"rules":[{"outboundTag":"direct","ip":["geoip:private"]}]}}""")
        assertTrue(sm.routingRulesetsBypassLan())
        mm.encodeServerRaw("c", """{"routing":{"rules":[{"outboundTag":"proxy","domain":["geosite:private"]}]}}""")
        assertFalse(sm.routingRulesetsBypassLan())
    }

    /** Profile lookups by remarks and removal of subscriptions with a recreated Default. */
    @Test
    fun profileLookupsAndSubscriptionRemoval() {
        mm.encodeSubscription("s1", SubscriptionItem("S1"))
        mm.encodeServerConfig("p1", vless("s1", " Alpha "))
        mm.encodeServerConfig("p2", vless("", "Beta"))
        mm.encodeServerConfig("p3", ProfileItem(EConfigType.CUSTOM, "s1", "Gamma"))
        mm.encodeServerConfig("p4", vless("s1", "Alpha"))
        mm.encodeServerConfig("p5", vless("s1", "  "))
        // With no argument, CUSTOM profiles and blank remarks are left out, remarks are trimmed,
        // and the two Alphas count once. Beta, from Default, is expected first.
        assertEquals(listOf("Beta", "Alpha"), sm.getProfileRemarks())
        // An empty set lets the CUSTOM profile Gamma in as well.
        assertEquals(listOf("Beta", "Alpha", "Gamma"), sm.getProfileRemarks(emptySet()))
        assertEquals("Alpha", sm.getServerViaRemarks("Alpha")?.remarks)
        assertEquals(EConfigType.CUSTOM, sm.getServerViaRemarks("Gamma")?.configType)
        assertNull(sm.getServerViaRemarks("Delta"))

        sm.removeSubscriptionWithDefault(def)
        // Removing Default while s1 exists deletes Default and its profile p2 without recreating
        // it.
        assertEquals(listOf("s1"), mm.decodeSubsList())
        assertNull(mm.decodeServerConfig("p2"))
        sm.removeSubscriptionWithDefault("s1")
        // Removing the last subscription deletes its profiles and recreates an empty Default.
        assertEquals(listOf(def), mm.decodeSubsList())
        assertEquals("Default", mm.decodeSubscription(def)?.remarks)
        assertNull(mm.decodeServerConfig("p4"))
        assertTrue(mm.decodeAllServerList().isEmpty())
    }

    /** Ports, DNS lists, locale, night mode, VPN interface, MTU and VPN mode. */
    @Test
    fun portsDnsLocaleAndVpnSettings() {
        flag("pref_dynamic_socks_port", false)
        put("pref_socks_port", "1234")
        // The HTTP port is expected to be the SOCKS port plus one: 1234 gives 1235.
        assertEquals(1234 to 1235, sm.getSocksPort() to sm.getHttpPort())
        flag("pref_dynamic_socks_port", true)
        // With the dynamic flag on, the runtime port stored as an Int replaces the configured one,
        // giving 23456 and 23457.
        mm.encodeSettings("pref_runtime_socks_port", 23456)
        assertEquals(23456 to 23457, sm.getSocksPort() to sm.getHttpPort())

        put("pref_domestic_dns", "dns.example,8.8.8.8,tcp://9.9.9.9")
        // Domestic DNS keeps only address entries, plain or with a scheme. The hostname is
        // dropped, and a list with no valid entry falls back to the default.
        assertEquals(listOf("8.8.8.8", "tcp://9.9.9.9"), sm.getDomesticDnsServers())
        put("pref_domestic_dns", "bad")
        assertEquals(listOf("77.88.8.8"), sm.getDomesticDnsServers())
        put("pref_remote_dns", "1.1.1.1,https://d.example/q,quic://q.example,localhost,bad")
        // Remote DNS accepts addresses, https and quic URLs, and localhost. Only bad is dropped,
        // and a list with no valid entry falls back to the default DoH URL.
        assertEquals(listOf("1.1.1.1", "https://d.example/q", "quic://q.example", "localhost"), sm.getRemoteDnsServers())
        put("pref_remote_dns", "bad")
        assertEquals(listOf("https://1.1.1.1/dns-query"), sm.getRemoteDnsServers())
        put("pref_vpn_dns", "8.8.8.8,2001:4860:4860::8888,https://d.example,dns.google,300.1.1.1")
        // VPN DNS keeps only IPv4 and IPv6 literals; the URL, the hostname and the out-of-range
        // octet are dropped. A list with no valid entry gives an empty list, while an empty
        // setting gives the default.
        assertEquals(listOf("8.8.8.8", "2001:4860:4860::8888"), sm.getVpnDnsServers())
        put("pref_vpn_dns", "bad")
        assertTrue(sm.getVpnDnsServers().isEmpty())
        put("pref_vpn_dns", "")
        assertEquals(listOf("1.1.1.1"), sm.getVpnDnsServers())

        put("pref_language", "ru")
        assertEquals("ru", sm.getLocale().language)
        put("pref_language", "zh-rCN")
        // The Android resource form zh-rCN maps to Locale.CHINA, and an unknown code falls back to
        // the JVM default locale.
        assertEquals(Locale.CHINA, sm.getLocale())
        put("pref_language", "xx")
        assertEquals(Locale.getDefault(), sm.getLocale())

        put("pref_ui_mode_night", "2")
        sm.setNightMode()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        put("pref_ui_mode_night", "9")
        sm.setNightMode()
        // An unknown value still leaves MODE_NIGHT_YES from the previous call in place.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        assertEquals("10.10.14.1", sm.getCurrentVpnInterfaceAddressConfig().ipv4Client)
        put("pref_vpn_interface_address_config_index", "2")
        // Index 2 picks another address set; with no index stored, the first set is used.
        assertEquals("172.19.0.1", sm.getCurrentVpnInterfaceAddressConfig().ipv4Client)
        assertEquals(1500, sm.getVpnMtu())
        put("pref_vpn_mtu", "1400")
        assertEquals(1400, sm.getVpnMtu())
        put("pref_vpn_mtu", "x")
        // A non-numeric MTU falls back to 1500.
        assertEquals(1500, sm.getVpnMtu())

        assertTrue(sm.isVpnMode())
        put("pref_mode", "PROXY")
        assertFalse(sm.isVpnMode())
        put("pref_mode", null)
        // A removed mode counts as VPN mode.
        assertTrue(sm.isVpnMode())
    }

    /** The DR DNS toggle switches remote DNS and its hosts entry, keeping the user's other hosts. */
    @Test
    fun drDnsToggleAndHostsString() {
        val pin = "dns.resolver.example:203.0.113.34"
        put("pref_dns_hosts", "a.example:1.2.3.4")
        sm.setDrDnsEnabled(true)
        // Enabling twice adds the pin entry only once, after the user's own hosts.
        sm.setDrDnsEnabled(true)
        assertTrue(sm.isDrDnsEnabled())
        assertEquals("https://dns.resolver.example/dns-query", get("pref_remote_dns"))
        assertEquals("a.example:1.2.3.4,$pin", get("pref_dns_hosts"))
        sm.setDrDnsEnabled(false)
        assertFalse(sm.isDrDnsEnabled())
        assertEquals("https://1.1.1.1/dns-query", get("pref_remote_dns"))
        // Disabling restores the default remote DNS and removes only the pin entry.
        assertEquals("a.example:1.2.3.4", get("pref_dns_hosts"))

        assertEquals("", sm.buildUpdatedHostsString(null))
        // removeDomain is trimmed before matching, so a:1 is removed and the result is empty.
        assertEquals("", sm.buildUpdatedHostsString("a:1", removeDomain = " a "))
        // A domain given without an IP adds nothing.
        assertEquals("a:1", sm.buildUpdatedHostsString("a:1", addDomain = "b"))
        // Trace: entries are trimmed, and junk, the empty domain and the empty IP are dropped. The
        // later a:2 overwrites a:1 in a's first place, and the IPv6 value keeps its colons. b is
        // removed, and the trimmed c:3 is added last.
        assertEquals(
            "a:2,v6:2001:db8::1,c:3",
            sm.buildUpdatedHostsString(
                " a:1 , junk, :9.9.9.9, h: ,v6:2001:db8::1,b:2, a:2",
                addDomain = " c ", addIp = " 3 ", removeDomain = "b"
            )
        )
    }
}
