/*
 * Builds the network stack. A Moshi instance gets adapters for offset and local date-times, dates,
 * URIs, UUIDs, byte arrays and currencies. A Retrofit client then uses that Moshi and the
 * configured base URL over an OkHttp client. The Moshi from providesAchilleMoshi has to be built
 * before provideManualRetrofitClient can use it.
 */
package com.zenrilor.data.di

import com.zenrilor.api.infrastructure.ByteArrayAdapter
import com.zenrilor.api.infrastructure.CurrencyAdapter
import com.zenrilor.api.infrastructure.LocalDateAdapter
import com.zenrilor.api.infrastructure.LocalDateTimeAdapter
import com.zenrilor.api.infrastructure.OffsetDateTimeAdapter
import com.zenrilor.api.infrastructure.UUIDAdapter
import com.zenrilor.api.infrastructure.UriAdapter
import com.zenrilor.data.Configuration
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DataModule {

    internal fun provideManualRetrofitClient(moshi: Moshi, configuration: Configuration): Retrofit {
        // No interceptors or timeouts are set, so OkHttp defaults apply.
        val finalClient = OkHttpClient.Builder()
            .build()

        return getRetrofitClient(
            client = finalClient,
            baseUrl = configuration.baseUrl,
            moshi = moshi
        )
    }

    internal fun providesAchilleMoshi(): Moshi {
        return Moshi.Builder()
            .add(OffsetDateTimeAdapter())
            .add(LocalDateTimeAdapter())
            .add(UriAdapter())
            .add(LocalDateAdapter())
            .add(UUIDAdapter())
            .add(ByteArrayAdapter())
            .add(CurrencyAdapter())
            .build()
    }

    private fun getRetrofitClient(client: OkHttpClient, baseUrl: String, moshi: Moshi): Retrofit {
        // Retrofit tries converters in the order they are added. Strings and primitives therefore
        // go through the scalars converter as plain text, and every other type falls to Moshi.
        // Retrofit requires the base URL to end with a slash.
        return Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(client)
                .baseUrl(baseUrl)
                .build()
    }

}
