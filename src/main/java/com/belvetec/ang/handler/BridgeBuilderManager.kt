/*
 * Builds a two-hop proxy-chain profile that joins a fast node from the subscription whose remarks
 * contain "Whitelist" to a working VLESS node from the one containing "VPN", then stores it and
 * selects it. buildAndActivateBridge runs the whole flow. It loads both node lists from MMKV and
 * pings every Whitelist node in parallel. It then hands the measured delays to findWorkingBridge,
 * whose validator writes each trial chain under one persistent GUID before generating its
 * speedtest config. All results come back as a BridgeResult instead of thrown exceptions.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.LogUtil
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Manages automatic construction of Proxy Chain tunnels (Bridge: Entry + Exit)
 * using local MMKV nodes of subscriptions with remarks:
 * - Subscription "ЦС — Whitelist" (Whitelist)
 * - Subscription "ЦС — VPN" (VPN)
 */
object BridgeBuilderManager {

    /**
     * Prefix for the remarks of every generated bridge profile, e.g. "AUTOCHAIN: A -> B".
     */
    const val BRIDGE_REMARKS_PREFIX = "AUTOCHAIN"
    /**
     * Exit-hop check URL, used only by the chain validator; the Whitelist pings use the delay URL
     * from settings instead.
     */
    const val YOUTUBE_TEST_URL = "https://www.youtube.com/generate_204"

    /**
     * Reuses the saved auto-bridge GUID if its profile still exists, otherwise generates a new one.
     */
    fun getOrGenerateBridgeGuid(savedGuid: String?, profileExistsCheck: (String) -> Boolean): String {
        // A null or blank saved value, or one whose profile no longer exists, yields a fresh
        // random UUID, so the bridge GUID is reused only while its stored profile can still be
        // decoded.
        return if (savedGuid.isNullOrBlank() || !profileExistsCheck(savedGuid)) {
            UUID.randomUUID().toString()
        } else {
            savedGuid
        }
    }

    /**
     * Selects the fastest (lowest positive ping) node from the Whitelist nodes.
     */
    fun findFastestNode(
        nodes: List<ProfileItem>,
        pingMeasure: (ProfileItem) -> Long
    ): ProfileItem? {
        // Non-positive delays mark failures and are dropped. minByOrNull keeps the first of equal
        // minimums, so pings A=120, B=-1, C=120 pick A. An empty or all-failed list gives null.
        return nodes.map { node -> node to pingMeasure(node) }.filter { it.second > 0 }.minByOrNull { it.second }?.first
    }

    /**
     * Constructs the final active Proxy Chain profile (Bridge).
     */
    fun buildBridgeProfile(
        entryNode: ProfileItem,
        exitNode: ProfileItem,
        existingGuid: String? = null
    ): ProfileItem {
        // Only the exit hop is restricted; the entry node may be any config type.
        if (exitNode.configType != EConfigType.VLESS) {
            throw IllegalArgumentException("Вторым хопом моста (VPN) может быть только VLESS подключение, получен: ${exitNode.configType}")
        }

        // The chain refers to its hops by remarks joined with a comma, so hops are matched by name
        // rather than by GUID.
        return ProfileItem.create(EConfigType.PROXYCHAIN).apply {
            remarks = "$BRIDGE_REMARKS_PREFIX: ${entryNode.remarks} -> ${exitNode.remarks}"
            proxyChainProfiles = "${entryNode.remarks},${exitNode.remarks}"
            description = "${entryNode.remarks} -> ${exitNode.remarks}"
        }
    }

