/*
 * Exposes TwilioRepositoryImpl as the TwilioRepository interface by returning the same instance it
 * receives.
 */
package com.zenrilor.data.di

import com.zenrilor.data.repositories.TwilioRepositoryImpl
import com.zenrilor.domain.repositories.TwilioRepository

class RepositoryModule {
    internal fun providesTwilioRepository(impl: TwilioRepositoryImpl): TwilioRepository {
        return impl
    }
}
