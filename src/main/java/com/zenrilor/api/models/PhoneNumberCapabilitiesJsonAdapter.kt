/*
 * Converts PhoneNumberCapabilities to and from a JSON object with four optional boolean keys,
 * using Moshi. Reading walks the object once and marks each key it sees by clearing one bit in an
 * int mask. It then builds the instance through the class's default-arguments constructor, which
 * is found by reflection and cached after first use. Writing emits all four keys in a fixed order,
 * and keys it does not know are skipped on input.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhoneNumberCapabilitiesJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhoneNumberCapabilities>() {
  /**
   * Positions here are the numbers selectName returns, so they must match the branches in
   * fromJson: 0 mms, 1 sms, 2 voice, 3 fax.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mms", "sms", "voice", "fax")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "mms")

  /**
   * Filled lazily on the first read and Volatile, so other threads see the stored constructor; if
   * two threads race, the lookup simply runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<PhoneNumberCapabilities>? = null

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PhoneNumberCapabilities").append(')')
  }

  public override fun fromJson(reader: JsonReader): PhoneNumberCapabilities {
      var mms: Boolean? = null
      var sms: Boolean? = null
      var voice: Boolean? = null
      var fax: Boolean? = null
      // All bits start set, which means every parameter takes its default; for
      // {"sms":true,"fax":null} bits 1 and 3 are cleared, leaving 0xFFFFFFF5, so mms and voice use
      // their defaults while fax is passed as an explicit null; a repeated key clears the same bit
      // again and its last value wins.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  mms = nullableBooleanAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000001.inv()
              }
              1 -> {
                  sms = nullableBooleanAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000002.inv()
              }
              2 -> {
                  voice = nullableBooleanAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000004.inv()
              }
              3 -> {
                  fax = nullableBooleanAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000008.inv()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhoneNumberCapabilities> = this.constructorRef ?:
          PhoneNumberCapabilities::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it
          }
      // The mask tells the constructor which arguments to ignore, and the trailing null fills the
      // marker parameter.
      return localConstructor.newInstance(mms, sms, voice, fax, mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value: PhoneNumberCapabilities?): Unit {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("mms")
      nullableBooleanAdapter.toJson(writer, value.mms)
      writer.name("sms")
      nullableBooleanAdapter.toJson(writer, value.sms)
      writer.name("voice")
      nullableBooleanAdapter.toJson(writer, value.voice)
      writer.name("fax")
      nullableBooleanAdapter.toJson(writer, value.fax)
      writer.endObject()
  }
}
