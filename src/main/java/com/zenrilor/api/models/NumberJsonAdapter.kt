/*
 * Converts Number values to and from JSON objects with Moshi, passing each property to a nullable
 * String, Boolean or PhoneNumberCapabilities adapter obtained once at construction. fromJson walks
 * the object's keys, records in a bit mask which of the thirteen known keys appeared, and skips
 * unknown keys. It then builds the result through Number's default-arguments constructor, found by
 * reflection and cached in constructorRef. toJson writes all thirteen keys in a fixed order.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class NumberJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Number>() {
  /**
   * A name's position in this list is the index selectName returns: index i picks the when branch
   * in fromJson and the mask bit 1 shl i, so reordering names here means reordering both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("friendlyName",
      "phoneNumber",
      "lata",
      "locality",
      "rateCenter",
      "latitude",
      "longitude",
      "region",
      "postalCode",
      "isoCountry",
      "addressRequirements",
      "beta",
      "capabilities")

  /**
   * One String adapter serves all eleven text properties; the last argument is only the property
   * name Moshi puts in its error messages.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "friendlyName")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "beta")

  private val nullablePhoneNumberCapabilitiesAdapter: JsonAdapter<PhoneNumberCapabilities?> =
      moshi.adapter(PhoneNumberCapabilities::class.java, emptySet(), "capabilities")

  @Volatile
  private var constructorRef: Constructor<Number>? = null

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Number").append(')')
    }

  override fun fromJson(reader: JsonReader): Number {
    var friendlyName: String? = null
    var phoneNumber: String? = null
    var lata: String? = null
    var locality: String? = null
    var rateCenter: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var region: String? = null
    var postalCode: String? = null
    var isoCountry: String? = null
    var addressRequirements: String? = null
    var beta: Boolean? = null
    var capabilities: PhoneNumberCapabilities? = null
    // All bits start set, and each key read clears bit i for options index i; at construction a
    // set bit makes Number use its default. Example: JSON holding only phoneNumber and beta clears
    // bits 1 and 11, giving 0xfffff7fd, so those two take the parsed values and the other eleven
    // fall back to defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          friendlyName = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the JSON value is null, so an explicit null counts as
          // present; a repeated key overwrites the earlier value.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          phoneNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          lata = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          locality = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          rateCenter = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          latitude = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          longitude = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          region = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          postalCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          isoCountry = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          addressRequirements = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          beta = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          capabilities = nullablePhoneNumberCapabilitiesAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key and its whole value, nested objects included, are discarded, unless the
          // reader is set to fail on unknown names.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The thirteen property types, then the int mask, then the marker type, must match the
    // arguments given to newInstance; a missing or changed property makes getDeclaredConstructor
    // throw NoSuchMethodException.
    val localConstructor: Constructor<Number> = this.constructorRef ?:
        Number::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Boolean::class.javaObjectType, PhoneNumberCapabilities::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The trailing null fills the marker parameter; mask0 decides which of the arguments before it
    // are replaced by defaults.
    return localConstructor.newInstance(
      friendlyName,
      phoneNumber,
      lata,
      locality,
      rateCenter,
      latitude,
      longitude,
      region,
      postalCode,
      isoCountry,
      addressRequirements,
      beta,
      capabilities,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value: Number?) {
    // A null Number is refused; callers that need null output wrap the adapter with nullSafe(),
    // which deals with null before this method runs.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("friendlyName")
    // Null properties are still passed on, so whether their keys appear in the output follows the
    // writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value.friendlyName)
    writer.name("phoneNumber")
    nullableStringAdapter.toJson(writer, value.phoneNumber)
    writer.name("lata")
    nullableStringAdapter.toJson(writer, value.lata)
    writer.name("locality")
    nullableStringAdapter.toJson(writer, value.locality)
    writer.name("rateCenter")
    nullableStringAdapter.toJson(writer, value.rateCenter)
    writer.name("latitude")
    nullableStringAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    nullableStringAdapter.toJson(writer, value.longitude)
    writer.name("region")
    nullableStringAdapter.toJson(writer, value.region)
    writer.name("postalCode")
    nullableStringAdapter.toJson(writer, value.postalCode)
    writer.name("isoCountry")
    nullableStringAdapter.toJson(writer, value.isoCountry)
    writer.name("addressRequirements")
    nullableStringAdapter.toJson(writer, value.addressRequirements)
    writer.name("beta")
    nullableBooleanAdapter.toJson(writer, value.beta)
    writer.name("capabilities")
    nullablePhoneNumberCapabilitiesAdapter.toJson(writer, value.capabilities)
    writer.endObject()
  }
}
