package com.zenrilor.api.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

/**
 * A JSON Adapter for handling Moshi's serialization of Java's [UUID] into a [String] based
 * representation.
 */
class UUIDAdapter {
    @ToJson
    fun toJson(uuid: UUID): String {
        return uuid.toString()
    }

    /**
     * Malformed text makes fromString throw IllegalArgumentException; toJson writes the lowercase
     * hyphenated form.
     */
    @FromJson
    fun fromJson(s: String): UUID {
        return UUID.fromString(s)
    }
}
