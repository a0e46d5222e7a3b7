package com.belvetec.ang.dto

/** The part of a core JSON config that the app reads: its routing rules. */
data class V2rayConfig(val routing: RoutingBean? = null) {
    data class RoutingBean(val rules: List<RulesBean>? = null)

    data class RulesBean(
        val outboundTag: String? = null,
        val domain: List<String>? = null,
        val ip: List<String>? = null,
    )
}
