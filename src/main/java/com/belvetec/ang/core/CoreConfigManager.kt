/*
 * Builds a small core JSON config for delay-testing a stored profile. getV2rayConfig4Speedtest
 * loads the profile and, for a chain, looks up each hop through SettingsManager. vlessOutbound
 * turns each hop into a vless outbound, and the outbounds are linked by proxySettings tags. The
 * result comes back as a ConfigResult whose status tells whether content is usable.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import org.json.JSONArray
import org.json.JSONObject

/** Builds the JSON configs that the core runs. */
object CoreConfigManager {
    /**
     * The tag of the outbound that traffic leaves through, which is the last hop of a chain.
     */
    const val TAG_PROXY = "proxy"
    /**
     * Followed by the hop's index, as in "proxy-chain-0".
     */
    private const val TAG_CHAIN_PREFIX = "proxy-chain-"

    /**
     * A failure carries status false, a null guid and empty content.
     */
    data class ConfigResult(val status: Boolean, val guid: String? = null, val content: String = "")

    /**
     * A config with only the profile's outbound, for a delay test. A proxy chain names its hops by
     * remarks, entry first: each hop dials through the one before it and the last is "proxy".
     * A missing profile or hop, or a type that has no outbound here, gives status false.
     */
    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        val hops = when (profile.configType) {
            EConfigType.VLESS -> listOf(profile)
            // The return inside map leaves the whole function at the first remark that finds no
            // profile.
            EConfigType.PROXYCHAIN -> profile.proxyChainProfiles.orEmpty().split(",").map {
                SettingsManager.getServerViaRemarks(it.trim()) ?: return ConfigResult(false)
            }
            else -> return ConfigResult(false)
        }
        /**
         * A chain may hold only VLESS hops, so chains inside chains are rejected.
         */
        if (hops.any { it.configType != EConfigType.VLESS }) return ConfigResult(false)

        val outbounds = JSONArray()
        /**
         * For three hops: hop 2 is "proxy" via "proxy-chain-1", hop 1 is "proxy-chain-1" via
         * "proxy-chain-0", and hop 0 dials directly. The array lists the last hop first, and a
         * single profile gives one "proxy" outbound with no proxySettings.
         */
        for (i in hops.indices.reversed()) {
            val outbound = vlessOutbound(hops[i], if (i == hops.lastIndex) TAG_PROXY else TAG_CHAIN_PREFIX + i)
            if (i > 0) outbound.put("proxySettings", JSONObject().put("tag", TAG_CHAIN_PREFIX + (i - 1)))
            outbounds.put(outbound)
        }
        /**
         * The "direct" freedom outbound always comes last.
         */
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("outbounds", outbounds)
        return ConfigResult(true, guid, config.toString())
    }

    /**
     * The profile's password is the user id. A missing method means "none", and an unparsable port
     * gives 0. putOpt leaves out null values.
     */
    private fun vlessOutbound(profile: ProfileItem, tag: String): JSONObject {
        val user = JSONObject()
            .put("id", profile.password.orEmpty())
            .put("encryption", profile.method ?: "none")
            .putOpt("flow", profile.flow)
        val server = JSONObject()
            .put("address", profile.server.orEmpty())
            .put("port", profile.serverPort?.toIntOrNull() ?: 0)
            .put("users", JSONArray().put(user))
        val network = profile.network ?: "tcp"
        val stream = JSONObject().put("network", network).put("security", profile.security ?: "none")
        // ws gets a path and a Host header, and grpc uses path as serviceName. tcp gets a header
        // only when headerType is set; other networks get no extra settings.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().putOpt("path", profile.path)
                .put("headers", JSONObject().putOpt("Host", profile.host)))
            "grpc" -> stream.put("grpcSettings", JSONObject().putOpt("serviceName", profile.path))
            "tcp" -> profile.headerType?.let {
                stream.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", it)))
            }
        }
        val tls = JSONObject()
            .putOpt("serverName", profile.sni ?: profile.host)
            .putOpt("fingerprint", profile.fingerPrint)
        when (profile.security) {
            "tls" -> stream.put("tlsSettings", tls.putOpt("alpn", profile.alpn?.let { JSONArray(it.split(",")) }))
            "reality" -> stream.put("realitySettings", tls.putOpt("publicKey", profile.publicKey).putOpt("shortId", profile.shortId))
        }
        return JSONObject()
            .put("tag", tag)
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
    }
}
