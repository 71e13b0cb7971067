/*
 * Wraps a raw phone number string; rawNumber has no default, so it is required.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhoneNumber(
    val rawNumber: String
)
