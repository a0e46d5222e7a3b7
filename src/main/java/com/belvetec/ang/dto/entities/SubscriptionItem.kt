/*
 * Holds a subscription's settings, stored as JSON under its id.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    /** Minutes between background refreshes. */
    var updateInterval: Int? = null,
)
