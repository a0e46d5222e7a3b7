package com.belvetec.ang.util

import android.content.Context
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

object Utils {
    private val IPV4_REGEX = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6_CHARS = Regex("^[0-9a-fA-F:.]+$")

    /** Folder for geosite.dat, geoip.dat and other files the core reads. */
    fun userAssetPath(context: Context): String {
        val dir = context.getExternalFilesDir("assets") ?: context.getDir("assets", Context.MODE_PRIVATE)
        dir.mkdirs()
        return dir.absolutePath
    }

    /** Null when the asset is missing or unreadable. */
    fun readTextFromAssets(context: Context, fileName: String): String? = try {
        context.assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (_: Exception) {
        null
    }

    fun parseInt(str: String?, default: Int): Int = str?.trim()?.toIntOrNull() ?: default

    /** A literal IPv4 or IPv6 address (an IPv6 one may carry a /prefix or %scope); never a host name. */
    fun isPureIpAddress(value: String): Boolean {
        val addr = value.trim()
        if (IPV4_REGEX.matches(addr)) return true
        val v6 = addr.substringBefore('%').substringBefore('/').removePrefix("[").removeSuffix("]")
        if (!v6.contains(':') || !IPV6_CHARS.matches(v6)) return false
        return try {
            InetAddress.getByName(v6) is Inet6Address
        } catch (_: Exception) {
            false
        }
    }

    /** DNS servers that the core itself resolves: DoH, TCP and QUIC URLs and "localhost". */
    fun isCoreDNSAddress(s: String): Boolean =
        s.startsWith("https") || s.startsWith("tcp") || s.startsWith("quic") || s == "localhost"

    fun getSysLocale(): Locale = Locale.getDefault()
}
