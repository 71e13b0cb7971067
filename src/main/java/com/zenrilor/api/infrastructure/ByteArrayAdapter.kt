package com.zenrilor.api.infrastructure

import android.util.Base64
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * A JSON Adapter for handling Moshi's serialization of [ByteArray] as a Base64 [String].
 */
class ByteArrayAdapter {
    @ToJson
    fun toJson(data: ByteArray): String {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * Text that is not Base64 makes decode throw IllegalArgumentException.
     */
    @FromJson
    fun fromJson(data: String): ByteArray {
        return Base64.decode(data, Base64.DEFAULT)
    }
}
