package com.belvetec.ang.enums

/** Routing presets shipped in the APK's assets. */
enum class RoutingType(val fileName: String) {
    WHITE_RUSSIA("routing_white_russia.json");

    companion object {
        fun fromIndex(index: Int): RoutingType = entries.getOrElse(index) { WHITE_RUSSIA }
    }
}
