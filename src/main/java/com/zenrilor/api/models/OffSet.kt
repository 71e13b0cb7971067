/*
 * Wraps an optional totalSeconds integer read from JSON, null when absent.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OffSet(
    @Json(name = "totalSeconds") val totalSeconds: Int? = null
)
