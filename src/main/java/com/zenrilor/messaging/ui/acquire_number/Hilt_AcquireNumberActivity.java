package com.zenrilor.messaging.ui.acquire_number;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.zenrilor.messaging.ui.base.CACompatActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of AcquireNumberActivity, between it and CACompatActivity. It injects the activity from
 * its activity component in onCreate and serves view models through the component's view-model
 * factory.
 */
public abstract class Hilt_AcquireNumberActivity extends CACompatActivity implements GeneratedComponentManager<Object> {
  /**
   * Created on first use and kept for the life of the activity; componentManagerLock guards the
   * creation.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  @CallSuper
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Injection runs before super.onCreate(), so members are in place before the base class's
    // own onCreate code runs.
    inject();
    super.onCreate(savedInstanceState);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  protected final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    ((AcquireNumberActivity_GeneratedInjector) generatedComponent()).injectAcquireNumberActivity(UnsafeCasts.<AcquireNumberActivity>unsafeCast(this));
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Null when the component's set holds no factory; the activity's own default factory then
    // applies.
    ViewModelProvider.Factory factory = DefaultViewModelFactories.getActivityFactory(this);
    if (factory != null) {
      return factory;
    }
    return super.getDefaultViewModelProviderFactory();
  }
}
