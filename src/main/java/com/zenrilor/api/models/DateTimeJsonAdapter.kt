/*
 * Reads and writes a DateTime as a JSON object with the keys "date" and "time", and passes each
 * value to the Moshi adapter for Date or Time. fromJson records which keys appeared in a bit mask.
 * It passes that mask and the values to DateTime's constructor that applies default arguments, so
 * any absent key takes that constructor's default.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DateTimeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DateTime>() {
  private val options: JsonReader.Options = JsonReader.Options.of("date", "time")

  private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
      emptySet(), "date")

  private val nullableTimeAdapter: JsonAdapter<Time?> = moshi.adapter(Time::class.java,
      emptySet(), "time")

  @Volatile
  private var constructorRef: Constructor<DateTime>? = null

  override fun toString(): String {
    return buildString(30) {
      append("GeneratedJsonAdapter(").append("DateTime").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): DateTime {
    reader.beginObject()
    // Every bit starts set, and a cleared bit means its parameter was read; reading only "time"
    // leaves mask0 at 0xfffffffd, so date keeps its default.
    var mask0 = -1
    var date: Date? = null
    var time: Time? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          date = nullableDateAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          time = nullableTimeAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The reflective lookup runs once and is then cached in constructorRef; concurrent first calls
    // may each look it up, and either result works.
    val localConstructor = constructorRef
        ?: DateTime::class.java.getDeclaredConstructor(Date::class.java, Time::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { constructorRef = it }
    return localConstructor.newInstance(
        date,
        time,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: DateTime?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    nullableDateAdapter.toJson(writer, value.date)
    writer.name("time")
    nullableTimeAdapter.toJson(writer, value.time)
    writer.endObject()
  }
}
