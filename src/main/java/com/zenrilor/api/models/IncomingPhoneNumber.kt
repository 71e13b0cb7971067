package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URI

/**
 * A phone number rented for the user (Twilio's IncomingPhoneNumber resource) as the second-number
 * API returns it. Every property is nullable with a null default, so any key may be missing. The
 * parameter order is the one IncomingPhoneNumberJsonAdapter builds it with; keep them in step.
 */
@JsonClass(generateAdapter = true)
data class IncomingPhoneNumber(
    @Json(name = "accountSid") val accountSid: String? = null,
    @Json(name = "addressSid") val addressSid: String? = null,
    @Json(name = "addressRequirements") val addressRequirements: AddressRequirement? = null,
    @Json(name = "apiVersion") val apiVersion: String? = null,
    @Json(name = "beta") val beta: Boolean? = null,
    @Json(name = "capabilities") val capabilities: PhoneNumberCapabilities? = null,
    @Json(name = "dateCreated") val dateCreated: ZonedDateTime? = null,
    @Json(name = "dateUpdated") val dateUpdated: ZonedDateTime? = null,
    @Json(name = "friendlyName") val friendlyName: String? = null,
    @Json(name = "identitySid") val identitySid: String? = null,
    @Json(name = "phoneNumber") val phoneNumber: PhoneNumber? = null,
    @Json(name = "origin") val origin: String? = null,
    @Json(name = "sid") val sid: String? = null,
    @Json(name = "smsApplicationSid") val smsApplicationSid: String? = null,
    @Json(name = "smsFallbackMethod") val smsFallbackMethod: HttpMethod? = null,
    @Json(name = "smsFallbackUrl") val smsFallbackUrl: URI? = null,
    @Json(name = "smsMethod") val smsMethod: HttpMethod? = null,
    @Json(name = "smsUrl") val smsUrl: URI? = null,
    @Json(name = "statusCallback") val statusCallback: URI? = null,
    @Json(name = "statusCallbackMethod") val statusCallbackMethod: HttpMethod? = null,
    @Json(name = "trunkSid") val trunkSid: String? = null,
    @Json(name = "uri") val uri: String? = null,
    @Json(name = "voiceReceiveMode") val voiceReceiveMode: VoiceReceiveMode? = null,
    @Json(name = "voiceApplicationSid") val voiceApplicationSid: String? = null,
    @Json(name = "voiceCallerIdLookup") val voiceCallerIdLookup: Boolean? = null,
    @Json(name = "voiceFallbackMethod") val voiceFallbackMethod: HttpMethod? = null,
    @Json(name = "voiceFallbackUrl") val voiceFallbackUrl: URI? = null,
    @Json(name = "voiceMethod") val voiceMethod: HttpMethod? = null,
    @Json(name = "voiceUrl") val voiceUrl: URI? = null,
    @Json(name = "emergencyStatus") val emergencyStatus: EmergencyStatus? = null,
    @Json(name = "emergencyAddressSid") val emergencyAddressSid: String? = null,
    @Json(name = "emergencyAddressStatus") val emergencyAddressStatus: EmergencyAddressStatus? = null,
    @Json(name = "bundleSid") val bundleSid: String? = null,
    @Json(name = "status") val status: String? = null
) {

    /**
     * Which address the number needs; value is the wire text.
     */
    enum class AddressRequirement(val value: String) {
        @Json(name = "none")
        NONE("none"),

        @Json(name = "any")
        ANY("any"),

        @Json(name = "local")
        LOCAL("local"),

        @Json(name = "foreign")
        FOREIGN("foreign");

        override fun toString(): String = value
    }

    enum class VoiceReceiveMode(val value: String) {
        @Json(name = "voice")
        VOICE("voice"),

        @Json(name = "fax")
        FAX("fax");

        override fun toString(): String = value
    }

    enum class EmergencyStatus(val value: String) {
        @Json(name = "Active")
        ACTIVE("Active"),

        @Json(name = "Inactive")
        INACTIVE("Inactive");

        override fun toString(): String = value
    }

    enum class EmergencyAddressStatus(val value: String) {
        @Json(name = "registered")
        REGISTERED("registered"),

        @Json(name = "unregistered")
        UNREGISTERED("unregistered"),

        @Json(name = "pending-registration")
        PENDING_REGISTRATION("pending-registration"),

        @Json(name = "registration-failure")
        REGISTRATION_FAILURE("registration-failure"),

        @Json(name = "pending-unregistration")
        PENDING_UNREGISTRATION("pending-unregistration"),

        @Json(name = "unregistration-failure")
        UNREGISTRATION_FAILURE("unregistration-failure");

        override fun toString(): String = value
    }
}
