/*
 * Carries one optional integer, totalSeconds, which defaults to null when the key is absent.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Zone(
    @Json(name = "totalSeconds")
    val totalSeconds: kotlin.Int? = null,
)
