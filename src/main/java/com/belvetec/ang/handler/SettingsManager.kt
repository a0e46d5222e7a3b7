/*
 * Reads, defaults and migrates the app's persisted settings through MmkvManager and turns them
 * into typed values, such as ports, DNS lists, locale, night mode and routing rules, for the rest
 * of the program. initApp runs at startup: it first fills missing defaults, then seeds routing
 * rules for the stored mode, then runs one-time migrations, each guarded by a boolean marker key
 * so it runs once. Routing rulesets are stored as one list: every edit decodes the whole list,
 * changes it and encodes it back, and pref_routing_mode_toggle is kept in step with whether that
 * list holds rules. The SOCKS port is either fixed from settings or random per run, cached both in
 * memory and in storage, and the HTTP port is always the next port up. Turning the custom
 * encrypted DNS on or off rewrites both the remote DNS URL and the hosts string that
 * buildUpdatedHostsString produces.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDelegate
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.enums.Language
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.enums.VpnInterfaceAddressConfig
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlin.random.Random

/**
 * Stateless apart from the cached runtime SOCKS port; every other value is read from or written to
 * MmkvManager on each call.
 */
object SettingsManager {
    /**
     * In-memory copy of the random SOCKS port, written under the object's lock in
     * refreshRuntimeSocksPort and read without a lock in getSocksPort; Volatile makes the latest
     * write visible to other threads.
     */
    @Volatile
    private var runtimeSocksPort: Int? = null

    /**
     * Initializes default settings and runs migrations.
     * Initializes routing rules.
     */
    fun initApp(context: Context) {
        // Runs first so that later steps, such as the remote DNS default that depends on
        // isDrDnsEnabled, see filled-in settings.
        ensureDefaultSettings()
        // Only seeds or clears rules for the stored mode; a rule list the user has already edited
        // in Split mode is kept.
        initRoutingRulesets(context)
        // This migration also creates the default subscription, so a fresh install ends up with
        // one subscription entry.
        migrateServerListToSubscriptions()
        migrateHysteria2PinSHA256()
        initDefaultPerAppBypass()
    }

    fun getRoutingMode(): String {
        // A missing key is reported as SPLIT, which matches the mode that initRoutingRulesets
        // writes when none is stored.
        return MmkvManager.decodeSettingsString("pref_routing_mode_toggle") ?: "SPLIT"
    }

    internal fun initRoutingRulesets(context: Context) {
        // Decides what to do from the stored mode; any mode other than null, ALL_PROXY or SPLIT
        // (for example WHITE) leaves the stored rules untouched.
        val currentMode = MmkvManager.decodeSettingsString("pref_routing_mode_toggle")
        
        // If no mode is set yet, initialize with Split Mode (curated rules)
        if (currentMode == null) {
            // applyRoutingModeToggle stores the mode and the preset rules together, so nothing
            // else is needed on first run.
            applyRoutingModeToggle(context, "SPLIT")
            return
        }
        
        if (currentMode == "ALL_PROXY") {
            // In All Proxy mode, ensure the storage is empty
            val existing = MmkvManager.decodeRoutingRulesets()
            // Keeps storage consistent with the mode: All Proxy means no routing rules at all.
            if (existing != null && existing.isNotEmpty()) {
                MmkvManager.encodeRoutingRulesets(mutableListOf())
            }
        } else if (currentMode == "SPLIT") {
            // In Split Mode an empty list is filled with defaults.
            // A non-empty list is left as the user has it.
            val existing = MmkvManager.decodeRoutingRulesets()
            // A null list and an empty list are both treated as "no rules" and get the preset.
            if (existing != null && existing.isNotEmpty()) {
                return
            }
            
            // Load default Split rules
            val preset = getPresetRoutingRulesets(context, RoutingType.WHITE_RUSSIA.ordinal)
            // If the preset asset is missing or cannot be parsed, storage stays as it is and the
            // next startup tries again.
            if (preset != null) {
                MmkvManager.encodeRoutingRulesets(preset)
            }
        }
    }

    fun applyRoutingModeToggle(context: Context, mode: String) {
        // The mode string is stored first, exactly as passed, before the rule list is rebuilt for
        // it.
        MmkvManager.encodeSettings("pref_routing_mode_toggle", mode)
        // Each branch encodes this list, replacing the whole stored rule list, locked entries
        // included; unlike resetRoutingRulesetsCommon, nothing from the old list is carried over.
        val rules = ArrayList<RulesetItem>()
        
        when (mode) {
            "ALL_PROXY" -> {
                // All proxy traffic via active profile. No other rules.
                MmkvManager.encodeRoutingRulesets(rules)
            }
            "WHITE" -> {
                // White List mode: Direct for RU, Proxy for everything else
                val geosite = arrayListOf("geosite:ru", "ext:russia-v2ray-rules-dat:ru")
                // A single locked rule sends both the RU geosite and geoip matches to the direct
                // outbound; everything else falls through to the proxy.
                val geoip = arrayListOf("geoip:ru")
                
                rules.add(RulesetItem(
                    remarks = "White List (RU Direct)",
                    ip = geoip,
                    domain = geosite,
                    outboundTag = "direct",
                    enabled = true,
                    locked = true
                ))
                
                // Stores a list of exactly one rule for White List mode.
                MmkvManager.encodeRoutingRulesets(rules)
            }
            "SPLIT" -> {
                // Reload the curated Split mode rules
                val preset = getPresetRoutingRulesets(context, RoutingType.WHITE_RUSSIA.ordinal)
                // A missing or unparsable preset leaves the list empty, so Split mode is then
                // stored with no rules.
                if (preset != null) {
                    rules.addAll(preset)
                }
                MmkvManager.encodeRoutingRulesets(rules)
            }
            else -> {
                // Default to Split if unknown
                LogUtil.w("org.example.vpnclient.fdroid", "Unknown routing mode: $mode, defaulting to SPLIT")
                // An unknown mode gets the same preset rules as SPLIT.
                val preset = getPresetRoutingRulesets(context, RoutingType.WHITE_RUSSIA.ordinal)
                if (preset != null) {
                    rules.addAll(preset)
                }
                MmkvManager.encodeRoutingRulesets(rules)
            }
        }
    }

