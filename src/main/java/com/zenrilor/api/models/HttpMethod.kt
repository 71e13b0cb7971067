/*
 * Lists HTTP methods whose method string equals the constant name, which toString returns and
 * which JSON uses for each.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json

enum class HttpMethod(
    val method: String
) {
    @Json(name = "GET")
    GET("GET"),

    @Json(name = "POST")
    POST("POST"),

    @Json(name = "PUT")
    PUT("PUT"),

    @Json(name = "DELETE")
    DELETE("DELETE"),

    HEAD("HEAD"),

    OPTIONS("OPTIONS");

    override fun toString(): String = method
}
