package com.zenrilor;

import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Activity-scoped Hilt component. It injects the four listed activities and exposes entry points
 * for view model factories and for building fragment and view components.
 */
public abstract class MessagingApp_HiltComponents$ActivityC implements AcquireNumberActivity_GeneratedInjector, CreateMessageActivity_GeneratedInjector, MessageListActivity_GeneratedInjector, PopupReplyActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
}
