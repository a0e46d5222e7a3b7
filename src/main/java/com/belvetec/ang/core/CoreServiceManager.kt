package com.belvetec.ang.core

import proxycore.ProxyCore

object CoreServiceManager {
    /** Whether the core is running a proxy (it is started by the VPN service). */
    fun isRunning(): Boolean = ProxyCore.isRunning
}
