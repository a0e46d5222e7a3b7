/*
 * Keeps app state in five MMKV stores opened in multi-process mode. Profiles and raw configs sit
 * under their guid, subscriptions under their id, and settings and routing rulesets in the
 * settings store. The main store holds the selected server, the ordered subscription ids and one
 * JSON guid list per subscription. encodeServerConfig and encodeSubscription add new ids to these
 * lists, and the remove methods clear both entries and lists. Values go through JsonUtil, and
 * unreadable JSON reads as null or an empty list.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV

/**
 * All persistent state: settings, server profiles (with their raw configs), the per-subscription
 * server lists, subscriptions in their display order, the selected server and routing rulesets.
 */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val ID_SERVER_RAW = "SERVER_RAW"
    private const val ID_SUB = "SUB"
    private const val ID_SETTING = "SETTING"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    /** The single server list kept before servers were grouped by subscription. */
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_SUB_IDS = "SUB_IDS"
    /**
     * Joined with a subscription id to give that subscription's server-list key.
     */
    private const val KEY_SUB_SERVERS = "SUB_SERVERS_"
    private const val KEY_ROUTING_RULESETS = "ROUTING_RULESETS"

    /**
     * Profiles with an empty subscriptionId are listed under this id.
     */
    private const val DEFAULT_SUBSCRIPTION_ID = "__default_subscription__"

    /**
     * Each store opens on first use, which must come after MMKV.initialize in
     * AngApplication.onCreate.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val profileFullStorage by lazy { MMKV.mmkvWithID(ID_PROFILE_FULL_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage by lazy { MMKV.mmkvWithID(ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    //region Server

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    /**
     * Stores only the guid; it is not checked against stored profiles.
     */
    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /** Servers of one subscription, in their stored order. */
    fun decodeServerList(subscriptionId: String): MutableList<String> =
        JsonUtil.fromJsonSafe(mainStorage.decodeString(KEY_SUB_SERVERS + subscriptionId), Array<String>::class.java)
            ?.toMutableList() ?: mutableListOf()

    /**
     * Overwrites the whole list for the subscription.
     */
    fun encodeServerList(serverList: List<String>, subscriptionId: String) {
        mainStorage.encode(KEY_SUB_SERVERS + subscriptionId, JsonUtil.toJson(serverList))
    }

    /** Servers of every subscription, subscriptions in their display order. */
    fun decodeAllServerList(): List<String> = decodeSubsList().flatMap { decodeServerList(it) }

    fun readLegacyServerList(): String? = mainStorage.decodeString(KEY_ANG_CONFIGS)

    fun decodeServerConfig(guid: String): ProfileItem? {
        // A blank guid returns null without reading the store.
        if (guid.isBlank()) return null
        return JsonUtil.fromJsonSafe(profileFullStorage.decodeString(guid), ProfileItem::class.java)
    }

    /** Stores the profile; a guid new to its subscription's list is appended to that list. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // The profile is written before the list is updated. A guid already listed keeps its
        // place, so re-encoding does not duplicate it.
        profileFullStorage.encode(guid, JsonUtil.toJson(config))
        val subscriptionId = config.subscriptionId.ifEmpty { DEFAULT_SUBSCRIPTION_ID }
        val serverList = decodeServerList(subscriptionId)
        if (!serverList.contains(guid)) {
            serverList.add(guid)
            encodeServerList(serverList, subscriptionId)
        }
        return guid
    }

    /** Removes every server of the subscription and empties its list. */
    fun removeServerViaSubid(subscriptionId: String) {
        // Both the profile and the raw config of each listed guid are removed before the list key
        // itself.
        decodeServerList(subscriptionId).forEach {
            profileFullStorage.remove(it)
            serverRawStorage.remove(it)
        }
        mainStorage.remove(KEY_SUB_SERVERS + subscriptionId)
    }

    fun decodeServerRaw(guid: String): String? = serverRawStorage.decodeString(guid)

    fun encodeServerRaw(guid: String, config: String) {
        serverRawStorage.encode(guid, config)
    }

    //endregion

    //region Subscriptions

    fun decodeSubsList(): MutableList<String> =
        JsonUtil.fromJsonSafe(mainStorage.decodeString(KEY_SUB_IDS), Array<String>::class.java)
            ?.toMutableList() ?: mutableListOf()

    fun encodeSubsList(subsList: List<String>) {
        mainStorage.encode(KEY_SUB_IDS, JsonUtil.toJson(subsList))
    }

    /**
     * Ids whose entry is missing or unreadable are skipped.
     */
    fun decodeSubscriptions(): List<SubscriptionCache> = decodeSubsList().mapNotNull { guid ->
        decodeSubscription(guid)?.let { SubscriptionCache(guid, it) }
    }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? =
        JsonUtil.fromJsonSafe(subStorage.decodeString(subscriptionId), SubscriptionItem::class.java)

    /** Stores the subscription; a new id goes to the end of the display order. */
    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        // Re-encoding an existing id changes only its entry and keeps its position.
        subStorage.encode(guid, JsonUtil.toJson(subItem))
        val subsList = decodeSubsList()
        if (!subsList.contains(guid)) {
            subsList.add(guid)
            encodeSubsList(subsList)
        }
    }

    /** Removes the subscription together with its servers. */
    fun removeSubscription(subscriptionId: String) {
        // Servers go first, while the subscription's list can still be read.
        removeServerViaSubid(subscriptionId)
        subStorage.remove(subscriptionId)
        // Rewrites the order list without this id; the other ids keep their order.
        encodeSubsList(decodeSubsList().filter { it != subscriptionId })
    }

    //endregion

    //region Routing

    fun decodeRoutingRulesets(): MutableList<RulesetItem>? {
        val json = settingsStorage.decodeString(KEY_ROUTING_RULESETS)
        // An empty string marks cleared rulesets, so it reads as null like a missing key.
        if (json.isNullOrEmpty()) return null
        return JsonUtil.fromJsonSafe(json, Array<RulesetItem>::class.java)?.toMutableList()
    }

    fun encodeRoutingRulesets(rulesetList: MutableList<RulesetItem>?) {
        // A null or empty list is stored as "" instead of "[]".
        if (rulesetList.isNullOrEmpty()) {
            settingsStorage.encode(KEY_ROUTING_RULESETS, "")
        } else {
            settingsStorage.encode(KEY_ROUTING_RULESETS, JsonUtil.toJson(rulesetList))
        }
    }

    //endregion

    //region Settings

    fun encodeSettings(key: String, value: String?) {
        // Overloads by value type; each reader below expects the type it was written with.
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Int) {
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Boolean) {
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: MutableSet<String>) {
        settingsStorage.encode(key, value)
    }

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsString(key: String, defaultValue: String?): String? =
        settingsStorage.decodeString(key, defaultValue)

    /**
     * An absent key gives the default, which is false unless one is passed.
     */
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsInt(key: String, defaultValue: Int): Int = settingsStorage.decodeInt(key, defaultValue)

    /**
     * The result is a new mutable set, or null when the key is absent.
     */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? =
        settingsStorage.decodeStringSet(key)?.toMutableSet()

    fun containsSettingsKey(key: String): Boolean = settingsStorage.containsKey(key)

    //endregion
}