    internal fun getPresetRoutingRulesets(context: Context, index: Int = 0): MutableList<RulesetItem>? {
        // Maps the index to a RoutingType whose fileName names the JSON asset that holds that
        // preset.
        val type = RoutingType.fromIndex(index)
        val rulesetsString = Utils.readTextFromAssets(context, type.fileName)
        // A null or empty asset text yields null, and a null parse result also yields null, so
        // callers can treat null as "no preset".
        return if (TextUtils.isEmpty(rulesetsString)) {
            null
        } else {
            // The asset holds a JSON array of RulesetItem objects; it is turned into a mutable
            // list so callers can add to it or store it.
            JsonUtil.fromJsonSafe(rulesetsString!!, Array<RulesetItem>::class.java)?.toMutableList()
        }
    }

    fun resetRoutingRulesetsFromPresets(context: Context, index: Int) {
        // Stored rules are left as they are when the preset cannot be loaded.
        val rulesetList = getPresetRoutingRulesets(context, index) ?: return
        resetRoutingRulesetsCommon(rulesetList)
    }

    fun resetRoutingRulesets(content: String?): Boolean {
        // Returns false without touching storage for null or empty input.
        if (content.isNullOrEmpty()) {
            return false
        }
        return try {
            // Content must be a JSON array of RulesetItem, the same shape as the preset assets.
            val rulesetList = JsonUtil.fromJsonSafe(content, Array<RulesetItem>::class.java)?.toMutableList()
            // A parse result that is null or an empty array is rejected, so an import can never
            // wipe the list down to only the locked rules.
            if (rulesetList.isNullOrEmpty()) {
                return false
            }
            // Reaching here means the stored list was replaced; any exception along the way is
            // logged and reported as false.
            resetRoutingRulesetsCommon(rulesetList)
            true
        } catch (e: Exception) {
            LogUtil.e("org.example.vpnclient.fdroid", "Failed to reset routing rulesets", e)
            false
        }
    }

    /**
     * Locked rules survive a reset and are placed ahead of the new ones; for example, stored [A
     * locked, B, C locked] reset with [X, Y] becomes [A, C, X, Y].
     */
    private fun resetRoutingRulesetsCommon(rulesetList: MutableList<RulesetItem>) {
        val lockedRules = ArrayList<RulesetItem>()
        // A null stored list just means no locked rules to keep.
        MmkvManager.decodeRoutingRulesets()?.forEach { ruleset ->
            if (ruleset.locked == true) {
                lockedRules.add(ruleset)
            }
        }
        lockedRules.addAll(rulesetList)
        // The mode toggle is not changed here, unlike saveRoutingRuleset and removeRoutingRuleset.
        MmkvManager.encodeRoutingRulesets(lockedRules)
    }

    fun getRoutingRuleset(index: Int): RulesetItem? {
        // Negative indexes and an empty or missing list both give null.
        if (index < 0) {
            return null
        }

        val rulesets = MmkvManager.decodeRoutingRulesets()
        if (rulesets.isNullOrEmpty()) {
            return null
        }

        // Indexes into a fresh copy decoded from storage, so the returned item is not tied to any
        // later writes.
        return rulesets[index]
    }

    fun saveRoutingRuleset(index: Int, ruleset: RulesetItem?) {
        // A null ruleset is ignored and nothing is written.
        if (ruleset == null) return

        val rulesets = MmkvManager.decodeRoutingRulesets() ?: mutableListOf()

        // An index inside the list replaces that entry; any other index, such as -1 for a new
        // rule, inserts the rule at the top, so new rules take precedence over existing ones.
        if (index >= 0 && index < rulesets.size) {
            rulesets[index] = ruleset
        } else {
            rulesets.add(0, ruleset)
        }

        MmkvManager.encodeRoutingRulesets(rulesets)
        // Saving a rule moves the mode to SPLIT, so an All Proxy setup that gains a rule starts
        // routing by it.
        if (rulesets.isNotEmpty()) {
            MmkvManager.encodeSettings("pref_routing_mode_toggle", "SPLIT")
        }
    }

    fun removeRoutingRuleset(index: Int) {
        // Negative indexes and an empty or missing list are ignored.
        if (index < 0) {
            return
        }

        val rulesets = MmkvManager.decodeRoutingRulesets()
        if (rulesets.isNullOrEmpty()) {
            return
        }

        // The index must be less than the list size.
        rulesets.removeAt(index)
        MmkvManager.encodeRoutingRulesets(rulesets)
        // Removing the last rule switches the mode to ALL_PROXY, mirroring initRoutingRulesets,
        // which keeps that mode with an empty list.
        if (rulesets.isEmpty()) {
            MmkvManager.encodeSettings("pref_routing_mode_toggle", "ALL_PROXY")
        }
    }

