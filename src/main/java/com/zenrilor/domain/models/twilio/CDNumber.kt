package com.zenrilor.domain.models.twilio

/**
 * Domain model of a twilio phone number; all fields are nullable.
 */
data class CDNumber(
        var friendlyName: String? = null,
        var phoneNumber: String? = null,
        var lata: String? = null,
        var locality: String? = null,
        var rateCenter: String? = null,
        var latitude: String? = null,
        var longitude: String? = null,
        var region: String? = null,
        var postalCode: String? = null,
        var isoCountry: String? = null,
        var addressRequirements: String? = null,
        var beta: Boolean? = null,
        var capabilities: CDPhoneNumberCapabilities? = null
)
