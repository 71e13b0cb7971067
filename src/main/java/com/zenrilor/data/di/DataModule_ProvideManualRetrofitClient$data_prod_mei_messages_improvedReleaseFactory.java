/*
 * Builds a Retrofit on each get() from two inputs, a Moshi and a Configuration. Both are pulled
 * fresh from their providers and passed to DataModule, and this class keeps no Retrofit between
 * calls.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;
import com.squareup.moshi.Moshi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DataModule_ProvideManualRetrofitClient$data_prod_mei_messages_improvedReleaseFactory implements Provider<Retrofit> {
  private final DataModule module;

  private final Provider<Moshi> moshiProvider;

  private final Provider<Configuration> configurationProvider;

  public DataModule_ProvideManualRetrofitClient$data_prod_mei_messages_improvedReleaseFactory(
      DataModule module, Provider<Moshi> moshiProvider,
      Provider<Configuration> configurationProvider) {
    this.module = module;
    this.moshiProvider = moshiProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public Retrofit get() {
    // Java evaluates arguments left to right, so moshiProvider.get() runs before
    // configurationProvider.get(). An exception from the first stops the second from being asked.
    return provideManualRetrofitClient$data_prod_mei_messages_improvedRelease(module, moshiProvider.get(), configurationProvider.get());
  }

  /**
   * A null Retrofit from the module makes checkNotNull throw NullPointerException.
   */
  public static Retrofit provideManualRetrofitClient$data_prod_mei_messages_improvedRelease(
      DataModule instance, Moshi moshi, Configuration configuration) {
    return Preconditions.checkNotNull(instance.provideManualRetrofitClient$data_prod_mei_messages_improvedRelease(moshi, configuration), "Cannot return null from a non-@Nullable @Provides method");
  }
}