    fun routingRulesetsBypassLan(): Boolean {
        // Setting "1" (also the default) forces bypass on and "2" forces it off; any other stored
        // value falls through to checking the active routing.
        val bypassLan = MmkvManager.decodeSettingsString("pref_vpn_bypass_lan") ?: "1"
        if (bypassLan == "1") {
            return true
        }
        if (bypassLan == "2") {
            return false
        }

        // With no selected server, or a config that cannot be decoded, LAN is not bypassed.
        val guid = MmkvManager.getSelectServer() ?: return false
        val config = MmkvManager.decodeServerConfig(guid) ?: return false
        when (config.configType) {
            EConfigType.CUSTOM -> {
                // Custom profiles carry their own full config, so the check looks at that config's
                // routing rules instead of the app's rulesets.
                val raw = MmkvManager.decodeServerRaw(guid) ?: return false
                val v2RayConfig =
                    JsonUtil.fromJsonSafe(raw, V2rayConfig::class.java)
                // LAN counts as bypassed when any rule sends geosite:private or geoip:private to
                // the direct outbound; an unparsable config gives false.
                return v2RayConfig?.routing?.rules?.any {
                    it.outboundTag == "direct" &&
                            (it.domain?.contains("geosite:private") == true
                                    || it.ip?.contains("geoip:private") == true)
                } ?: false
            }

            else -> {
                val rulesets = MmkvManager.decodeRoutingRulesets() ?: return false
                // For app-managed profiles only enabled rulesets count, under the same
                // private-direct test as above.
                return rulesets.any {
                    it.enabled &&
                            it.outboundTag == "direct" &&
                            (it.domain?.contains("geosite:private") == true
                                    || it.ip?.contains("geoip:private") == true)
                }
            }
        }
    }

    fun swapRoutingRuleset(fromPosition: Int, toPosition: Int) {
        // Both positions must be valid indexes; Collections.swap throws IndexOutOfBoundsException
        // otherwise.
        val rulesets = MmkvManager.decodeRoutingRulesets()
        if (rulesets.isNullOrEmpty()) {
            return
        }

        Collections.swap(rulesets, fromPosition, toPosition)

        MmkvManager.encodeRoutingRulesets(rulesets)
    }

    fun swapSubscriptions(fromPosition: Int, toPosition: Int) {
        // Subscriptions are reordered the same way as rulesets: decode, swap, then store the whole
        // list again.
        val subList = MmkvManager.decodeSubsList()
        if (subList.isEmpty()) {
            return
        }

        Collections.swap(subList, fromPosition, toPosition)
        MmkvManager.encodeSubsList(subList)
    }

    /**
     * Finds a server configuration by its remarks (name).
     */
    fun getServerViaRemarks(remarks: String?): ProfileItem? {
        if (remarks.isNullOrEmpty()) return null
        // Scans every stored server in list order and returns the first exact, case-sensitive
        // match; profiles that fail to decode are skipped.
        MmkvManager.decodeAllServerList().forEach { key ->
            val bean = MmkvManager.decodeServerConfig(key)
            if (bean?.remarks == remarks) {
                return bean
            }
        }
        return null
    }

