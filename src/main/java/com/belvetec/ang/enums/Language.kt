/*
 * App languages with their resource qualifier codes; fromCode("de") finds no match and gives AUTO.
 */
package com.belvetec.ang.enums

enum class Language(val code: String) {
    AUTO("auto"),
    ENGLISH("en"),
    CHINA("zh-rCN"),
    TRADITIONAL_CHINESE("zh-rTW"),
    VIETNAMESE("vi"),
    RUSSIAN("ru"),
    PERSIAN("fa"),
    ARABIC("ar"),
    BANGLA("bn"),
    BAKHTIARI("bqi-rIR");

    companion object {
        /** An unknown code means AUTO. */
        fun fromCode(code: String): Language = entries.find { it.code == code } ?: AUTO
    }
}
