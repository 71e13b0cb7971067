/*
 * JSON model with three optional fields, each defaulting to null so that any may be missing from
 * input.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Data(

    @Json(name = "numbers")
    val numbers: List<Number>? = null,

    @Json(name = "incomingPhoneNumber")
    val incomingPhoneNumber: IncomingPhoneNumber? = null,

    @Json(name = "message")
    val message: Message? = null

)
