/*
 * Converts OffSet to and from a JSON object holding one optional totalSeconds integer, read
 * through a boxed Int adapter so that a JSON null is accepted. fromJson uses the same mask and
 * cached default-arguments constructor as the Number adapter, with only bit 0 in use; toJson
 * always writes the totalSeconds key.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class OffSetJsonAdapter(
  moshi: Moshi
) : JsonAdapter<OffSet>() {
  private val options: JsonReader.Options = JsonReader.Options.of("totalSeconds")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "totalSeconds")

  @Volatile
  private var constructorRef: Constructor<OffSet>? = null

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("OffSet").append(')')
    }

  override fun fromJson(reader: JsonReader): OffSet {
    var totalSeconds: Int? = null
    // Bit 0 is cleared once totalSeconds is read. For {} mask0 stays -1, so the constructor falls
    // back to its null default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          totalSeconds = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<OffSet> = this.constructorRef ?:
        OffSet::class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
      totalSeconds,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value: OffSet?) {
    if (value == null) {
      // Null input throws; wrap with nullSafe() to write nullable values.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("totalSeconds")
    nullableIntAdapter.toJson(writer, value.totalSeconds)
    writer.endObject()
  }
}
