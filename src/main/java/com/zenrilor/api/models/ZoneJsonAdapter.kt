/*
 * Converts Zone to and from a JSON object with the single optional key totalSeconds, skipping
 * unknown keys when reading. fromJson uses one mask bit to note whether the key appeared and
 * builds Zone through its cached default-arguments constructor. toJson always writes the key.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ZoneJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Zone>() {
  private val options: JsonReader.Options = JsonReader.Options.of("totalSeconds")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "totalSeconds")

  @Volatile
  private var constructorRef: Constructor<Zone>? = null

  public override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Zone").append(')')
  }

  public override fun fromJson(reader: JsonReader): Zone {
      var totalSeconds: Int? = null
      // Only bit 0 matters: while the mask stays -1 the key was absent and totalSeconds takes its
      // null default; once the key is read, the mask becomes -2 (0xFFFFFFFE).
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  totalSeconds = nullableIntAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000001.inv()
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
      val localConstructor: Constructor<Zone> = this.constructorRef ?:
          Zone::class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it
          }
      return localConstructor.newInstance(totalSeconds, mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value: Zone?): Unit {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("totalSeconds")
      // A null totalSeconds is written as JSON null, though the writer drops the pair when it is
      // not set to serialize nulls.
      nullableIntAdapter.toJson(writer, value.totalSeconds)
      writer.endObject()
  }
}
