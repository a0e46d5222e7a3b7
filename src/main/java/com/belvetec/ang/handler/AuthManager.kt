/*
 * Handles sign-in against an auth server, keeps the session, and sets up two subscriptions that
 * point at that server. All state lives in a dedicated MMKV store: the access token, the refresh
 * token, a logged-in flag and the ids of the two subscriptions. login saves the tokens and sets
 * the flag. getValidToken returns the stored token unless it is near expiry, in which case
 * doRefresh replaces both tokens. ensureSubscription refreshes the token and then creates or
 * updates the VPN and whitelist subscriptions. logout removes those subscriptions first and clears
 * the stored keys afterwards.
 */
package com.belvetec.ang.handler

import android.util.Base64
import com.tencent.mmkv.MMKV
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.LogUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AuthManager {

    /**
     * This is a getter, so the setting is read on every use and a change applies to the next
     * request and to the subscription URLs.
     */
    private val BASE_URL get() = MmkvManager.decodeSettingsString("pref_auth_url") ?: "https://auth-service.example"
    private val SUB_URL_VPN get() = "$BASE_URL/subscription_persistant"
    private val SUB_URL_WL  get() = "$BASE_URL/subscription"
    private const val SUB_REMARKS_VPN = "ЦС — VPN"
    private const val SUB_REMARKS_WL  = "ЦС — Whitelist"

    private const val PREF_TOKEN       = "dr_jwt"
    private const val PREF_REFRESH     = "dr_refresh"
    private const val PREF_LOGGED_IN   = "dr_logged_in"
    private const val PREF_SUB_ID_VPN  = "dr_sub_id_vpn"
    private const val PREF_SUB_ID_WL   = "dr_sub_id_wl"

    private val storage by lazy { MMKV.mmkvWithID("dr_auth") }
    private val JSON_MEDIA = "application/json".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun isLoggedIn(): Boolean {
        // A set flag is enough on its own; no token is checked here.
        if (storage.decodeBool(PREF_LOGGED_IN, false)) return true
        // Флага нет, но есть refresh token — считаем сессию активной
        val hasLegacySession = !storage.decodeString(PREF_REFRESH).isNullOrEmpty()
        // Only a non-empty refresh token counts as a session; an empty string is treated like a
        // missing one.
        if (hasLegacySession) {
            storage.encode(PREF_LOGGED_IN, true) // закрепляем флаг
            return true
        }
        return false
    }

    /**
     * The payload is read without checking the signature, and the token counts as expired 60 s
     * early: with exp=1000, time 940 is still valid and 941 is expired. Any malformed token (no
     * dot, bad Base64, no exp) counts as expired, which forces a refresh.
     */
    private fun isTokenExpired(token: String): Boolean {
        return try {
            val payload = token.split(".")[1]
            val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING)
            val exp = JSONObject(String(decoded)).getLong("exp")
            System.currentTimeMillis() / 1000L > exp - 60
        } catch (_: Exception) {
            true
        }
    }

    fun getValidToken(): String? {
        val token = storage.decodeString(PREF_TOKEN)
        // A missing, empty or expiring token falls through to a refresh, which returns null if
        // there is no refresh token or the refresh fails.
        if (!token.isNullOrEmpty() && !isTokenExpired(token)) return token
        return doRefresh()
    }

    private fun doRefresh(): String? {
        // With no refresh token the method returns at once, without a network call.
        val refresh = storage.decodeString(PREF_REFRESH) ?: return null
        return try {
            val body = JSONObject().put("refreshToken", refresh).toString().toRequestBody(JSON_MEDIA)
            val req = Request.Builder().url("$BASE_URL/auth/refresh").put(body).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // 401/404 — refresh token недействителен → сбрасываем токены и сессию
                    if (resp.code == 401 || resp.code == 404) {
                        storage.remove(PREF_TOKEN)
                        storage.remove(PREF_REFRESH)
                        storage.remove(PREF_LOGGED_IN)
                    }
                    // Other error codes keep the stored tokens, so a later call can try again.
                    return null
                }
                val json = JSONObject(resp.body.string())
                val newToken = json.getString("token")
                storage.encode(PREF_TOKEN, newToken)
                // The new token is written before "refresh" is read, so if that field is missing
                // the new access token stays next to the old refresh token, and the exception
                // makes the method return null.
                storage.encode(PREF_REFRESH, json.getString("refresh"))
                newToken
            }
        } catch (_: Exception) {
            null
        }
    }

    data class LoginResult(val token: String, val refresh: String)

    /**
     * Status errors, network errors and parse errors all come back as a failure rather than being
     * thrown. Tokens and the flag are stored only after both fields have parsed.
     */
    fun login(login: String, password: String): Result<LoginResult> = try {
        val json = JSONObject().apply {
            put("login", login)
            put("password", password)
        }
        val body = json.toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder().url("$BASE_URL/auth/login").post(body).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // These error keys are plain strings that the caller compares against; any other
                // status becomes "HTTP <code>".
                val errKey = when (resp.code) {
                    400, 404 -> "invalid_credentials"
                    403      -> "pending_approval"
                    else     -> "HTTP ${resp.code}"
                }
                return Result.failure(Exception(errKey))
            }
            val respJson = JSONObject(resp.body.string())
            val token   = respJson.getString("token")
            val refresh = respJson.getString("refresh")
            storage.encode(PREF_TOKEN, token)
            storage.encode(PREF_REFRESH, refresh)
            storage.encode(PREF_LOGGED_IN, true)
            Result.success(LoginResult(token, refresh))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Не удаляет существующие подписки, только обновляет или добавляет.
    fun ensureSubscription() {
        try {
            // The result is ignored, so the upserts still run when no token can be obtained.
            getValidToken() // убеждаемся что токен свежий
            // Both upserts share one try block, so an exception in the VPN upsert also skips the
            // whitelist upsert.
            upsertSub(PREF_SUB_ID_VPN, SUB_URL_VPN, SUB_REMARKS_VPN)
            upsertSub(PREF_SUB_ID_WL,  SUB_URL_WL,  SUB_REMARKS_WL)
        } catch (e: Exception) {
            LogUtil.e(AppConfig.TAG, "AuthManager: ensureSubscription failed", e)
        }
    }

    // Создаёт подписку или обновляет её URL, если он изменился.
    private fun upsertSub(prefKey: String, subUrl: String, remarks: String) {
        // The subscription is looked up by its stored id first, then by its exact remarks; if
        // neither finds one, a new subscription is created.
        val storedId = storage.decodeString(prefKey)

        var targetId: String? = null
        var targetSub: SubscriptionItem? = null

        if (!storedId.isNullOrEmpty()) {
            val sub = MmkvManager.decodeSubscription(storedId)
            if (sub != null) {
                targetId = storedId
                targetSub = sub
            }
        }

        // The name lookup covers a missing stored id or one whose subscription was deleted; if
        // several subscriptions share the name, the first one wins.
        if (targetSub == null) {
            // Ищем по точному названию
            val found = MmkvManager.decodeSubscriptions()
                .firstOrNull { it.subscription.remarks == remarks }
            targetId = found?.guid
            targetSub = found?.subscription
        }

        // Подписка уже существует — обновляем URL если изменился
        if (targetSub != null && targetId != null) {
            // The id is saved again so that a subscription found by name is found by id next time.
            storage.encode(prefKey, targetId)
            // Only the URL is compared and changed; the subscription's other fields are left as
            // they are.
            if (targetSub.url != subUrl) {
                targetSub.url = subUrl
                MmkvManager.encodeSubscription(targetId, targetSub)
                AngConfigManager.updateConfigViaSub(SubscriptionCache(targetId, targetSub))
            }
            return
        }

        // A new subscription is created enabled, with autoUpdate on and updateInterval 360, and is
        // synced once straight away.
        val subId = java.util.UUID.randomUUID().toString()
        val subItem = SubscriptionItem(
            remarks     = remarks,
            enabled     = true,
            url         = subUrl,
            autoUpdate  = true,
            updateInterval = 360,
        )
        MmkvManager.encodeSubscription(subId, subItem)
        storage.encode(prefKey, subId)
        AngConfigManager.updateConfigViaSub(SubscriptionCache(subId, subItem))
        SubscriptionUpdater.syncOne(subId = subId)
    }

    fun isWhitelistSubscription(subscriptionId: String): Boolean =
        subscriptionId.isNotEmpty() && storage.decodeString(PREF_SUB_ID_WL) == subscriptionId

    fun logout() {
        // The subscriptions are removed while their ids are still stored; clearing the session
        // first would lose those ids.
        for (key in listOf(PREF_SUB_ID_VPN, PREF_SUB_ID_WL)) {
            storage.decodeString(key)?.takeIf { it.isNotEmpty() }?.let { id ->
                SettingsManager.removeSubscriptionWithDefault(id)
            }
        }
        clearSession()
    }

    /**
     * The subscription ids are cleared as well, so the next ensureSubscription looks up by remarks
     * again or creates new subscriptions.
     */
    private fun clearSession() {
        storage.remove(PREF_TOKEN)
        storage.remove(PREF_REFRESH)
        storage.remove(PREF_LOGGED_IN)
        storage.remove(PREF_SUB_ID_VPN)
        storage.remove(PREF_SUB_ID_WL)
    }
}
