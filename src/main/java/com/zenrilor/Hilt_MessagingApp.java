package com.zenrilor;

import androidx.multidex.MultiDexApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

abstract class Hilt_MessagingApp extends MultiDexApplication implements GeneratedComponentManager {
  /**
   * The supplier runs when the component manager first needs the component. It passes this
   * application as the context module, which build() requires.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
      @Override
      public Object get() {
        return DaggerMessagingApp_HiltComponents_SingletonC.builder()
            .applicationContextModule(new ApplicationContextModule(Hilt_MessagingApp.this))
            .build();
      }
    });

  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    ((MessagingApp_GeneratedInjector) generatedComponent()).injectMessagingApp(
        UnsafeCasts.unsafeCast(this));
    // Injection runs before super.onCreate(), so members are in place before the base class's
    // startup code runs.
    super.onCreate();
  }
}
