/*
 * Converts ZonedDateTime to and from a JSON object with the keys dateTime, offset and zone, and
 * hands each value to a Moshi adapter for its own type. Reading collects the three values and a
 * bit mask of which keys appeared, then calls the Kotlin defaults constructor so that absent keys
 * take their declared defaults. Writing puts the three names in a fixed order.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [ZonedDateTime].
 */
internal class ZonedDateTimeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ZonedDateTime>() {
  /**
   * selectName returns indexes in this order: 0 for dateTime, 1 for offset, 2 for zone.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("dateTime", "offset", "zone")

  private val nullableDateTimeAdapter: JsonAdapter<DateTime?> =
      moshi.adapter<DateTime?>(DateTime::class.java, emptySet(), "dateTime")

  private val nullableOffSetAdapter: JsonAdapter<OffSet?> =
      moshi.adapter<OffSet?>(OffSet::class.java, emptySet(), "offset")

  private val nullableZoneAdapter: JsonAdapter<Zone?> =
      moshi.adapter<Zone?>(Zone::class.java, emptySet(), "zone")

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ZonedDateTime").append(')') }

  @Volatile
  private var constructorRef: Constructor<ZonedDateTime>? = null

  public override fun fromJson(reader: JsonReader): ZonedDateTime {
    var local_dateTime: DateTime? = null
    var local_offset: OffSet? = null
    var local_zone: Zone? = null
    // All bits start set, which makes every parameter use its default, and each key that is read
    // clears its bit. For example, if only offset is present, -1 and 0xfffffffd gives 0xfffffffd,
    // so dateTime and zone keep their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key is repeated, it is read again and the later value replaces the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          local_dateTime = nullableDateTimeAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          local_offset = nullableOffSetAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          local_zone = nullableZoneAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are discarded, so extra fields do not fail the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The reflective lookup is cached in the volatile field. Two threads may both do the lookup,
    // which only repeats the same result.
    val localConstructor: Constructor<ZonedDateTime> = this.constructorRef
        ?: ZonedDateTime::class.java.getDeclaredConstructor(DateTime::class.java,
      OffSet::class.java, Zone::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The trailing null fills the marker parameter of the defaults constructor.
    return localConstructor.newInstance(
      /* dateTime = */local_dateTime,
      /* offset = */local_offset,
      /* zone = */local_zone,
      /* constructorMask = */mask0,
      /* constructorDefaultMarker = */null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ZonedDateTime?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("dateTime")
    nullableDateTimeAdapter.toJson(writer, value_.dateTime)
    writer.name("offset")
    nullableOffSetAdapter.toJson(writer, value_.offset)
    writer.name("zone")
    nullableZoneAdapter.toJson(writer, value_.zone)
    writer.endObject()
  }
}
