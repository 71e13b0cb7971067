/*
 * Supplies a TwilioRepository on each get() by taking a TwilioRepositoryImpl from twilioProvider.
 * It returns that same object as the interface type, after passing it to RepositoryModule.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.repositories.TwilioRepositoryImpl;
import com.zenrilor.domain.repositories.TwilioRepository;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryModule_ProvidesTwilioRepository$data_prod_mei_messages_improvedReleaseFactory implements Provider<TwilioRepository> {
  private final RepositoryModule module;

  private final Provider<TwilioRepositoryImpl> twilioProvider;

  public RepositoryModule_ProvidesTwilioRepository$data_prod_mei_messages_improvedReleaseFactory(
      RepositoryModule module, Provider<TwilioRepositoryImpl> twilioProvider) {
    this.module = module;
    this.twilioProvider = twilioProvider;
  }

  @Override
  public TwilioRepository get() {
    return providesTwilioRepository$data_prod_mei_messages_improvedRelease(module, twilioProvider.get());
  }

  public static TwilioRepository providesTwilioRepository$data_prod_mei_messages_improvedRelease(
      RepositoryModule instance, TwilioRepositoryImpl twilio) {
    // The module hands back the implementation it was given
    instance.providesTwilioRepository$data_prod_mei_messages_improvedRelease(twilio);
    // The module call's return value is discarded and only the twilio argument is null-checked. A
    // null from twilioProvider therefore throws NullPointerException here, after the module method
    // has already run.
    return Preconditions.checkNotNull(twilio, "Cannot return null from a non-@Nullable @Provides method");
  }
}
