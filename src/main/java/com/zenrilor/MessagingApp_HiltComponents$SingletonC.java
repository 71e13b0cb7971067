package com.zenrilor;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Application-wide Hilt component. It injects MessagingApp and builds activity-retained
 * components.
 */
public abstract class MessagingApp_HiltComponents$SingletonC implements MessagingApp_GeneratedInjector, ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent {
}
