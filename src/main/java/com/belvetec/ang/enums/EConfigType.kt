/*
 * Profile kinds; only VLESS and PROXYCHAIN get delay-test configs.
 */
package com.belvetec.ang.enums

enum class EConfigType {
    VLESS,
    PROXYCHAIN,
    CUSTOM,
    HYSTERIA2,
}
