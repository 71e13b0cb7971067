/*
 * Supplies a Moshi on each get() by calling DataModule with no inputs. This class does not cache
 * the result, so any reuse depends on the module.
 */
package com.zenrilor.data.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvidesAchilleMoshi$data_prod_mei_messages_improvedReleaseFactory implements Provider<Moshi> {
  private final DataModule module;

  public DataModule_ProvidesAchilleMoshi$data_prod_mei_messages_improvedReleaseFactory(
      DataModule module) {
    this.module = module;
  }

  @Override
  public Moshi get() {
    return providesAchilleMoshi$data_prod_mei_messages_improvedRelease(module);
  }

  /**
   * Throws NullPointerException with the message below if the module returns null.
   */
  public static Moshi providesAchilleMoshi$data_prod_mei_messages_improvedRelease(
      DataModule instance) {
    return Preconditions.checkNotNull(instance.providesAchilleMoshi$data_prod_mei_messages_improvedRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
