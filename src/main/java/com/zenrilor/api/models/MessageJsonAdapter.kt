package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Currency

/**
 * The adapter Moshi looks up for [Message] because of @JsonClass(generateAdapter = true), written
 * in the generated form. Every property is optional: a missing key leaves it null, which is also
 * its default.
 */
public class MessageJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Message>() {
  /**
   * The position of each name here is the index that selectName returns in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("body", "numSegments",
      "direction", "from", "to", "dateUpdated", "price", "errorMessage", "uri", "accountSid",
      "numMedia", "status", "messagingServiceSid", "sid", "dateSent", "dateCreated", "errorCode",
      "priceUnit", "apiVersion", "subresourceUris")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "body")

  private val nullableDirectionAdapter: JsonAdapter<Message.Direction?> =
      moshi.adapter(Message.Direction::class.java, emptySet(), "direction")

  private val nullablePhoneNumberAdapter: JsonAdapter<PhoneNumber?> =
      moshi.adapter(PhoneNumber::class.java, emptySet(), "from")

  private val nullableZonedDateTimeAdapter: JsonAdapter<ZonedDateTime?> =
      moshi.adapter(ZonedDateTime::class.java, emptySet(), "dateUpdated")

  private val nullableStatusAdapter: JsonAdapter<Message.Status?> =
      moshi.adapter(Message.Status::class.java, emptySet(), "status")

  /**
   * javaObjectType gives the boxed Integer, so a JSON null can be read and written.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "errorCode")

  /**
   * Served by the CurrencyAdapter registered on the Moshi instance.
   */
  private val nullableCurrencyAdapter: JsonAdapter<Currency?> =
      moshi.adapter(Currency::class.java, emptySet(), "priceUnit")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "subresourceUris")

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Message").append(')') }

  override fun fromJson(reader: JsonReader): Message {
    var body: String? = null
    var numSegments: String? = null
    var direction: Message.Direction? = null
    var from: PhoneNumber? = null
    var to: String? = null
    var dateUpdated: ZonedDateTime? = null
    var price: String? = null
    var errorMessage: String? = null
    var uri: String? = null
    var accountSid: String? = null
    var numMedia: String? = null
    var status: Message.Status? = null
    var messagingServiceSid: String? = null
    var sid: String? = null
    var dateSent: ZonedDateTime? = null
    var dateCreated: ZonedDateTime? = null
    var errorCode: Int? = null
    var priceUnit: Currency? = null
    var apiVersion: String? = null
    var subresourceUris: Map<String, String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The branch indices follow the order of the names in options. If a key appears twice, the
      // later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> body = nullableStringAdapter.fromJson(reader)
        1 -> numSegments = nullableStringAdapter.fromJson(reader)
        2 -> direction = nullableDirectionAdapter.fromJson(reader)
        3 -> from = nullablePhoneNumberAdapter.fromJson(reader)
        4 -> to = nullableStringAdapter.fromJson(reader)
        5 -> dateUpdated = nullableZonedDateTimeAdapter.fromJson(reader)
        6 -> price = nullableStringAdapter.fromJson(reader)
        7 -> errorMessage = nullableStringAdapter.fromJson(reader)
        8 -> uri = nullableStringAdapter.fromJson(reader)
        9 -> accountSid = nullableStringAdapter.fromJson(reader)
        10 -> numMedia = nullableStringAdapter.fromJson(reader)
        11 -> status = nullableStatusAdapter.fromJson(reader)
        12 -> messagingServiceSid = nullableStringAdapter.fromJson(reader)
        13 -> sid = nullableStringAdapter.fromJson(reader)
        14 -> dateSent = nullableZonedDateTimeAdapter.fromJson(reader)
        15 -> dateCreated = nullableZonedDateTimeAdapter.fromJson(reader)
        16 -> errorCode = nullableIntAdapter.fromJson(reader)
        17 -> priceUnit = nullableCurrencyAdapter.fromJson(reader)
        18 -> apiVersion = nullableStringAdapter.fromJson(reader)
        19 -> subresourceUris = nullableMapOfStringStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Message(
        body = body,
        numSegments = numSegments,
        direction = direction,
        from = from,
        to = to,
        dateUpdated = dateUpdated,
        price = price,
        errorMessage = errorMessage,
        uri = uri,
        accountSid = accountSid,
        numMedia = numMedia,
        status = status,
        messagingServiceSid = messagingServiceSid,
        sid = sid,
        dateSent = dateSent,
        dateCreated = dateCreated,
        errorCode = errorCode,
        priceUnit = priceUnit,
        apiVersion = apiVersion,
        subresourceUris = subresourceUris
    )
  }

  override fun toJson(writer: JsonWriter, value: Message?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("body")
    nullableStringAdapter.toJson(writer, value.body)
    writer.name("numSegments")
    nullableStringAdapter.toJson(writer, value.numSegments)
    writer.name("direction")
    nullableDirectionAdapter.toJson(writer, value.direction)
    writer.name("from")
    nullablePhoneNumberAdapter.toJson(writer, value.from)
    writer.name("to")
    nullableStringAdapter.toJson(writer, value.to)
    writer.name("dateUpdated")
    nullableZonedDateTimeAdapter.toJson(writer, value.dateUpdated)
    writer.name("price")
    nullableStringAdapter.toJson(writer, value.price)
    writer.name("errorMessage")
    nullableStringAdapter.toJson(writer, value.errorMessage)
    writer.name("uri")
    nullableStringAdapter.toJson(writer, value.uri)
    writer.name("accountSid")
    nullableStringAdapter.toJson(writer, value.accountSid)
    writer.name("numMedia")
    nullableStringAdapter.toJson(writer, value.numMedia)
    writer.name("status")
    nullableStatusAdapter.toJson(writer, value.status)
    writer.name("messagingServiceSid")
    nullableStringAdapter.toJson(writer, value.messagingServiceSid)
    writer.name("sid")
    nullableStringAdapter.toJson(writer, value.sid)
    writer.name("dateSent")
    nullableZonedDateTimeAdapter.toJson(writer, value.dateSent)
    writer.name("dateCreated")
    nullableZonedDateTimeAdapter.toJson(writer, value.dateCreated)
    writer.name("errorCode")
    nullableIntAdapter.toJson(writer, value.errorCode)
    writer.name("priceUnit")
    nullableCurrencyAdapter.toJson(writer, value.priceUnit)
    writer.name("apiVersion")
    nullableStringAdapter.toJson(writer, value.apiVersion)
    writer.name("subresourceUris")
    nullableMapOfStringStringAdapter.toJson(writer, value.subresourceUris)
    writer.endObject()
  }
}
