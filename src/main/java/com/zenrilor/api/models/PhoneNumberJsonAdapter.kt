/*
 * Reads and writes PhoneNumber as a JSON object whose single required key is rawNumber; any other
 * keys are skipped on input.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhoneNumberJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhoneNumber>() {
  private val options: JsonReader.Options = JsonReader.Options.of("rawNumber")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "rawNumber")

  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("PhoneNumber").append(')')
  }

  public override fun fromJson(reader: JsonReader): PhoneNumber {
      var rawNumber: String? = null
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  // An explicit JSON null for rawNumber fails at this point, and if the key is
                  // repeated, the last value is kept.
                  rawNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawNumber",
                      "rawNumber", reader)
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // If the object ends without a rawNumber key, this throws, so a PhoneNumber is never built
      // with its number missing.
      return PhoneNumber(
          rawNumber = rawNumber ?: throw Util.missingProperty("rawNumber", "rawNumber", reader)
      )
  }

  public override fun toJson(writer: JsonWriter, value: PhoneNumber?): Unit {
      // The parameter is nullable only because of JsonAdapter's signature, so a null must be
      // refused here; a nullSafe() wrapper deals with null before this method is reached.
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("rawNumber")
      stringAdapter.toJson(writer, value.rawNumber)
      writer.endObject()
  }
}
