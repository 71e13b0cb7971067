/*
 * Builds the SecondNumbersAPI implementation from the Retrofit instance the caller passes in.
 */
package com.zenrilor.data.di

import com.zenrilor.api.apis.SecondNumbersAPI
import retrofit2.Retrofit

class ApiModule {
	fun provideSecondNumbersAPI(retrofit: Retrofit): SecondNumbersAPI {
		return retrofit.create(SecondNumbersAPI::class.java)
	}
}
