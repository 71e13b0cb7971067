/*
 * Moshi adapter that reads and writes Date as a JSON object with integer keys year, month and day.
 * Reading records which keys were seen in a bit mask and constructs Date through its cached
 * reflective defaults constructor, so missing keys become null; unknown keys are skipped. Writing
 * names the three keys in that order and passes each field, null or not, to the integer adapter.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DateJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Date>() {

    @Volatile
    private var constructorRef: Constructor<Date>? = null

    private val options: JsonReader.Options = JsonReader.Options.of(
            "year",
            "month",
            "day"
            )

    /**
     * One boxed-Integer adapter serves all three fields, since they share the type Int?;
     * javaObjectType keeps null representable.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "year")

    override fun toString(): String = buildString(26) { append("GeneratedJsonAdapter(").append("Date").append(')') }

    override fun fromJson(reader: JsonReader): Date {
        reader.beginObject()
        var year1: Int? = null
        var month1: Int? = null
        var day1: Int? = null
        // Bit 0 is year, bit 1 month, bit 2 day. For input with year and day only, -1 and
        // 0xfffffffe and 0xfffffffb leaves bit 1 set, so month takes its default.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    year1 = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    month1 = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    day1 = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The synthetic defaults constructor fills in every field whose bit is still set in mask0
        val localConstructor: Constructor<Date> = this.constructorRef ?: Date::class.java.getDeclaredConstructor(
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        // Arguments mirror the defaults constructor: three boxed Integers, the int mask, then the
        // marker slot passed as null.
        return localConstructor.newInstance(
            year1,
            month1,
            day1,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("year")
        nullableIntAdapter.toJson(writer, value.year)
        writer.name("month")
        nullableIntAdapter.toJson(writer, value.month)
        writer.name("day")
        nullableIntAdapter.toJson(writer, value.day)
        writer.endObject()
    }
}
