package com.belvetec.ang

object AppConfig {
    const val TAG = "com.belvetec.ang"

    /** Settings key of the chosen geo files source; SettingsManager writes its default. */
    const val PREF_GEO_FILES_SOURCES = "pref_geo_files_sources"

    /** GitHub repositories that publish geosite.dat and geoip.dat; the first is the default. */
    val GEO_FILES_SOURCES = listOf("runetfreedom/russia-v2ray-rules-dat")
}
