/*
 * Moshi adapter that streams a URI as a JSON string and reads it back with URI.create, which
 * throws on malformed text.
 */
package com.zenrilor.api.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.net.URI

class UriAdapter {
    @ToJson
    fun toJson(writer: JsonWriter, value: URI) {
        writer.value(value.toString())
    }

    @FromJson
    fun fromJson(reader: JsonReader): URI {
        return URI.create(reader.nextString())
    }
}
