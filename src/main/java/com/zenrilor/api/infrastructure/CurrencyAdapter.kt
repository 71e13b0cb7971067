/*
 * Moshi adapter that writes a Currency as its string code and reads one back via
 * Currency.getInstance.
 */
package com.zenrilor.api.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Currency

class CurrencyAdapter {

    @ToJson
    fun toJson(value: Currency): String {
        return value.toString()
    }

    @FromJson
    fun fromJson(value: String): Currency {
        return Currency.getInstance(value)
    }
}
