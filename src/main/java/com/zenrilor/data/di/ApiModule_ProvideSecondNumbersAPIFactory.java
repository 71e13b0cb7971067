/*
 * Supplies a SecondNumbersAPI on each get() by taking a Retrofit from retrofitProvider and passing
 * it to ApiModule.provideSecondNumbersAPI. This class caches nothing, so every get() calls the
 * module again.
 */
package com.zenrilor.data.di;

import com.zenrilor.api.apis.SecondNumbersAPI;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideSecondNumbersAPIFactory implements Provider<SecondNumbersAPI> {
  private final ApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideSecondNumbersAPIFactory(ApiModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SecondNumbersAPI get() {
    return provideSecondNumbersAPI(module, retrofitProvider.get());
  }

  /**
   * Can be called without a provider. A null from the module makes checkNotNull throw
   * NullPointerException with the message below.
   */
  public static SecondNumbersAPI provideSecondNumbersAPI(ApiModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.provideSecondNumbersAPI(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
