/*
 * Holds one incoming phone number record as a data class whose every field is nullable and
 * defaults to null, so a record can be built from any subset of values. Nested enums map each
 * status, mode or HTTP method constant to the text it prints. Only phoneNumber is readable from
 * outside; the rest stay private but still feed the generated equals, hashCode, copy and toString.
 */
package com.zenrilor.domain.models.twilio

import java.net.URI
import java.time.ZonedDateTime

/**
 * Because each parameter has a null default, callers pass only the fields they have by name, and
 * two records are equal only when every field, private ones included, matches.
 */
data class CDIncomingPhoneNumber(
    private val accountSid: String? = null,
    private val addressSid: String? = null,
    private val addressRequirements: CDAddressRequirement? = null,
    private val apiVersion: String? = null,
    private val beta: Boolean? = null,
    private val capabilities: CDPhoneNumberCapabilities? = null,
    private val dateCreated: ZonedDateTime? = null,
    private val dateUpdated: ZonedDateTime? = null,
    private val friendlyName: String? = null,
    private val identitySid: String? = null,
    val phoneNumber: CDPhoneNumber? = null,
    private val origin: String? = null,
    private val sid: String? = null,
    private val smsApplicationSid: String? = null,
    private val smsFallbackMethod: CDHttpMethod? = null,
    private val smsFallbackUrl: URI? = null,
    private val smsMethod: CDHttpMethod? = null,
    private val smsUrl: URI? = null,
    private val statusCallback: URI? = null,
    private val statusCallbackMethod: CDHttpMethod? = null,
    private val trunkSid: String? = null,
    private val uri: String? = null,
    private val voiceReceiveMode: CDVoiceReceiveMode? = null,
    private val voiceApplicationSid: String? = null,
    private val voiceCallerIdLookup: Boolean? = null,
    private val voiceFallbackMethod: CDHttpMethod? = null,
    private val voiceFallbackUrl: URI? = null,
    private val voiceMethod: CDHttpMethod? = null,
    private val voiceUrl: URI? = null,
    private val emergencyStatus: CDEmergencyStatus? = null,
    private val emergencyAddressSid: String? = null,
    private val emergencyAddressStatus: CDEmergencyAddressStatus? = null,
    private val bundleSid: String? = null,
    private val status: String? = null
) {

    enum class CDAddressRequirement(private val value: String) {
        NONE("none"), ANY("any"), LOCAL("local"), FOREIGN("foreign");

        /**
         * toString returns the stored lowercase text rather than the constant name, so LOCAL
         * prints "local" while name still gives "LOCAL".
         */
        override fun toString(): String {
            return value
        }
    }

    enum class CDVoiceReceiveMode(private val value: String) {
        VOICE("voice"), FAX("fax");

        override fun toString(): String {
            return value
        }
    }

    // Unlike the other enums these strings are capitalized, so ACTIVE prints "Active".
    enum class CDEmergencyStatus(private val value: String) {
        ACTIVE("Active"), INACTIVE("Inactive");

        override fun toString(): String {
            return value
        }
    }

    // Multi-word constants print hyphenated, e.g. PENDING_REGISTRATION gives
    // "pending-registration"; valueOf still expects the constant name, not this text.
    enum class CDEmergencyAddressStatus(private val value: String) {
        REGISTERED("registered"), UNREGISTERED("unregistered"), PENDING_REGISTRATION("pending-registration"), REGISTRATION_FAILURE("registration-failure"), PENDING_UNREGISTRATION("pending-unregistration"), UNREGISTRATION_FAILURE("unregistration-failure");

        override fun toString(): String {
            return value
        }
    }

    // The stored text equals each constant name, so toString and name return the same string here.
    enum class CDHttpMethod(private val method: String) {
        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE"), HEAD("HEAD"), OPTIONS("OPTIONS");

        override fun toString(): String {
            return method
        }
    }
}
