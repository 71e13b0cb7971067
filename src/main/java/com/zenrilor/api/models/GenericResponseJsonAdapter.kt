/*
 * Converts GenericResponse to and from a JSON object with the keys data, errorCode, state and
 * message. fromJson matches each key by its index in options, reads the value with the adapter for
 * its type, and clears that key's bit in mask0; unknown keys are skipped. The values and the mask
 * then go to the constructor that applies Kotlin default arguments, which is found once by
 * reflection and kept in constructorRef.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GenericResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GenericResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data", "errorCode", "state",
      "message")

  private val nullableDataAdapter: JsonAdapter<Data?> = moshi.adapter(Data::class.java, emptySet(),
      "data")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "errorCode")

  /**
   * Shared by state and message, since both are nullable strings.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "state")

  @Volatile
  private var constructorRef: Constructor<GenericResponse>? = null

  override fun toString(): String {
    return buildString(37) {
      append("GeneratedJsonAdapter(").append("GenericResponse").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): GenericResponse {
    reader.beginObject()
    // Example: with only "state" present, mask0 ends as 0xfffffffb, so data, errorCode and message
    // come from their null defaults.
    var mask0 = -1
    var data: Data? = null
    var errorCode: Int? = null
    var state: String? = null
    var message: String? = null
    while (reader.hasNext()) {
      // Indexes follow the order of the names in options; a repeated key is read again and its
      // last value wins.
      when (reader.selectName(options)) {
        0 -> {
          data = nullableDataAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          errorCode = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          state = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor = constructorRef
        ?: GenericResponse::class.java.getDeclaredConstructor(Data::class.java,
        Int::class.javaObjectType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { constructorRef = it }
    return localConstructor.newInstance(
        data,
        errorCode,
        state,
        message,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: GenericResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written in the same fixed order even when its property is null; the writer's
    // own settings decide how a null value is output.
    writer.beginObject()
    writer.name("data")
    nullableDataAdapter.toJson(writer, value.data)
    writer.name("errorCode")
    nullableIntAdapter.toJson(writer, value.errorCode)
    writer.name("state")
    nullableStringAdapter.toJson(writer, value.state)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
