/*
 * Supplies a Configuration on each get() by asking AppConfigurationModule for one, with no inputs
 * and no caching in this class.
 */
package com.zenrilor.data.di;

import com.zenrilor.data.Configuration;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppConfigurationModule_ProvidesConfiguration$data_prod_mei_messages_improvedReleaseFactory implements Provider<Configuration> {
  private final AppConfigurationModule module;

  public AppConfigurationModule_ProvidesConfiguration$data_prod_mei_messages_improvedReleaseFactory(
      AppConfigurationModule module) {
    this.module = module;
  }

  @Override
  public Configuration get() {
    return providesConfiguration$data_prod_mei_messages_improvedRelease(module);
  }

  /**
   * Rejects a null module result: checkNotNull throws NullPointerException carrying the message,
   * and otherwise returns the value unchanged.
   */
  public static Configuration providesConfiguration$data_prod_mei_messages_improvedRelease(
      AppConfigurationModule instance) {
    return Preconditions.checkNotNull(instance.providesConfiguration$data_prod_mei_messages_improvedRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