    fun getProfileRemarks(
        excludeConfigTypes: Set<EConfigType> = setOf(EConfigType.CUSTOM)
    ): List<String> {
        // Remarks are trimmed, blank ones are dropped and duplicates keep only their first
        // occurrence; for example, remarks " A", "A" and "" give ["A"].
        return MmkvManager.decodeAllServerList()
            .asSequence()
            .mapNotNull { MmkvManager.decodeServerConfig(it) }
            .filter { it.configType !in excludeConfigTypes }
            .map { it.remarks.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    fun removeSubscriptionWithDefault(subid: String) {
        // The scheduled update is cancelled before the subscription is removed.
        SubscriptionUpdater.cancelOne(subid = subid)
        MmkvManager.removeSubscription(subid)
        // When the last subscription is removed, a "Default" one is created under the fixed id, so
        // the list is never left empty.
        if (MmkvManager.decodeSubsList().isNotEmpty()) return

        val newSub =
            SubscriptionItem(
                remarks = "Default"
            )
        MmkvManager.encodeSubscription("__default_subscription__", newSub)
    }

    fun getSocksPort(): Int {
        // In dynamic mode the order is: port stored for this run, then the in-memory copy, then a
        // new random port.
        return if (isDynamicSocksPort()) {
            // A stored value of 0 means no runtime port has been chosen yet.
            MmkvManager.decodeSettingsInt("pref_runtime_socks_port", 0).takeIf { it != 0 }
                ?: runtimeSocksPort
                ?: refreshRuntimeSocksPort()
        } else {
            // In fixed mode a missing or non-numeric setting falls back to 10808, and the final
            // fallback covers a null result from refreshRuntimeSocksPort.
            Utils.parseInt(
                MmkvManager.decodeSettingsString("pref_socks_port"),
                10808
            )
        } ?: 10808
    }

    fun refreshRuntimeSocksPort(): Int? {
        // The lock keeps the in-memory and stored port in step when several threads ask for a new
        // port at once.
        synchronized(this) {
            // Returns null when dynamic ports are off, so getSocksPort falls back to 10808.
            if (!isDynamicSocksPort()) {
                return null
            }
            // Each call picks a new port, so calling it between runs changes the port that clients
            // must use.
            return generateRandomSocksPort().also {
                runtimeSocksPort = it
                MmkvManager.encodeSettings("pref_runtime_socks_port", it)
            }
        }
    }

    /**
     * Surrounding whitespace is removed and a blank value is returned as null, meaning no
     * username.
     */
    fun getSocksUsername(): String? {
        return MmkvManager.decodeSettingsString("pref_socks_username")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Handled the same way as the username: trimmed, with blank returned as null.
     */
    fun getSocksPassword(): String? {
        return MmkvManager.decodeSettingsString("pref_socks_password")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun getHttpPort(): Int {
        // The HTTP port always sits one above the SOCKS port; for example, SOCKS 10808 gives HTTP
        // 10809.
        return getSocksPort() + 1
    }

    private fun isDynamicSocksPort(): Boolean =
        MmkvManager.decodeSettingsBool("pref_dynamic_socks_port", true)

    private fun generateRandomSocksPort(): Int =
        Random.nextInt(10000, 65535)

    fun initAssets(context: Context, assets: AssetManager) {
        val extFolder = Utils.userAssetPath(context)
        // While this marker is unset every listed file is copied again, even if it already exists;
        // once set, only missing or mismatched files are copied.
        val forceMarker = "force_geo_update_v1_2_1_atomic"
        val forceUpdate =
            !MmkvManager.decodeSettingsBool(forceMarker, false)

        try {
            val targetFiles = arrayOf(
                "geosite.dat",
                "geoip.dat",
                "geoip-only-cn-private.dat",
            )

            // Each file is handled on its own, so one failure does not stop the others.
            targetFiles.forEach { name ->
                try {
                    val outFile = File(extFolder, name)

                    // Asset may be compressed, then its size is unknown
                    val afd = try {
                        // openFd throws for compressed assets, which is then treated as an unknown
                        // size.
                        assets.openFd(name)
                    } catch (_: Exception) {
                        null
                    }
                    // An unknown size (-1) turns off the size comparison, so such a file is copied
                    // only when forced or missing.
                    val assetSize = afd?.length ?: -1L
                    afd?.close()

                    // For example, with no forced update and a stored 2 MB asset, an existing file
                    // of a different length is copied again, while one of equal length is kept.
                    val needCopy =
                        forceUpdate ||
                                !outFile.exists() ||
                                (assetSize > 0 && outFile.length() != assetSize)

                    // Returning from the lambda skips only this file.
                    if (!needCopy) return@forEach

                    // Copy to temporary file
                    val tmpFile = File(extFolder, "${name}_init_tmp")

                    // Writes to a temporary file first, so a copy that fails halfway never
                    // replaces a working file.
                    assets.open(name).use { input ->
                        tmpFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }

                    // Atomic replacement
                    if (tmpFile.exists() && tmpFile.length() > 0) {
                        // renameTo replaces the file in one step; a temporary file that is missing
                        // or empty is not used, and the existing file is kept.
                        tmpFile.renameTo(outFile)
                        LogUtil.i(
                            "org.example.vpnclient.fdroid",
                            "Copied from apk assets folder to ${outFile.absolutePath} (${outFile.length()} bytes)"
                        )
                    }

                } catch (_: Exception) {
                    // Skip this file on failure
                }
            }

            // Set flag after forced update
            if (forceUpdate) {
                // The marker is written once the loop ends, whatever happened to each file, so the
                // forced copy runs only once.
                MmkvManager.encodeSettings(forceMarker, true)
            }
        } catch (e: Exception) {
            LogUtil.e("org.example.vpnclient.fdroid", "asset copy failed", e)
        }
    }

    fun getDomesticDnsServers(): List<String> {
        // The setting is a comma-separated list; entries that pass neither address check are
        // dropped, and if none remain the default is used.
        val domesticDns = MmkvManager.decodeSettingsString("pref_domestic_dns") ?: "77.88.8.8"
        return domesticDns.split(",").filter { Utils.isPureIpAddress(it) || Utils.isCoreDNSAddress(it) }
            .ifEmpty { listOf("77.88.8.8") }
    }

    fun getRemoteDnsServers(): List<String> {
        // Same parsing as the domestic list, with a DNS-over-HTTPS URL as both the default and the
        // fallback.
        val remoteDns = MmkvManager.decodeSettingsString("pref_remote_dns") ?: "https://1.1.1.1/dns-query"
        return remoteDns.split(",").filter { Utils.isPureIpAddress(it) || Utils.isCoreDNSAddress(it) }
            .ifEmpty { listOf("https://1.1.1.1/dns-query") }
    }

    fun getVpnDnsServers(): List<String> {
        val vpnDns = MmkvManager.decodeSettingsString("pref_vpn_dns")
        // A missing or empty setting gives the default; a non-empty setting keeps only plain IP
        // addresses, with no fallback, so it can return an empty list.
        return if (vpnDns.isNullOrEmpty()) {
            listOf("1.1.1.1")
        } else {
            vpnDns.split(",").filter { Utils.isPureIpAddress(it) }
        }
    }

    fun getDelayTestUrl(second: Boolean = false): String {
        // The second URL is fixed and ignores the user's setting.
        return if (second)
            "http://connectivitycheck.gstatic.com/generate_204"
        else
            MmkvManager.decodeSettingsString("pref_delay_test_url")
                ?: "http://cp.cloudflare.com"
    }

    fun getRealPingConcurrency(): Int {
        // A missing or non-numeric value gives 16, and the result is clamped to 1..128; for
        // example, "500" gives 128 and "0" gives 1.
        return (MmkvManager.decodeSettingsString("pref_real_ping_concurrency")
            ?.toIntOrNull() ?: 16).coerceIn(1, 128)
    }

    fun getLocale(): Locale {
        // An unset preference means AUTO, which follows the system locale.
        val pref = MmkvManager.decodeSettingsString("pref_language") ?: Language.AUTO.code
        val language = Language.fromCode(pref)
        // The when is exhaustive, so adding a Language value requires a new branch here.
        return when (language) {
            Language.AUTO -> Utils.getSysLocale()
            Language.ENGLISH -> Locale.ENGLISH
            Language.CHINA -> Locale.CHINA
            Language.TRADITIONAL_CHINESE -> Locale.TRADITIONAL_CHINESE
            Language.VIETNAMESE -> Locale.forLanguageTag("vi")
            Language.RUSSIAN -> Locale.forLanguageTag("ru")
            Language.PERSIAN -> Locale.forLanguageTag("fa")
            Language.ARABIC -> Locale.forLanguageTag("ar")
            Language.BANGLA -> Locale.forLanguageTag("bn")
            Language.BAKHTIARI -> Locale.forLanguageTag("bqi-IR")
        }
    }

    fun setNightMode() {
        // Values "0", "1" and "2" map to follow-system, light and dark; any other value leaves the
        // current night mode unchanged.
        when (MmkvManager.decodeSettingsString("pref_ui_mode_night", "0")) {
            "0" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }

            "1" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }

            "2" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    fun getCurrentVpnInterfaceAddressConfig(): VpnInterfaceAddressConfig {
        // The preference is stored as a string and turned into the index of the interface address
        // config; a missing value gives 0.
        val index = MmkvManager.decodeSettingsString("pref_vpn_interface_address_config_index", "0")?.toInt() ?: 0
        return VpnInterfaceAddressConfig.getConfigByIndex(index)
    }

    fun getVpnMtu(): Int {
        // A missing or non-numeric MTU gives 1500.
        return Utils.parseInt(MmkvManager.decodeSettingsString("pref_vpn_mtu"), 1500)
    }

    fun isUsingHevTun(): Boolean {
        // hev tun2socks is on unless turned off, which also keeps canUseProcessRouting false by
        // default.
        return MmkvManager.decodeSettingsBool("pref_use_hev_tunnel_v2", true)
    }

    /**
     * Checks if the app is in VPN mode (as opposed to Proxy-only mode).
     */
    fun isVpnMode(): Boolean {
        // An unset mode counts as VPN mode.
        val mode = MmkvManager.decodeSettingsString("pref_mode")
        return mode == null || mode == "VPN"
    }

    /**
     * Whether process-based routing can be used: requires Android 10+, hev tun2socks turned off
     * and `pref_route_only_enabled` turned on.
     */
    fun canUseProcessRouting(): Boolean {
        // The checks run in order and the first failing one returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (isUsingHevTun()) return false
        if (!MmkvManager.decodeSettingsBool("pref_route_only_enabled", false)) return false
        return true
    }

    /**
     * Each value is written only when missing or empty, so user choices survive repeated calls; a
     * few keys also replace specific older values.
     */
    private fun ensureDefaultSettings() {
        // Обеспечиваем режим VPN со значением по умолчанию
        ensureDefaultValue("pref_mode", "VPN")
        
        // Basic network settings
        // DNS по умолчанию - Cloudflare 1.1.1.1
        val vpnDns = MmkvManager.decodeSettingsString("pref_vpn_dns")
        // Writes the default DNS server for a missing or empty value; the ensureDefaultValue call
        // below does the same.
        if (vpnDns == null || vpnDns.isEmpty()) {
            MmkvManager.encodeSettings("pref_vpn_dns", "1.1.1.1")
        }
        
        ensureDefaultValue("pref_vpn_dns", "1.1.1.1")
        
        ensureDefaultValue("pref_vpn_mtu", "1500")
        ensureDefaultValue("pref_socks_port", "10808")
        
        // Если включён собственный шифрованный DNS - устанавливаем его как Remote DNS по умолчанию,
        // старое значение 1.1.1.1 тоже заменяется
        val remoteDns = MmkvManager.decodeSettingsString("pref_remote_dns")
        // A bare IP is also replaced here, because the remote DNS default is a URL; the default
        // depends on whether the custom encrypted DNS is on.
        if (remoteDns == null || remoteDns.isEmpty() || remoteDns == "1.1.1.1") {
            val defaultRemoteDns = if (isDrDnsEnabled()) "https://dns.resolver.example/dns-query" else "https://1.1.1.1/dns-query"
            MmkvManager.encodeSettings("pref_remote_dns", defaultRemoteDns)
        }
        // Only applies if the block above left the value empty, which it never writes.
        ensureDefaultValue("pref_remote_dns", "https://1.1.1.1/dns-query")
        
        // Force update old DNS value if present for users who initialized before
        val domesticDns = MmkvManager.decodeSettingsString("pref_domestic_dns")
        // A missing or empty domestic DNS, or one still holding the older default, is set to the
        // current default.
        if (domesticDns == null || domesticDns.isEmpty() || domesticDns == "223.5.5.5") {
            MmkvManager.encodeSettings("pref_domestic_dns", "77.88.8.8")
        }
        ensureDefaultValue("pref_domestic_dns", "77.88.8.8")
        ensureDefaultValue("pref_delay_test_url", "http://cp.cloudflare.com")
        ensureDefaultValue("pref_ip_api_url", "https://api.ip.sb/geoip")
        
        // Force update old read/write timeout value if present (300,60 or 600,120) to 1800,120
        val rwTimeout = MmkvManager.decodeSettingsString("pref_hev_tunnel_rw_timeout_v2")
        // Only these two exact values are upgraded; any other custom timeout is kept.
        if (rwTimeout == "300,60" || rwTimeout == "600,120") {
            MmkvManager.encodeSettings("pref_hev_tunnel_rw_timeout_v2", "1800,120")
        }
        ensureDefaultValue("pref_hev_tunnel_rw_timeout_v2", "1800,120")
        ensureDefaultValue("pref_mux_concurrency", "8")
        ensureDefaultValue("pref_mux_xudp_concurrency", "8")
        ensureDefaultValue("pref_fragment_length", "50-100")
        ensureDefaultValue("pref_fragment_interval", "10-20")
        ensureDefaultValue("pref_geo_files_sources", "runetfreedom/russia-v2ray-rules-dat")
        
        // Учётные данные SOCKS по умолчанию; пароль у каждой установки свой, случайный
        ensureDefaultValue("pref_socks_username", "socksuser")
        // The random UUID is built on every call but stored only when no password exists, so each
        // install keeps its first generated password.
        ensureDefaultValue("pref_socks_password", java.util.UUID.randomUUID().toString())
        
        // Включаем локальные DNS по умолчанию
        ensureDefaultBool("pref_local_dns_enabled", true)
        // Boolean defaults use a key-presence check, so a stored false stays false; string
        // defaults treat an empty value as unset.
        ensureDefaultBool("pref_use_hev_tunnel_v2", true)
    }

    private fun ensureDefaultValue(key: String, defaultValue: String) {
        val current = MmkvManager.decodeSettingsString(key)
        if (current.isNullOrEmpty()) {
            MmkvManager.encodeSettings(key, defaultValue)
        }
    }
    
    private fun ensureDefaultBool(key: String, defaultValue: Boolean) {
        if (!MmkvManager.containsSettingsKey(key)) {
            MmkvManager.encodeSettings(key, defaultValue)
        }
    }

    /**
     * Default bypass apps: common Russian apps and services.
     * Includes Yandex, VK, Mail.ru, Sber, banks (Sber/T-Bank/Alfa), Ozon, Wildberries, Rutube, Kinopoisk, 2GIS and others.
     */
    val DEFAULT_BYPASS_APPS: Set<String> = setOf(
        // Marketplaces / e-commerce
        "com.wildberries.ru",
        "ru.ozon.app.android",
        "ru.aliexpress.buyer",
        "ru.beru.android",
        "com.yandex.lavka",
        "ru.megamarket.marketplace",
        "ru.vkusvill",
        "ru.perekrestok.app",
        "ru.lenta.lentochka",
        "ru.tander.magnit",
        "ru.leroymerlin.mobile",
        "com.notissimus.allinstruments.android",
        "com.logistic.sdek",
        "com.octopod.russianpost.client.android",
        "ru.dns.shop.android",
        "com.lamoda.lite",
        "ru.pyaterochka.app.browser",
        "com.avito.android",
        "com.allgoritm.youla",
        // Banks / fintech / payments
        "com.idamob.tinkoff.android",
        "ru.tinkoff.sme",
        "ru.alfabank.mobile.android",
        "ru.alfabank.oavdo.amc",
        "ru.alfadirect.app",
        "ru.sberbankmobile",
        "ru.sberbank.sberkids",
        "ru.sberbank.investor",
        "com.sberbank.sberpravo",
        "ru.sberbank_sbbol",
        "ru.gazprombank.android.mobilebank.app",
        "ru.gazprompay.android",
        "ru.vtb24.mobilebanking.android",
        "ru.vtb.corporate.android.main_application",
        "ru.rshb.dbo",
        "logo.com.mbanking",
        "ru.sbcs.store",
        "ru.raiffeisennews",
        "ru.nspk.mirpay",
        "ru.sovcomcard.halva.v1",
        "ru.ozon.fintech.finance",
        "ru.beeline.services",
        "ru.letobank.Prometheus",
        "ru.tele2.mytele2",
        "ru.megafon.mlk",
        "ru.yota.android",
        "ru.yande.yandexmaps",
        "ru.mts.music.android",
        "ru.yandex.yandexnavi",
        "ru.mts.mtstv",
        "ru.mts.pay",
        "ru.mts.mymts",
        // Yandex
        "com.yandex.aliceapp",
        "com.yandex.bank",
        "com.yandex.browser",
        "com.yandex.searchapp",
        "com.yandex.shedevrus",
        "com.yandex.yamb",
        "ru.mail.search.electroscope",
        "ru.yandex.yandexmaps",
        "ru.yandex.yandexnavi",
        "ru.yandex.disk",
        "ru.yandex.games",
        "ru.yandex.key",
        "ru.yandex.mobile.avia",
        "ru.yandex.mobile.gasstations",
        "ru.yandex.mobile.afisha",
        "ru.yandex.searchplugin",
        "ru.yandex.taximeter",
        "ru.yandex.travel",
        "ru.yandex.translate",
        "ru.yandex.metro",
        "ru.yandex.weatherplugin",
        "ru.yandex.telemost",
        "ru.yandex.taxi",
        "ru.yandex.uber",
        "ru.yandex.rasp",
        "ru.yandex.music",
        "ru.zen.android",
        "ru.yandex.mail",
        "com.uma.musicvk",
        "ru.yandex.androidkeyboard",
        // VK
        "ru.oneme.app",
        "ru.vk.store",
        "com.vk.vkvideo",
        "com.vk.calls",
        "com.vk.mail",
        "com.vkontakte.android",
        "ru.ok.android",
        // Mail.ru
        "ru.mail.mailapp",
        "ru.mail.my",
        "ru.mail.cloud",
        "ru.mail.horo.android",
        // Rutube / Kinopoisk / VK Video
        "ru.rutube.app",
        "ru.kinopoisk",
        "ru.gosuslugi.auto",
        // 2GIS
        "ru.dublgis.dgismobile",
        // Food / delivery
        "ru.burgerking",
        "com.apegroup.mcdonaldsrussia",
        "ru.cian.main",
        "ru.hh.android",
        "ru.rzd.pass",
        "ru.rostel",
        "ru.aeroflot",
        "ru.foodfox.client",
        "com.deliveryclub",
        "com.edadeal.android",
        // Others
        "com.my.mygamesapp",
        "com.flowwow",
        "ru.mos.app",
        "ru.litres.android",
        "ru.more.play",
        "tv.okko.androidtv",
        "ru.rt.video.app.mobile",
        "ru.rt.video.app.tv",
        "ru.ivi.client",
        "ru.tutu.etrains",
        "ru.pikabu.android",
    )

    /**
     * Runs once per install, guarded by the v3 marker.
     */
    private fun initDefaultPerAppBypass() {
        val migrationKeyV2 = "pref_per_app_proxy_default_initialized_v2"
        val migrationKeyV3 = "pref_per_app_proxy_default_initialized_v3"
        if (MmkvManager.decodeSettingsBool(migrationKeyV3, false)) return
        // Installs without the v2 marker get per-app proxy and bypass mode turned on; installs
        // that already had v2 keep their toggles and only get the merged list.
        if (!MmkvManager.decodeSettingsBool(migrationKeyV2, false)) {
            // First time: enable per-app proxy and bypass mode
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
            MmkvManager.encodeSettings("pref_bypass_apps", true)
        }
        // Always merge default bypass apps into existing set (respects user's custom apps)
        val current = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")
            ?.toMutableSet() ?: mutableSetOf()
        current.addAll(DEFAULT_BYPASS_APPS)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", current)
        // Setting the v3 marker makes later startups skip both the toggles and the merge.
        MmkvManager.encodeSettings(migrationKeyV3, true)
    }

    private fun migrateHysteria2PinSHA256() {
        // One-time move, guarded by its own marker.
        val migrated = MmkvManager.decodeSettingsBool("hysteria2_pin_sha256_migrated", false)
        if (migrated) return

        for (guid in MmkvManager.decodeAllServerList()) {
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            if (profile.configType != EConfigType.HYSTERIA2) continue
            // Only Hysteria2 profiles that have pinSHA256 and no pinnedCA256 are changed, so a
            // profile that already has pinnedCA256 keeps it.
            if (profile.pinSHA256.isNullOrEmpty() || !profile.pinnedCA256.isNullOrEmpty()) continue

            // The value moves fields: it is copied to pinnedCA256 and removed from pinSHA256, then
            // the profile is saved.
            profile.pinnedCA256 = profile.pinSHA256
            profile.pinSHA256 = null
            MmkvManager.encodeServerConfig(guid, profile)
        }
        // The marker is set after the loop, so a crash midway reruns the loop, and profiles
        // already moved are skipped by the check above.
        MmkvManager.encodeSettings("hysteria2_pin_sha256_migrated", true)
    }

    private fun migrateServerListToSubscriptions() {
        val migrated = MmkvManager.decodeSettingsBool("server_list_to_subscriptions_migrated", false)
        if (migrated) return

        // Runs before the early returns, so the default subscription exists even when there is
        // nothing to migrate.
        ensureDefaultSubscription()

        val legacyContent = MmkvManager.readLegacyServerList()
        // Nothing to migrate: mark as done so later startups skip this work.
        if (legacyContent.isNullOrBlank()) {
            MmkvManager.encodeSettings("server_list_to_subscriptions_migrated", true)
            return
        }

        // Content that is not a JSON array of GUID strings is abandoned and marked as done.
        val legacyGuids = JsonUtil.fromJsonSafe(legacyContent, Array<String>::class.java) ?: run {
            MmkvManager.encodeSettings("server_list_to_subscriptions_migrated", true)
            return
        }

        // LinkedHashMap keeps subscriptions in first-seen order and GUIDs in their original order;
        // for example, [g1 in subA, g2 with no subscription, g3 in subA] gives subA:[g1, g3] and
        // the default id:[g2].
        val groupedGuids = LinkedHashMap<String, MutableList<String>>()
        for (guid in legacyGuids) {
            // GUIDs whose profile cannot be decoded are dropped from every list.
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            // A profile with an empty subscriptionId goes under the default subscription id.
            val subId = profile.subscriptionId.ifEmpty { "__default_subscription__" }
            groupedGuids.getOrPut(subId) { mutableListOf() }.add(guid)
        }

        for ((subId, guids) in groupedGuids) {
            // Each subscription gets its own server list written in one call.
            MmkvManager.encodeServerList(guids, subId)
        }

        MmkvManager.encodeSettings("server_list_to_subscriptions_migrated", true)
    }

    private fun ensureDefaultSubscription() {
        // Does nothing when the default subscription already exists.
        val defaultSub = MmkvManager.decodeSubscription("__default_subscription__")
        if (defaultSub == null) {
            val sub = SubscriptionItem(
                remarks = "Default"
            )
            MmkvManager.encodeSubscription("__default_subscription__", sub)
            val subList = MmkvManager.decodeSubsList()
            // Swaps the first and last entries of the subscription list; for example, [S1, S2, D]
            // becomes [D, S2, S1].
            if (subList.size > 1) {
                swapSubscriptions(0, subList.size - 1)
            }
        }
    }

    /**
     * Проверяет, включен ли режим собственного шифрованного DNS
     */
    fun isDrDnsEnabled(): Boolean {
        // Off unless it was turned on explicitly.
        return MmkvManager.decodeSettingsBool("pref_dr_dns_enabled", false)
    }


    fun buildUpdatedHostsString(
        original: String?,
        addDomain: String? = null,
        addIp: String? = null,
        removeDomain: String? = null
    ): String {
        // Use LinkedHashMap to keep insertion order nice-ish, though hosts don't strictly need it.
        val map = LinkedHashMap<String, String>()

        // Parse existing
        if (!original.isNullOrBlank()) {
            // The format is comma-separated host:ip pairs; whitespace around entries and around
            // each side is ignored.
            val list = original.split(",")
            for (item in list) {
                val trimmed = item.trim()
                if (trimmed.isEmpty()) continue
                // Entries with no colon are dropped.
                if (!trimmed.contains(":")) continue

                // Splits at the first colon, so an IPv6 value keeps its colons; for example,
                // "a.example:::1" gives host "a.example" and IP "::1".
                val idx = trimmed.indexOf(':')
                val host = trimmed.substring(0, idx).trim()
                val ip = trimmed.substring(idx + 1).trim()
                // Pairs with an empty host or an empty IP are dropped.
                if (host.isNotEmpty() && ip.isNotEmpty()) {
                    map[host] = ip
                }
            }
        }

        // Stuff to remove
        if (removeDomain != null) {
            // Removal runs before the addition, so passing the same host to both ends with the new
            // mapping in place.
            map.remove(removeDomain.trim())
        }
        
        // Stuff to add
        if (addDomain != null && addIp != null) {
            val host = addDomain.trim()
            val ip = addIp.trim()
            if (host.isNotEmpty() && ip.isNotEmpty()) {
                map[host] = ip
            }
        }

        // Rebuild string
        if (map.isEmpty()) return ""
        return map.entries.joinToString(",") { "${it.key}:${it.value}" }
    }

    /**
     * Включает/выключает режим собственного шифрованного DNS
     */
    fun setDrDnsEnabled(enabled: Boolean) {
        // The flag is stored first, so ensureDefaultSettings sees it on the next startup.
        MmkvManager.encodeSettings("pref_dr_dns_enabled", enabled)

        // A missing hosts value is treated as empty.
        val currentHosts = MmkvManager.decodeSettingsString("pref_dns_hosts", "") ?: ""
        
        if (enabled) {
            // Any custom remote DNS is replaced, in both the enabled and the disabled branch.
            MmkvManager.encodeSettings("pref_remote_dns", "https://dns.resolver.example/dns-query")
            // Обеспечиваем что циклическая зависимость разрублена добавлением записи в Hosts
            val newHosts = buildUpdatedHostsString(
                original = currentHosts,
                addDomain = "dns.resolver.example",
                addIp = "203.0.113.34",
                removeDomain = null
            )
            // The hosts entry sends the resolver's hostname to a fixed address, so reaching the
            // resolver needs no DNS lookup; an existing entry for that hostname is overwritten.
            MmkvManager.encodeSettings("pref_dns_hosts", newHosts)
        } else {
            // Turning the feature off always restores the default DNS-over-HTTPS URL, not whatever
            // remote DNS was set before.
            MmkvManager.encodeSettings("pref_remote_dns", "https://1.1.1.1/dns-query")
            // Не чистим Hosts принудительно на случай если у пользователя там свои кастомные записи.
            // Но убираем запись DNS-сервера, если она там осталась:
            val newHosts = buildUpdatedHostsString(
                original = currentHosts,
                addDomain = null,
                addIp = null,
                removeDomain = "dns.resolver.example"
            )
            // Only the resolver's own entry is removed; all other hosts entries stay as they were.
            MmkvManager.encodeSettings("pref_dns_hosts", newHosts)
        }
    }
}
