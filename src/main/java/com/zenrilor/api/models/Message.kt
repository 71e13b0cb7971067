package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Currency

/**
 * An SMS sent through the second number (Twilio's Message resource) as the send API returns it.
 * Every property is nullable with a null default, so any key may be missing. Read by
 * MessageJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class Message(
    @Json(name = "body") val body: String? = null,
    @Json(name = "numSegments") val numSegments: String? = null,
    @Json(name = "direction") val direction: Direction? = null,
    @Json(name = "from") val from: PhoneNumber? = null,
    @Json(name = "to") val to: String? = null,
    @Json(name = "dateUpdated") val dateUpdated: ZonedDateTime? = null,
    @Json(name = "price") val price: String? = null,
    @Json(name = "errorMessage") val errorMessage: String? = null,
    @Json(name = "uri") val uri: String? = null,
    @Json(name = "accountSid") val accountSid: String? = null,
    @Json(name = "numMedia") val numMedia: String? = null,
    @Json(name = "status") val status: Status? = null,
    @Json(name = "messagingServiceSid") val messagingServiceSid: String? = null,
    @Json(name = "sid") val sid: String? = null,
    @Json(name = "dateSent") val dateSent: ZonedDateTime? = null,
    @Json(name = "dateCreated") val dateCreated: ZonedDateTime? = null,
    @Json(name = "errorCode") val errorCode: Int? = null,
    @Json(name = "priceUnit") val priceUnit: Currency? = null,
    @Json(name = "apiVersion") val apiVersion: String? = null,
    @Json(name = "subresourceUris") val subresourceUris: Map<String, String>? = null
) {

    /**
     * Where the message goes; value is the wire text.
     */
    enum class Direction(val value: String) {
        @Json(name = "inbound")
        INBOUND("inbound"),

        @Json(name = "outbound-api")
        OUTBOUND_API("outbound-api"),

        @Json(name = "outbound-call")
        OUTBOUND_CALL("outbound-call"),

        @Json(name = "outbound-reply")
        OUTBOUND_REPLY("outbound-reply");

        override fun toString(): String = value
    }

    /**
     * The delivery state; value is the wire text.
     */
    enum class Status(val value: String) {
        @Json(name = "queued")
        QUEUED("queued"),

        @Json(name = "sending")
        SENDING("sending"),

        @Json(name = "sent")
        SENT("sent"),

        @Json(name = "failed")
        FAILED("failed"),

        @Json(name = "delivered")
        DELIVERED("delivered"),

        @Json(name = "undelivered")
        UNDELIVERED("undelivered"),

        @Json(name = "receiving")
        RECEIVING("receiving"),

        @Json(name = "received")
        RECEIVED("received"),

        @Json(name = "accepted")
        ACCEPTED("accepted"),

        @Json(name = "scheduled")
        SCHEDULED("scheduled"),

        @Json(name = "read")
        READ("read"),

        @Json(name = "partially_delivered")
        PARTIALLY_DELIVERED("partially_delivered"),

        @Json(name = "canceled")
        CANCELED("canceled");

        override fun toString(): String = value
    }
}
