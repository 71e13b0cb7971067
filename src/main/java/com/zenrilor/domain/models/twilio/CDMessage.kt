/*
 * Immutable domain model of one messaging record, with nested enums for its status and direction
 * whose toString gives the lowercase wire form instead of the constant name.
 */
package com.zenrilor.domain.models.twilio

import java.time.ZonedDateTime
import java.util.Currency

/**
 * Every field is nullable and defaults to null, so any subset can be passed by name; counts and
 * price stay strings, the sender is wrapped in CDPhoneNumber while the recipient is a bare string.
 */
data class CDMessage(
        val body: String? = null,
        val numSegments: String? = null,
        val direction: CDDirection? = null,
        val from: CDPhoneNumber? = null,
        val to: String? = null,
        val dateUpdated: ZonedDateTime? = null,
        val price: String? = null,
        val errorMessage: String? = null,
        val uri: String? = null,
        val accountSid: String? = null,
        val numMedia: String? = null,
        val status: CDStatus? = null,
        val messagingServiceSid: String? = null,
        val sid: String? = null,
        val dateSent: ZonedDateTime? = null,
        val dateCreated: ZonedDateTime? = null,
        val errorCode: Int? = null,
        val priceUnit: Currency? = null,
        val apiVersion: String? = null,
        val subresourceUris: Map<String, String>? = null
) {

    enum class CDStatus(private val value: String) {
        QUEUED("queued"),
        SENDING("sending"),
        SENT("sent"),
        FAILED("failed"),
        DELIVERED("delivered"),
        UNDELIVERED("undelivered"),
        RECEIVING("receiving"),
        RECEIVED("received"),
        ACCEPTED("accepted"),
        SCHEDULED("scheduled"),
        READ("read"),
        PARTIALLY_DELIVERED("partially_delivered"),
        CANCELED("canceled");

        /**
         * Returns the stored value, so SENT prints "sent" while name still yields "SENT".
         */
        override fun toString(): String = value
    }

    enum class CDDirection(private val value: String) {
        INBOUND("inbound"),
        OUTBOUND_API("outbound-api"),
        OUTBOUND_CALL("outbound-call"),
        OUTBOUND_REPLY("outbound-reply");

        /**
         * Hyphenated values differ from the constant names: OUTBOUND_API prints "outbound-api".
         */
        override fun toString(): String = value
    }
}
