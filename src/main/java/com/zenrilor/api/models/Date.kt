/*
 * JSON model of a calendar date as separate nullable year, month and day numbers, each optional.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Date(

    @Json(name = "year")
    val year: Int? = null,

    @Json(name = "month")
    val month: Int? = null,

    @Json(name = "day")
    val day: Int? = null

)
