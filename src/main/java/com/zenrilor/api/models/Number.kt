/*
 * Holds one phone number listing as read from or written to JSON, with each key named through
 * @Json. Every property is nullable and defaults to null, so a missing key and an explicit JSON
 * null give the same value; capabilities nests a PhoneNumberCapabilities object.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Number(
    @Json(name = "friendlyName") val friendlyName: String? = null,
    @Json(name = "phoneNumber") val phoneNumber: String? = null,
    @Json(name = "lata") val lata: String? = null,
    @Json(name = "locality") val locality: String? = null,
    @Json(name = "rateCenter") val rateCenter: String? = null,
    @Json(name = "latitude") val latitude: String? = null,
    @Json(name = "longitude") val longitude: String? = null,
    @Json(name = "region") val region: String? = null,
    @Json(name = "postalCode") val postalCode: String? = null,
    @Json(name = "isoCountry") val isoCountry: String? = null,
    @Json(name = "addressRequirements") val addressRequirements: String? = null,
    @Json(name = "beta") val beta: Boolean? = null,
    @Json(name = "capabilities") val capabilities: PhoneNumberCapabilities? = null
)
