/*
 * Maps Time to and from a JSON object with the optional integer keys hour, minute, second and
 * nano. fromJson records in a bit mask which keys appeared, then passes the values and the mask to
 * Time's default-arguments constructor, which is found once by reflection and cached. Absent keys
 * take Time's null defaults, so the result is the same as for an explicit null. toJson writes all
 * four keys in a fixed order.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class TimeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Time>() {
  /**
   * Positions here are the selectName results matched in fromJson, so reordering the names needs
   * matching changes to the branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("hour", "minute", "second",
      "nano")

  /**
   * One nullable adapter serves all four fields; the "hour" argument only labels the adapter.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "hour")

  @Volatile
  private var constructorRef: Constructor<Time>? = null

  public override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Time").append(')')
  }

  public override fun fromJson(reader: JsonReader): Time {
      var hour: Int? = null
      var minute: Int? = null
      var second: Int? = null
      var nano: Int? = null
      // Example: {"hour":9,"nano":5} clears bits 0 and 3, leaving 0xFFFFFFF6, so minute and second
      // get their null defaults.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  hour = nullableIntAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000001.inv()
              }
              1 -> {
                  minute = nullableIntAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000002.inv()
              }
              2 -> {
                  second = nullableIntAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000004.inv()
              }
              3 -> {
                  nano = nullableIntAdapter.fromJson(reader)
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
      val localConstructor: Constructor<Time> = this.constructorRef ?:
          Time::class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it
          }
      return localConstructor.newInstance(hour, minute, second, nano, mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value: Time?): Unit {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("hour")
      nullableIntAdapter.toJson(writer, value.hour)
      writer.name("minute")
      nullableIntAdapter.toJson(writer, value.minute)
      writer.name("second")
      nullableIntAdapter.toJson(writer, value.second)
      writer.name("nano")
      nullableIntAdapter.toJson(writer, value.nano)
      writer.endObject()
  }
}
