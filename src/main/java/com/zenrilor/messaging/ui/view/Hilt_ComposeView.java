package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of ComposeView, between it and LinearLayout. Every constructor injects the view from a
 * view component built under the component of the activity the view's context leads to.
 */
public abstract class Hilt_ComposeView extends LinearLayout implements GeneratedComponentManager<Object> {
  /**
   * Created on first use; views are built and injected on the main thread, so no lock.
   */
  private ViewComponentManager componentManager;

  // Injection runs at the end of each constructor, before the subclass's own constructor body and
  // field initializers, so injected fields must not have initializers there.
  public Hilt_ComposeView(Context context) {
    super(context);
    inject();
  }

  public Hilt_ComposeView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    inject();
  }

  public Hilt_ComposeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inject();
  }

  public Hilt_ComposeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    inject();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected ViewComponentManager createComponentManager() {
    // false: the view takes no fragment bindings, so its parent is the activity component even
    // when a fragment inflates it.
    return new ViewComponentManager(this, false);
  }

  protected final ViewComponentManager componentManager() {
    if (componentManager == null) {
      componentManager = createComponentManager();
    }
    return componentManager;
  }

  protected void inject() {
    ((ComposeView_GeneratedInjector) generatedComponent()).injectComposeView(UnsafeCasts.<ComposeView>unsafeCast(this));
  }
}