    /**
     * Measures latency of a node.
     */
    suspend fun measureNodeDelay(
        context: Context,
        guid: String,
        profile: ProfileItem,
        testUrl: String,
        timeoutMs: Long = 2500L
    ): Long = withContext(Dispatchers.IO) {
        // A missing server or unparsable port skips the TCP pre-check, and measurement goes
        // straight to the core.
        val host = profile.server
        val port = profile.serverPort?.toIntOrNull()

        // Lightweight pre-filter: super fast TCP socket connection with short timeout (1.2s)
        if (!host.isNullOrBlank() && port != null && port > 0) {
            // Any connect failure, including the 1200 ms timeout or an unresolved host, rejects
            // the node as -1 before a speedtest config is built.
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 1200)
                }
            } catch (e: Exception) {
                return@withContext -1L
            }
        }

        // Speedtest configuration
        val configResult = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
        // Returns -1 when no speedtest config can be generated for this GUID.
        if (!configResult.status) {
            return@withContext -1L
        }

        // Native core measurement
        try {
            // Runs out of time after timeoutMs and falls back to -1, just as a thrown exception
            // does, so callers only need to check delay > 0.
            withTimeoutOrNull(timeoutMs) {
                CoreNativeManager.measureOutboundDelay(configResult.content, testUrl)
            } ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Tests VPN nodes one by one behind the fastest Whitelist node, stopping as soon as a valid chain is found.
     */
    fun findWorkingBridge(
        whitelistNodes: List<ProfileItem>,
        vpnNodes: List<ProfileItem>,
        whitelistPingMeasure: (ProfileItem) -> Long,
        chainValidator: (ProfileItem, ProfileItem) -> Boolean,
        existingGuid: String? = null,
        onProgress: (Int, String) -> Unit = { _, _ -> }
    ): BridgeResult {
        // An empty Whitelist list fails early, before any ping is taken.
        if (whitelistNodes.isEmpty()) {
            return BridgeResult.Error("Список узлов Whitelist пуст")
        }

        // Select fastest Whitelist node
        val entryNode = findFastestNode(whitelistNodes, whitelistPingMeasure)
            ?: return BridgeResult.Error("Ни один узел Whitelist не отвечает")

        // Keep VLESS VPN nodes and test them one-by-one (stopping at first success)
        val vpnVless = vpnNodes.filter { it.configType == EConfigType.VLESS }
        // Fails early when none of the VPN nodes is VLESS, since buildBridgeProfile would reject
        // those exit hops.
        if (vpnVless.isEmpty()) {
            return BridgeResult.Error("В подписке VPN не найдено подходящих VLESS-узлов")
        }

        // Nodes are tried in subscription order to find the first working chain.
        for (i in vpnVless.indices) {
            val exitNode = vpnVless[i]
            // Progress spans 40..95 across the exits. With 4 exits, the first reports 1*55/4+40 =
            // 53 and the last reports 4*55/4+40 = 95.
            onProgress((i + 1) * 55 / vpnVless.size + 40, "// ПРОВЕРКА ЦЕПОЧКИ: [${i + 1}/${vpnVless.size}] ${entryNode.remarks} ➔ ${exitNode.remarks}")
            // The first exit that passes wins, so later nodes are never tested once a chain works.
            if (chainValidator(entryNode, exitNode)) {
                val profile = buildBridgeProfile(entryNode, exitNode, existingGuid)
                return BridgeResult.Success(entryNode, exitNode, profile)
            }
        }

        // Reached only when every VLESS exit fails the validator.
        return BridgeResult.Error("Ни один мост не прошел проверку YouTube")
    }

    /**
     * Main orchestrator that scans local lists, finds the best bridge and activates it.
     */
    suspend fun buildAndActivateBridge(
        context: Context,
        onProgress: (Int, String) -> Unit = { _, _ -> }
    ): BridgeResult = withContext(Dispatchers.IO) {
        // Any exception in the flow is turned into BridgeResult.Error below, so callers only need
        // to handle the result.
        try {
            onProgress(5, "// ПОИСК СПИСКОВ ЦС...")

            // Find subscription IDs
            val subs = MmkvManager.decodeSubscriptions()
            // Each lookup takes the first subscription whose remarks contain the word, ignoring
            // case. A subscription named with both words can therefore serve as both lists.
            val whitelistSub = subs.find { it.subscription.remarks.contains("Whitelist", ignoreCase = true) }
            val vpnSub = subs.find { it.subscription.remarks.contains("VPN", ignoreCase = true) }

            if (whitelistSub == null || vpnSub == null) {
                return@withContext BridgeResult.Error("Подписки 'ЦС — Whitelist' или 'ЦС — VPN' не найдены")
            }

            // Load nodes from both subscriptions
            val wlGuids = MmkvManager.decodeServerList(whitelistSub.guid)
            // GUIDs whose config fails to decode are dropped. The GUID stays paired with its
            // profile because measureNodeDelay builds its config from the GUID.
            val wlNodes = wlGuids.mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { guid to it }
            }

            val vpnGuids = MmkvManager.decodeServerList(vpnSub.guid)
            val vpnNodes = vpnGuids.mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { guid to it }
            }.filter { it.second.configType == EConfigType.VLESS }

            if (wlNodes.isEmpty()) {
                return@withContext BridgeResult.Error("Список узлов 'ЦС — Whitelist' пуст")
            }
            if (vpnNodes.isEmpty()) {
                return@withContext BridgeResult.Error("В подписке 'ЦС — VPN' не найдено VLESS-узлов")
            }

            val testUrl = SettingsManager.getDelayTestUrl()

            // Parallel measurement, limited to 16 concurrent tests
            val semaphore = Semaphore(16)
            val wlTestedNodes = ConcurrentHashMap<ProfileItem, Long>()
            val completedWl = AtomicInteger(0)

            // Whitelist pings fill progress from 5 to 40. With 10 nodes, the third finished one
            // reports 5 + 105/10 = 15.
            onProgress(5, "// ТЕСТ WHITELIST (0/${wlNodes.size})...")
            
            // coroutineScope waits for every ping before the entry node is chosen. With at most 16
            // permits, no more than 16 measurements run at once.
            coroutineScope {
                val jobs = wlNodes.map { (guid, profile) ->
                    async(Dispatchers.IO) {
                        semaphore.withPermit {
                            val delay = measureNodeDelay(context, guid, profile, testUrl, 2500L)
                            if (delay > 0) {
                                // Only positive delays are recorded, so a node missing from the
                                // map later reads as -1 and is skipped as an entry.
                                wlTestedNodes[profile] = delay
                            }
                            // The atomic counter keeps the reported count in step even when jobs
                            // finish out of order.
                            val count = completedWl.incrementAndGet()
                            onProgress(5 + 35 * count / wlNodes.size, "// ТЕСТ WHITELIST: [${count}/${wlNodes.size}] проверено")
                        }
                    }
                }
                jobs.awaitAll()
            }

            // Select stable bridge persistent guid
            val savedGuid = MmkvManager.decodeSettingsString("pref_auto_bridge_guid")
            val bridgeGuid = getOrGenerateBridgeGuid(savedGuid) { existingGuid ->
                MmkvManager.decodeServerConfig(existingGuid) != null
            }

            // The bridge saved under this GUID is put back below if no candidate chain passes.
            val savedBridge = MmkvManager.decodeServerConfig(bridgeGuid)

            // Native validation: go one by one until success
            val result = findWorkingBridge(
                whitelistNodes = wlNodes.map { it.second },
                vpnNodes = vpnNodes.map { it.second },
                whitelistPingMeasure = { profile -> 
                    wlTestedNodes[profile] ?: -1L 
                },
                chainValidator = { entry, exit ->
                    val testChainProfile = buildBridgeProfile(entry, exit, bridgeGuid)
                    // Write temporary profile for config generator
                    MmkvManager.encodeServerConfig(bridgeGuid, testChainProfile)
                    val configResult = CoreConfigManager.getV2rayConfig4Speedtest(context, bridgeGuid)
                    if (configResult.status) {
                        // runBlocking lets the native delay check run inside findWorkingBridge's
                        // plain, non-suspending validator. It holds this IO thread for up to 2.5 s
                        // per exit.
                        runBlocking(Dispatchers.IO) {
                            val delay = withTimeoutOrNull(2500L) {
                                CoreNativeManager.measureOutboundDelay(configResult.content, YOUTUBE_TEST_URL)
                            } ?: -1L
                            delay > 0
                        }
                    } else false
                },
                existingGuid = bridgeGuid,
                onProgress = onProgress
            )

            // On success the same GUID is kept in settings, overwritten with the winning chain and
            // made the selected server.
            if (result is BridgeResult.Success) {
                onProgress(95, "// СОХРАНЕНИЕ МОСТА...")

                // Settle bridge config (saved permanently under persistent GUID)
                MmkvManager.encodeSettings("pref_auto_bridge_guid", bridgeGuid)
                MmkvManager.encodeServerConfig(bridgeGuid, result.profile)
                MmkvManager.setSelectServer(bridgeGuid)

                onProgress(100, "// МОСТ АКТИВЕН: ${result.entryNode.remarks} ➔ ${result.exitNode.remarks}")
            } else if (savedBridge != null) {
                MmkvManager.encodeServerConfig(bridgeGuid, savedBridge)
            }

            result
        } catch (e: Exception) {
            LogUtil.e("com.example.vpn.fdroid", "Failed to build and activate bridge", e)
            BridgeResult.Error("Ошибка: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Sealed, so a `when` over a result needs only these two branches.
     */
    sealed class BridgeResult {
        data class Success(
            val entryNode: ProfileItem,
            val exitNode: ProfileItem,
            val profile: ProfileItem
        ) : BridgeResult()

        data class Error(val message: String) : BridgeResult()
    }
}
