/*
 * Holds the fields of a JSON response; any key missing from the JSON leaves its property null by
 * default.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenericResponse(
    @Json(name = "data")
    val data: Data? = null,
    @Json(name = "errorCode")
    val errorCode: Int? = null,
    @Json(name = "state")
    val state: String? = null,
    @Json(name = "message")
    val message: String? = null
)
