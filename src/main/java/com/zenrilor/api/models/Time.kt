/*
 * Holds four optional integer time parts, each defaulting to null; the JsonClass annotation makes
 * Moshi use TimeJsonAdapter for it.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Time(
    @Json(name = "hour")
    val hour: kotlin.Int? = null,
    @Json(name = "minute")
    val minute: kotlin.Int? = null,
    @Json(name = "second")
    val second: kotlin.Int? = null,
    @Json(name = "nano")
    val nano: kotlin.Int? = null,
)
