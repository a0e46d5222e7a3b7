package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

object CarrierHelper {
    // UI carrier keys
    const val CARRIER_MTS = "mts"
    const val CARRIER_MEGAFON = "megafon"
    const val CARRIER_BEELINE = "beeline"
    const val CARRIER_T2 = "t2"
    const val CARRIER_TMOBILE = "tmobile"
    const val CARRIER_YOTA = "yota"
    const val CARRIER_OTHER = "other"

    /**
     * Best-effort detection of the current mobile operator.
     * Returns one of: mts, megafon, beeline, t2, tmobile, yota, other — or null when cellular is NOT active
     * or detection fails.
     * Only considers the carrier when cellular is active.
     */
    fun getCurrentCarrier(context: Context): String? {
        // Any failure during detection yields null, the same as cellular not being active.
        return try {
            // Determine if cellular data is active (active network preferred, fallback to any cellular)
            if (!isCellularActive(context)) {
                Log.d("CarrierHelper", "getCurrentCarrier: cellular is not active")
                return null
            }

            // Read values via TelephonyManager, preferring the default data subscription
            val tmRoot = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            // createForSubscriptionId or the id lookup may throw, so any failure falls back to the
            // default manager.
            val tm = try {
                val id = SubscriptionManager.getDefaultDataSubscriptionId()
                // An INVALID id means there is no default data subscription, so the default
                // manager is used.
                if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                    tmRoot.createForSubscriptionId(id)
                else tmRoot
            } catch (_: Throwable) {
                tmRoot
            }

            // A null value counts as empty, and an empty per-subscription value falls back to the
            // default TelephonyManager.
            val netOp = (tm.networkOperator ?: "").ifEmpty { tmRoot.networkOperator ?: "" }
            val simOp = (tm.simOperator ?: "").ifEmpty { tmRoot.simOperator ?: "" }
            val netName = (tm.networkOperatorName ?: "").ifEmpty { tmRoot.networkOperatorName ?: "" }.lowercase()
            val simName = (tm.simOperatorName ?: "").ifEmpty { tmRoot.simOperatorName ?: "" }.lowercase()

            // Also consider SubscriptionInfo carrier/display names
            val extraNames = mutableListOf<String>()
            try {
                val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                val subs = sm?.activeSubscriptionInfoList
                if (subs != null) {
                    val dataSubId = try { SubscriptionManager.getDefaultDataSubscriptionId() } catch (_: Throwable) { SubscriptionManager.INVALID_SUBSCRIPTION_ID }
                    // If no active subscription has the default data id, this falls back to the
                    // first active one.
                    val chosen = subs.firstOrNull { it.subscriptionId == dataSubId } ?: subs.firstOrNull()
                    chosen?.carrierName?.let { extraNames.add(it.toString()) }
                    chosen?.displayName?.let { extraNames.add(it.toString()) }
                }
            } catch (_: Throwable) { /* ignore */ }

            val res = normalize(netOp, simOp, netName, simName, extraNames)
            Log.i("CarrierHelper", "getCurrentCarrier -> $res (netOp='$netOp', simOp='$simOp', netName='$netName', simName='$simName', extra=$extraNames)")
            res
        } catch (t: Throwable) {
            Log.e("CarrierHelper", "getCurrentCarrier failed", t)
            null
        }
    }

    /**
     * Never returns null. All-empty inputs fall through to CARRIER_OTHER. Operator codes must
     * equal the five-digit MCC+MNC string exactly, with no prefix or partial match.
     */
    fun normalize(netOperator: String, simOperator: String, netName: String, simName: String, extraNames: List<String> = emptyList()): String {
        // Try numeric codes first
        val ops = listOf(netOperator, simOperator)

        // Lowercased name variants
        val names = (listOf(netName, simName) + extraNames).map { it.lowercase() }
        // Variant without separators to catch forms like "t mobile" or "t-mobile"
        val namesComp = names.map { n -> n.replace("-", "").replace(" ", "").replace("_", "") }

        // T-Mobile (Russia) — MNC 25062, name "T-Mobile" / "Т-Мобайл" / "Т-Банк" / "Тинькофф"
        if (ops.any { it == "25062" } ||
            // check original names
            names.any { n -> n.contains("t-mobile") || n.contains("t mobile") || n.contains("tmobile") || n.contains("т-мобайл") || n.contains("т мобайл") || n.contains("тмобайл") || n.contains("t-bank") || n.contains("t bank") || n.contains("tbank") || n.contains("т-банк") || n.contains("т банк") || n.contains("тбанк") || n.contains("тинькофф") || n.contains("tinkoff") } ||
            // check compact variants without separators
            namesComp.any { nc -> nc.contains("tmobile") || nc.contains("тмобайл") || nc.contains("tbank") || nc.contains("тбанк") || nc.contains("tinkoff") || nc.contains("тинькофф") }
        ) return CARRIER_TMOBILE

        // Yota — MNC 25011 (MVNO)
        if (ops.any { it == "25011" } || names.any { it.contains("yota") || it.contains("йота") } || namesComp.any { it.contains("yota") || it.contains("йота") }) return CARRIER_YOTA

        // MTS
        if (ops.any { it == "25001" || it == "25032" || it == "25033" || it == "25034" } ||
            names.any { it.contains("mts") || it.contains("мтс") } || namesComp.any { it.contains("mts") || it.contains("мтс") }) return CARRIER_MTS

        // MegaFon
        if (ops.any { it == "25002" } ||
            names.any { it.contains("megafon") || it.contains("мегафон") } || namesComp.any { it.contains("megafon") || it.contains("мегафон") }) return CARRIER_MEGAFON

        // Beeline
        if (ops.any { it == "25099" || it == "25028" } ||
            names.any { it.contains("beeline") || it.contains("билайн") || it.contains("vimpelcom") } || namesComp.any { it.contains("beeline") || it.contains("билайн") }) return CARRIER_BEELINE

        // Tele2 (T2)
        if (ops.any { it == "25020" || it == "25039" } ||
            names.any { it.contains("tele2") || it.contains("t2") || it.contains("т2") } || namesComp.any { it.contains("tele2") || it.contains("t2") || it.contains("т2") }) return CARRIER_T2

        return CARRIER_OTHER
    }

    /**
     * Returns true when cellular should be considered active.
     * Prefers active-network check, fallback to any network with CELLULAR transport.
     * If any Wi-Fi network is present, returns false (do not treat as cellular).
     */
    fun isCellularActive(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            // If there is Wi-Fi among available networks, prefer Wi-Fi
            val allCaps = cm.allNetworks.mapNotNull { n -> cm.getNetworkCapabilities(n) }
            // Any Wi-Fi network, even one that is not the active network, makes this return false,
            // so getCurrentCarrier then returns null while mobile data is in use.
            if (allCaps.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }) return false

            val active = cm.activeNetwork
            val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
            // The active network is checked first. The fallback below still returns true when the
            // active network is null or non-cellular but some cellular network exists.
            if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                true
            } else {
                // Fallback: any cellular network among all
                allCaps.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
            }
        } catch (_: Throwable) {
            false
        }
    }
}
