/*
 * Reports to a remote service which server profile passed a delay test on which cellular carrier,
 * and keeps the carrier map the service returns. reportServerDelaySuccess filters profiles through
 * isWhitelistServer and passes their remarks to reportSuccess. reportSuccess debounces per
 * remarks-and-carrier pair, posts on a background IO scope and, on failure, adds the report to a
 * persistent pending set that flushPendingReports resends later. A successful send or flush
 * triggers fetchCarriers, which stores the response's "carriers" object for getCarriersForServer
 * to read. Every request uses getHttpClient, which routes through the local HTTP proxy while a VPN
 * or the core is active.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.tencent.mmkv.MMKV
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.util.MessageUtil
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CarrierTelemetryManager {
    /**
     * Multi-process MMKV instance, so the pending queue and carrier map are shared between the
     * app's processes; it is opened on first use.
     */
    private val storage by lazy {
        MMKV.mmkvWithID("dr_telemetry", MMKV.MULTI_PROCESS_MODE)
    }
    /**
     * A getter, so the setting is read on every access and a changed URL applies to the next
     * request.
     */
    private val BASE_URL get() = MmkvManager.decodeSettingsString("pref_telemetry_url") ?: "https://telemetry.example"
    private val REPORT_URL get() = "$BASE_URL/keys/carrier-report"
    private val CARRIERS_URL get() = "$BASE_URL/keys/carriers"
    /**
     * 120000 ms. A report for the same remarks:carrier pair within this span after a successful
     * send is dropped.
     */
    private const val DEBOUNCE_WINDOW_MS = 2 * 60 * 1000L // 2 minutes

    private const val PREF_CARRIER_MAP = "dr_carrier_map"
    private const val PREF_PENDING_REPORTS = "dr_pending_reports"

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps "remarks:carrier" to the time of its last successful report. It lives only in memory,
     * so the debounce starts empty after a process restart.
     */
    private val lastReportTimes = ConcurrentHashMap<String, Long>()
    private val JSON_MEDIA = "application/json".toMediaType()

    /** Check if the device currently has an active VPN transport. */
    private fun isVpnConnected(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            // Checks every network, not only the default one; a network with null capabilities
            // counts as not VPN.
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Throwable) {
            false // if the check fails, assume no VPN
        }
    }

    /**
     * Builds a new client on each call, with 6-second connect and read timeouts.
     */
    private fun getHttpClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)

        // Only route through local HTTP proxy when VPN is connected
        // or the v2ray core is running.
        val vpnConnected = isVpnConnected(context)
        val shouldProxy = vpnConnected || CoreServiceManager.isRunning()
        if (shouldProxy) {
            val port = SettingsManager.getHttpPort()
            // A port of 0 leaves the client with no proxy, so the request goes direct even while a
            // VPN is up.
            if (port != 0) {
                builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            }
        }
        return builder.build()
    }

    /**
     * Add a failed report to the persistent queue
     */
    private fun queuePendingReport(serverRemarks: String, carrier: String) {
        // toMutableSet gives a writable copy. Because the queue is a set, queuing the same
        // remarks:carrier pair twice keeps one entry.
        val set = storage.decodeStringSet(PREF_PENDING_REPORTS, null)?.toMutableSet() ?: mutableSetOf()
        set.add("$serverRemarks:$carrier")
        storage.encode(PREF_PENDING_REPORTS, set)
        Log.i("CarrierTelemetry", "Queued pending report: $serverRemarks on $carrier (total pending: ${set.size})")
    }

    /**
     * Try to resend queued reports.
     */
    fun flushPendingReports(context: Context) {
        // Snapshot taken before the coroutine starts; an empty or absent queue launches nothing.
        val pending = storage.decodeStringSet(PREF_PENDING_REPORTS, null)
        if (pending.isNullOrEmpty()) return

        scope.launch {
            val stillPending = mutableSetOf<String>()
            val client = getHttpClient(context)
            for (entry in pending) {
                // Entries are stored as "remarks:carrier" and split at the last colon, so a colon
                // inside the remarks stays with the server name.
                val cut = entry.lastIndexOf(':')
                // An entry with no colon is skipped and not put in stillPending, so the final
                // update removes it from the stored queue.
                if (cut < 0) continue
                val server = entry.substring(0, cut)
                val carrier = entry.substring(cut + 1)
                try {
                    val body = JSONObject().apply {
                        put("key_name", server)
                        put("carrier", carrier)
                    }.toString().toRequestBody(JSON_MEDIA)

                    val request = Request.Builder()
                        .url(REPORT_URL)
                        .post(body)
                        .build()

                    // A non-2xx response keeps the entry for a later flush, just as an exception
                    // does.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Log.i("CarrierTelemetry", "Flushed pending report: $server ($carrier)")
                        } else {
                            stillPending.add(entry)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("CarrierTelemetry", "Failed to flush report for $server ($carrier): ${e.message}")
                    stillPending.add(entry)
                }
            }
            // Only the entries sent in this pass leave the stored queue, so a report queued while
            // the pass ran is kept.
            val queued = storage.decodeStringSet(PREF_PENDING_REPORTS, null) ?: emptySet()
            // Example: pending {a,b}, b fails so stillPending {b}, and c is queued meanwhile so
            // stored is {a,b,c}; the result is {a,b,c} - {a} = {b,c}.
            storage.encode(PREF_PENDING_REPORTS, queued - (pending - stillPending))
            // Refreshes the map only when at least one entry was sent.
            if (stillPending.size < pending.size) {
                fetchCarriers(context) // refresh map after successful flush
            }
        }
    }

    fun reportSuccess(context: Context, serverRemarks: String) {
        val carrier = CarrierHelper.getCurrentCarrier(context)
        // With no cellular carrier, nothing is sent or queued.
        if (carrier == null) {
            Log.w("CarrierTelemetry", "reportSuccess skipped: no cellular carrier detected (carrier=null)")
            return
        }
        val cacheKey = "$serverRemarks:$carrier"
        val now = System.currentTimeMillis()
        val lastTime = lastReportTimes[cacheKey] ?: 0L

        // Example: last success at t, so a call at t+90 s gives 90000 < 120000 and is dropped,
        // while a call at t+150 s proceeds. A pair with no entry reads as 0 and passes.
        if (now - lastTime < DEBOUNCE_WINDOW_MS) {
            Log.d("CarrierTelemetry", "reportSuccess debounced for $cacheKey")
            return
        }

        scope.launch {
            try {
                val body = JSONObject().apply {
                    put("key_name", serverRemarks)
                    put("carrier", carrier)
                }.toString().toRequestBody(JSON_MEDIA)

                val request = Request.Builder()
                    .url(REPORT_URL)
                    .post(body)
                    .build()

                getHttpClient(context).newCall(request).execute().use { response ->
                    Log.i("CarrierTelemetry", "Carrier report sent for $serverRemarks ($carrier): code ${response.code}")
                    if (response.isSuccessful) {
                        // The timestamp is set only on success, so failed attempts start no
                        // debounce window and an immediate retry is sent.
                        lastReportTimes[cacheKey] = System.currentTimeMillis()
                        fetchCarriers(context)
                    } else {
                        // Both non-2xx responses and exceptions such as timeouts end up in the
                        // persistent queue.
                        queuePendingReport(serverRemarks, carrier)
                    }
                }
            } catch (e: Exception) {
                Log.e("CarrierTelemetry", "Carrier report failed for $serverRemarks ($carrier): ${e.message}, queueing")
                queuePendingReport(serverRemarks, carrier)
            }
        }
    }

    /**
     * Check if a profile belongs to a whitelist subscription.
     * Covers: DR_ and wl_ remark prefixes, the dedicated whitelist sub id,
     * whitelist subscriptions, catch-all subscription URLs and remark matching.
     */
    fun isWhitelistServer(profile: ProfileItem): Boolean {
        // These case-insensitive prefix and id checks run first and need no subscription lookup.
        if (profile.remarks.startsWith("DR_", ignoreCase = true) ||
            profile.remarks.startsWith("wl_", ignoreCase = true) ||
            profile.subscriptionId == "dr_sub_id_wl" ||
            AuthManager.isWhitelistSubscription(profile.subscriptionId)) return true
        // A profile whose subscription cannot be decoded is not treated as whitelist.
        val sub = MmkvManager.decodeSubscription(profile.subscriptionId) ?: return false
        // Example: ".../subscription/abc" matches, while ".../subscription_persistant/abc" also
        // contains "/subscription" but is rejected by the second test.
        return sub.remarks.contains("Whitelist", ignoreCase = true) ||
               // Only consider catch-all URLs if they are NOT persistant variants.
               (sub.url.contains("/subscription") &&
                !sub.url.contains("/subscription_persistant"))
    }

    /**
     * Reports a successful delay test for the profile with the given guid,
     * if that profile is a whitelist server.
     */
    fun reportServerDelaySuccess(context: Context, guid: String) {
        // An unknown guid is logged and ignored.
        val profile = MmkvManager.decodeServerConfig(guid)
        if (profile == null) {
            Log.w("CarrierTelemetry", "reportServerDelaySuccess: profile not found for guid $guid")
            return
        }
        if (!isWhitelistServer(profile)) {
            Log.d("CarrierTelemetry", "CarrierTelemetry: skip ${profile.remarks} (not whitelist)")
            return
        }
        Log.i("CarrierTelemetry", "reportServerDelaySuccess for ${profile.remarks}")
        // The remarks become key_name in the report, the same key getCarriersForServer looks up in
        // the stored map.
        reportSuccess(context, profile.remarks)
    }

    /**
     * onComplete runs on the IO dispatcher in the finally block, whether the fetch succeeded, got
     * an error code or threw.
     */
    fun fetchCarriers(context: Context, onComplete: (() -> Unit)? = null) {
        scope.launch {
            try {
                val request = Request.Builder().url(CARRIERS_URL).get().build()

                getHttpClient(context).newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val json = JSONObject(response.body.string())
                        val carriersObj = json.optJSONObject("carriers")
                        // A response without a "carriers" object leaves the stored map as it was
                        // and sends no UI message.
                        if (carriersObj != null) {
                            storage.encode(PREF_CARRIER_MAP, carriersObj.toString())
                            Log.i("CarrierTelemetry", "Carriers map updated: ${carriersObj.length()} keys")
                            // The UI is notified only after the new map is written to storage.
                            MessageUtil.sendMsg2UI(context, 72, "")
                        }
                    } else {
                        Log.w("CarrierTelemetry", "Failed to fetch carriers map: code ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e("CarrierTelemetry", "Failed to fetch carriers map: ${e.message}")
            } finally {
                onComplete?.invoke()
            }
        }
    }

    fun getCarriersForServer(serverRemarks: String): List<String> {
        // The stored map is keyed by server remarks, each value a JSON array of carrier names. A
        // missing map, a missing key or unparsable JSON all give an empty list.
        val mapJson = storage.decodeString(PREF_CARRIER_MAP) ?: return emptyList()
        return try {
            val json = JSONObject(mapJson)
            val arr = json.optJSONArray(serverRemarks) ?: return emptyList()
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
