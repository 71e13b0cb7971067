/*
 * Groups optional dateTime, offset and zone values, each defaulting to null, for JSON mapping
 * through Moshi.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZonedDateTime(
    @Json(name = "dateTime")
    val dateTime: DateTime? = null,
    @Json(name = "offset")
    val offset: OffSet? = null,
    @Json(name = "zone")
    val zone: Zone? = null,
)
