package com.belvetec.ang.enums

/** Address pairs for the VPN interface: the client side and the router side of the tunnel. */
enum class VpnInterfaceAddressConfig(
    val ipv4Client: String,
    val ipv4Router: String,
    val ipv6Client: String,
    val ipv6Router: String,
) {
    OPTION_1("10.10.14.1", "10.10.14.2", "fc20:c0:ffee::1", "fc20:c0:ffee::2"),
    OPTION_2("10.1.0.1", "10.1.0.2", "fc00:c0:ffee::1", "fc00:c0:ffee::2"),
    OPTION_3("172.19.0.1", "172.19.0.2", "fdfe:dcba:9876::1", "fdfe:dcba:9876::2");

    companion object {
        /** An index out of range gives the first option. */
        fun getConfigByIndex(index: Int): VpnInterfaceAddressConfig = entries.getOrElse(index) { OPTION_1 }
    }
}
