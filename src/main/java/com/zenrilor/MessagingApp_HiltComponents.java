package com.zenrilor;

import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberFragment_GeneratedInjector;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.createmessage.CreateMessageFragment_GeneratedInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListFragmentLegacy_GeneratedInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListFragment_GeneratedInjector;
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.view.ComposeView_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The Hilt components of the app, from the application down to views; DaggerMessagingApp_HiltComponents_SingletonC
 * implements them.
 */
public final class MessagingApp_HiltComponents {
  private MessagingApp_HiltComponents() {
  }

  /**
   * Application-wide Hilt component. It injects MessagingApp and builds activity-retained
   * components (through the runtime's public HiltWrapper_ entry points: the manager class itself is
   * package-private in this Hilt version).
   */
  public abstract static class SingletonC implements MessagingApp_GeneratedInjector, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent {
  }

  /**
   * Component that outlives configuration changes of one activity; it builds activity components.
   */
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
  }

  /**
   * Activity-scoped Hilt component. It injects the four listed activities and exposes entry points
   * for view model factories and for building fragment and view components.
   */
  public abstract static class ActivityC implements AcquireNumberActivity_GeneratedInjector, CreateMessageActivity_GeneratedInjector, MessageListActivity_GeneratedInjector, PopupReplyActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
  }

  /**
   * Fragment-scoped Hilt component. It injects the four listed fragments.
   */
  public abstract static class FragmentC implements AcquireNumberFragment_GeneratedInjector, CreateMessageFragment_GeneratedInjector, MessageListFragment_GeneratedInjector, MessageListFragmentLegacy_GeneratedInjector, FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
  }

  /**
   * View-scoped Hilt component. It injects ComposeView.
   */
  public abstract static class ViewC implements ComposeView_GeneratedInjector, ViewComponent, GeneratedComponent {
  }

  /**
   * Component of views that sit in a fragment.
   */
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
  }
}
