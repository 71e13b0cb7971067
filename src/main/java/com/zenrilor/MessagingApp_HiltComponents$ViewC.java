package com.zenrilor;

import com.zenrilor.messaging.ui.view.ComposeView_GeneratedInjector;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * View-scoped Hilt component. It injects ComposeView.
 */
public abstract class MessagingApp_HiltComponents$ViewC implements ComposeView_GeneratedInjector, ViewComponent, GeneratedComponent {
}
