/*
 * Holds one server profile, stored as JSON under its guid by MmkvManager. parseVless fills it from
 * share-link parameters, and CoreConfigManager reads it to build outbounds. serverPort is a string
 * that is parsed when used. proxyChainProfiles holds comma-separated remarks for PROXYCHAIN, and
 * create sets only the type.
 */
package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var flow: String? = null,
    var method: String? = null,
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var pinSHA256: String? = null,
    var pinnedCA256: String? = null,
    var proxyChainProfiles: String? = null,
    var description: String? = null,
) {
    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType = configType)
    }
}
