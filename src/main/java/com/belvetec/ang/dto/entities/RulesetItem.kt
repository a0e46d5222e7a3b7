/*
 * A routing ruleset that sends domains and IPs to one outbound tag.
 */
package com.belvetec.ang.dto.entities

data class RulesetItem(
    var remarks: String? = "",
    var ip: List<String>? = null,
    var domain: List<String>? = null,
    var outboundTag: String = "",
    var enabled: Boolean = true,
    var locked: Boolean? = false,
)
