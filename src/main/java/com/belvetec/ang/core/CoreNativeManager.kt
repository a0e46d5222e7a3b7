package com.belvetec.ang.core

import proxycore.ProxyCore

/** The calls into the native proxy core. */
object CoreNativeManager {
    /** Runs the config's outbound and returns the delay through it in ms, or -1 when it fails. */
    fun measureOutboundDelay(config: String, url: String): Long = ProxyCore.measureOutboundDelay(config, url)
}
