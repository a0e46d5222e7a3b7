/*
 * Imports a subscription's share links. updateConfigViaSub downloads the list, sending a bearer
 * token when AuthManager has one. It decodes the body as plain or Base64 text and parses each
 * vless line into a ProfileItem. A non-empty result replaces the subscription's stored servers in
 * MmkvManager.
 */
package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.LogUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.TimeUnit

object AngConfigManager {
    private const val VLESS_SCHEME = "vless://"

    /**
     * One shared client with 15 s connect and read timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Downloads the subscription and replaces its server list with the nodes it carries.
     * Returns the number of imported nodes; on a failed download or an empty result the stored
     * list is kept and 0 is returned.
     */
    fun updateConfigViaSub(sub: SubscriptionCache): Int {
        val url = sub.subscription.url
        // A blank url returns before any network call.
        if (url.isBlank()) return 0
        val text = try {
            val builder = Request.Builder().url(url).get()
            AuthManager.getValidToken()?.let { builder.header("Authorization", "Bearer $it") }
            // use closes the response on every path; the return 0 inside it leaves
            // updateConfigViaSub itself.
            http.newCall(builder.build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    LogUtil.w(AppConfig.TAG, "Subscription ${sub.subscription.remarks}: HTTP ${resp.code}")
                    return 0
                }
                resp.body.string()
            }
        } catch (e: Exception) {
            LogUtil.e(AppConfig.TAG, "Subscription ${sub.subscription.remarks}: download failed", e)
            return 0
        }

        // Lines are trimmed and anything that is not a valid vless link is dropped.
        val profiles = decodeSubscriptionText(text).lines().mapNotNull { parseVless(it.trim(), sub.guid) }
        if (profiles.isEmpty()) return 0

        // Every import gets fresh random guids, so the old entries must be removed first or they
        // would stay beside the new ones.
        MmkvManager.removeServerViaSubid(sub.guid)
        profiles.forEach { MmkvManager.encodeServerConfig(UUID.randomUUID().toString(), it) }
        LogUtil.i(AppConfig.TAG, "Subscription ${sub.subscription.remarks}: ${profiles.size} nodes")
        return profiles.size
    }

    /** Share links as they are, or Base64 of them. */
    private fun decodeSubscriptionText(text: String): String {
        // Any "://" is taken to mean plain links. Text that fails Base64 decoding is returned as
        // it is and then yields no profiles.
        if (text.contains("://")) return text
        return try {
            String(Base64.decode(text.trim(), Base64.DEFAULT))
        } catch (_: IllegalArgumentException) {
            text
        }
    }

    /** vless://uuid@host:port?params#remarks; null for any other line. */
    private fun parseVless(link: String, subscriptionId: String): ProfileItem? {
        if (!link.startsWith(VLESS_SCHEME)) return null
        return try {
            val uri = URI(link)
            if (uri.host.isNullOrEmpty() || uri.port <= 0 || uri.rawUserInfo.isNullOrEmpty()) return null
            // Parts without "=" are dropped and only values are URL-decoded; with a repeated key
            // the last value wins.
            val params = uri.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            ProfileItem.create(EConfigType.VLESS).apply {
                this.subscriptionId = subscriptionId
                // With no fragment the remarks become host:port, for example "example.com:443".
                remarks = URLDecoder.decode(uri.rawFragment.orEmpty(), "UTF-8").ifEmpty { "${uri.host}:${uri.port}" }
                // An IPv6 host keeps its brackets in URI.host, so they are removed here.
                server = uri.host.removeSurrounding("[", "]")
                serverPort = uri.port.toString()
                password = URLDecoder.decode(uri.rawUserInfo, "UTF-8")
                method = params["encryption"] ?: "none"
                flow = params["flow"]
                network = params["type"] ?: "tcp"
                headerType = params["headerType"]
                host = params["host"]
                // For grpc links the serviceName parameter fills path when path is absent.
                path = params["path"] ?: params["serviceName"]
                security = params["security"]
                sni = params["sni"]
                alpn = params["alpn"]
                fingerPrint = params["fp"]
                publicKey = params["pbk"]
                shortId = params["sid"]
            }
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "Bad share link skipped: ${e.message}")
            null
        }
    }
}
