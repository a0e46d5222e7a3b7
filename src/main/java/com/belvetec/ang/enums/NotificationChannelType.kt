/*
 * Notification channels, each with its channel id and notification id.
 */
package com.belvetec.ang.enums

enum class NotificationChannelType(val channelId: String, val notificationId: Int) {
    GEO_FILES_UPDATE("geo_files_update", 3),
}
