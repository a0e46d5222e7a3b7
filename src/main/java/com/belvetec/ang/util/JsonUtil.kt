package com.belvetec.ang.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    /** Null for null input, malformed JSON or a value of another shape. */
    fun <T> fromJsonSafe(json: String?, cls: Class<T>): T? = try {
        gson.fromJson(json, cls)
    } catch (_: Exception) {
        null
    }
}
