/*
 * Converts JSON objects to and from ErrorResponse using Moshi. fromJson walks the object key by
 * key, matching names against a fixed table and passing each value to a shared nullable adapter
 * for its type. It notes in a bit mask which keys appeared, then builds the result through a
 * reflected constructor that is looked up once and cached. toJson passes every property, null or
 * not, to the same adapters in a fixed order.
 */
package com.zenrilor.data.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorResponse>() {
  /**
   * Positions here must match the when branches in fromJson, because selectName returns the index
   * of the matched key or -1 when none matches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("httpStatus", "codiceErrore",
      "descrizioneErrore", "oicErrorCode", "message", "otpRequired", "inviato", "status")

  /**
   * javaObjectType requests the boxed Integer adapter so a JSON null can be read.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "httpStatus")

  /**
   * One adapter serves all six string properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "codiceErrore")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "otpRequired")

  /**
   * Volatile, so a constructor cached by one thread is visible to the others; if two threads race,
   * both perform the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ErrorResponse>? = null

  /**
   * The capacity of 35 equals the length of the built text.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ErrorResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): ErrorResponse {
    // Each field read clears its bit; bits left set make the synthetic constructor use the default value.
    var mask0 = -1
    var httpStatus: Int? = null
    var codiceErrore: String? = null
    var descrizioneErrore: String? = null
    var oicErrorCode: String? = null
    var message: String? = null
    var otpRequired: Boolean? = null
    var inviato: String? = null
    var status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          httpStatus = nullableIntAdapter.fromJson(reader)
          // Example: if only httpStatus and message arrive, bits 1 and 16 are cleared and mask0
          // ends as -18, leaving the other six bits set.
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          codiceErrore = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          descrizioneErrore = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          oicErrorCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          otpRequired = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          inviato = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 64.inv()
        }
        7 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 128.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the key and its value are consumed, so unknown keys are ignored rather than
          // failing the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reads the volatile field once into a local.
    val localConstructorRef = constructorRef
    val constructor: Constructor<ErrorResponse> = localConstructorRef ?:
        (ErrorResponse::class.java.getDeclaredConstructor(Int::class.javaObjectType, String::class.java,
        String::class.java, String::class.java, String::class.java, Boolean::class.javaObjectType,
        String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also
        { constructorRef = it })
    // Properties whose bit is still set take their default, which is null, so a missing key and an
    // explicit JSON null give the same result.
    return constructor.newInstance(httpStatus,
        codiceErrore,
        descrizioneErrore,
        oicErrorCode,
        message,
        otpRequired,
        inviato,
        status,
        mask0,
        null)
  }

  override fun toJson(writer: JsonWriter, value_: ErrorResponse?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in declaration order.
    writer.beginObject()
    writer.name("httpStatus")
    nullableIntAdapter.toJson(writer, value_.httpStatus)
    writer.name("codiceErrore")
    nullableStringAdapter.toJson(writer, value_.codiceErrore)
    writer.name("descrizioneErrore")
    nullableStringAdapter.toJson(writer, value_.descrizioneErrore)
    writer.name("oicErrorCode")
    nullableStringAdapter.toJson(writer, value_.oicErrorCode)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("otpRequired")
    nullableBooleanAdapter.toJson(writer, value_.otpRequired)
    writer.name("inviato")
    nullableStringAdapter.toJson(writer, value_.inviato)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}
