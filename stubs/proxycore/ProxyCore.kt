/*
 * Stand-in for the native proxy core, which cannot be had here. It runs no proxy: to "measure" an
 * outbound it follows the config's chain of outbounds from "proxy" back to the entry hop and
 * opens a TCP connection to each hop in turn, entry first. It fetches no URL, as there is no
 * network to fetch it from.
 */
package proxycore

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

object ProxyCore {
    private const val CONNECT_TIMEOUT_MS = 2000

    /** No proxy loop is ever started by this stand-in. */
    val isRunning: Boolean = false

    /** Total time in ms (at least 1) to reach every hop, or -1 when one fails or the config is bad. */
    fun measureOutboundDelay(config: String, url: String): Long {
        val hops = try {
            chain(JSONObject(config))
        } catch (_: Exception) {
            return -1
        }
        if (hops.isEmpty()) return -1
        val start = System.nanoTime()
        for ((host, port) in hops) {
            try {
                Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
            } catch (_: Exception) {
                return -1
            }
        }
        return ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    }

    /** Address and port of each hop, entry first. */
    private fun chain(config: JSONObject): List<Pair<String, Int>> {
        val outbounds = config.getJSONArray("outbounds")
        val byTag = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.associateBy { it.optString("tag") }
        val hops = mutableListOf<Pair<String, Int>>()
        var outbound = byTag["proxy"]
        while (outbound != null && hops.size <= byTag.size) {
            val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            hops.add(0, server.getString("address") to server.getInt("port"))
            outbound = outbound.optJSONObject("proxySettings")?.let { byTag[it.optString("tag")] }
        }
        return if (hops.size > byTag.size) emptyList() else hops
    }
}
