package com.zenrilor;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenrilor.api.apis.SecondNumbersAPI;
import com.zenrilor.data.datasource.twilio.TwilioDataSource;
import com.zenrilor.data.di.ApiModule;
import com.zenrilor.data.di.ApiModule_ProvideSecondNumbersAPIFactory;
import com.zenrilor.data.di.AppConfigurationModule;
import com.zenrilor.data.di.AppConfigurationModule_ProvidesConfiguration$data_prod_mei_messages_improvedReleaseFactory;
import com.zenrilor.data.di.DataModule;
import com.zenrilor.data.di.DataModule_ProvideManualRetrofitClient$data_prod_mei_messages_improvedReleaseFactory;
import com.zenrilor.data.di.DataModule_ProvidesAchilleMoshi$data_prod_mei_messages_improvedReleaseFactory;
import com.zenrilor.data.di.RepositoryModule;
import com.zenrilor.data.di.RepositoryModule_ProvidesTwilioRepository$data_prod_mei_messages_improvedReleaseFactory;
import com.zenrilor.data.repositories.TwilioRepositoryImpl;
import com.zenrilor.domain.repositories.TwilioRepository;
import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase;
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase;
import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberFragment;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel_AssistedFactory;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel_AssistedFactory_Factory;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.createmessage.CreateMessageFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListFragmentLegacy;
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity;
import com.zenrilor.messaging.ui.view.ComposeView;
import com.zenrilor.messaging.ui.view.ComposeView_MembersInjector;
import com.squareup.moshi.Moshi;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MemoizedSentinel;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Application-wide component. Singleton bindings are built on first request and then kept for the
 * life of this instance. Each scoped field starts as its own MemoizedSentinel, which is replaced
 * exactly once.
 */
public final class DaggerMessagingApp_HiltComponents_SingletonC extends MessagingApp_HiltComponents.SingletonC {
  private final ApplicationContextModule applicationContextModule;

  private final DataModule dataModule;

  private final AppConfigurationModule appConfigurationModule;

  private final ApiModule apiModule;

  private final RepositoryModule repositoryModule;

  /**
   * Each sentinel is a distinct object and also serves as the lock for its field, so building one
   * binding never blocks another.
   */
  private volatile Object moshi = new MemoizedSentinel();

  private volatile Object manualRetrofitClientRetrofit = new MemoizedSentinel();

  private volatile Object secondNumbersAPI = new MemoizedSentinel();

  /**
   * Null means not yet created. twilioDataSource() sets it with a plain null check rather than the
   * sentinel lock.
   */
  private volatile TwilioDataSource twilioDataSource;

  private volatile Object twilioRepositoryImpl = new MemoizedSentinel();

  /**
   * Only stores the modules; nothing is built until a binding is first requested.
   */
  private DaggerMessagingApp_HiltComponents_SingletonC(ApiModule apiModuleParam,
      AppConfigurationModule appConfigurationModuleParam,
      ApplicationContextModule applicationContextModuleParam, DataModule dataModuleParam,
      RepositoryModule repositoryModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
    this.dataModule = dataModuleParam;
    this.appConfigurationModule = appConfigurationModuleParam;
    this.apiModule = apiModuleParam;
    this.repositoryModule = repositoryModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void injectMessagingApp(MessagingApp messagingApp) {
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityRetainedCBuilder();
  }

  private Moshi moshi() {
    // The volatile field is read once into a local. Only while it still holds the sentinel does
    // the slow path lock and re-read, because another thread may have stored the value in between.
    Object local = moshi;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = moshi;
        if (local instanceof MemoizedSentinel) {
          local = DataModule_ProvidesAchilleMoshi$data_prod_mei_messages_improvedReleaseFactory.providesAchilleMoshi$data_prod_mei_messages_improvedRelease(dataModule);
          // Throws if building the Moshi instance re-entered this method and stored a different
          // value, which would mean a dependency cycle.
          DoubleCheck.reentrantCheck(moshi, local);
          moshi = (Object) local;
        }
      }
    }
    return (Moshi) local;
  }

  private Retrofit manualRetrofitClientRetrofit() {
    Object local = manualRetrofitClientRetrofit;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = manualRetrofitClientRetrofit;
        if (local instanceof MemoizedSentinel) {
          // Moshi is resolved first through its own memoized path, so the Retrofit client shares
          // the one Moshi instance. The configuration is read from appConfigurationModule only on
          // this single build.
          local = DataModule_ProvideManualRetrofitClient$data_prod_mei_messages_improvedReleaseFactory.provideManualRetrofitClient$data_prod_mei_messages_improvedRelease(dataModule, moshi(), AppConfigurationModule_ProvidesConfiguration$data_prod_mei_messages_improvedReleaseFactory.providesConfiguration$data_prod_mei_messages_improvedRelease(appConfigurationModule));
          DoubleCheck.reentrantCheck(manualRetrofitClientRetrofit, local);
          manualRetrofitClientRetrofit = (Object) local;
        }
      }
    }
    return (Retrofit) local;
  }

  private SecondNumbersAPI secondNumbersAPI() {
    Object local = secondNumbersAPI;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = secondNumbersAPI;
        if (local instanceof MemoizedSentinel) {
          // The API depends on the shared Retrofit client, which in turn creates Moshi if needed.
          local = ApiModule_ProvideSecondNumbersAPIFactory.provideSecondNumbersAPI(apiModule, manualRetrofitClientRetrofit());
          DoubleCheck.reentrantCheck(secondNumbersAPI, local);
          secondNumbersAPI = (Object) local;
        }
      }
    }
    return (SecondNumbersAPI) local;
  }

  private TwilioDataSource twilioDataSource() {
    if (twilioDataSource == null) {
      twilioDataSource = new TwilioDataSource(secondNumbersAPI());
    }
    return twilioDataSource;
  }

  private TwilioRepositoryImpl twilioRepositoryImpl() {
    Object local = twilioRepositoryImpl;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = twilioRepositoryImpl;
        if (local instanceof MemoizedSentinel) {
          // Building the repository may cascade through data source, API, Retrofit and Moshi. The
          // locks are always taken in that same order, from repository down to Moshi.
          local = new TwilioRepositoryImpl(twilioDataSource());
          DoubleCheck.reentrantCheck(twilioRepositoryImpl, local);
          twilioRepositoryImpl = (Object) local;
        }
      }
    }
    return (TwilioRepositoryImpl) local;
  }

  private TwilioRepository twilioRepository() {
    // Not cached: each call passes the same singleton TwilioRepositoryImpl through the module's
    // provides method.
    return RepositoryModule_ProvidesTwilioRepository$data_prod_mei_messages_improvedReleaseFactory.providesTwilioRepository$data_prod_mei_messages_improvedRelease(repositoryModule, twilioRepositoryImpl());
  }

  /**
   * Only the application context module can be supplied. The other modules are created with their
   * no-argument constructors in build().
   */
  public static final class Builder {
    private ApiModule apiModule;

    private AppConfigurationModule appConfigurationModule;

    private ApplicationContextModule applicationContextModule;

    private DataModule dataModule;

    private RepositoryModule repositoryModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public MessagingApp_HiltComponents.SingletonC build() {
      if (apiModule == null) {
        this.apiModule = new ApiModule();
      }
      if (appConfigurationModule == null) {
        this.appConfigurationModule = new AppConfigurationModule();
      }
      // Throws IllegalStateException when applicationContextModule(...) was never called, as it
      // has no default.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      if (dataModule == null) {
        this.dataModule = new DataModule();
      }
      if (repositoryModule == null) {
        this.repositoryModule = new RepositoryModule();
      }
      return new DaggerMessagingApp_HiltComponents_SingletonC(apiModule, appConfigurationModule, applicationContextModule, dataModule, repositoryModule);
    }
  }

  /**
   * Each build() returns a fresh retained component; only the singleton state above is shared.
   */
  private final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    @Override
    public MessagingApp_HiltComponents.ActivityRetainedC build() {
      return new ActivityRetainedCImpl();
    }
  }

  private final class ActivityRetainedCImpl extends MessagingApp_HiltComponents.ActivityRetainedC {
    /**
     * One lifecycle object per retained component, built lazily with the same sentinel locking as
     * the singleton fields.
     */
    private volatile Object lifecycle = new MemoizedSentinel();

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder();
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return (ActivityRetainedLifecycle) lifecycle();
    }

    private Object lifecycle() {
      Object local = lifecycle;
      if (local instanceof MemoizedSentinel) {
        synchronized (local) {
          local = lifecycle;
          if (local instanceof MemoizedSentinel) {
            local = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
            DoubleCheck.reentrantCheck(lifecycle, local);
            lifecycle = (Object) local;
          }
        }
      }
      return (Object) local;
    }

    private final class ActivityCBuilder implements ActivityComponentBuilder {
      private Activity activity;

      @Override
      public ActivityCBuilder activity(Activity activity) {
        this.activity = Preconditions.checkNotNull(activity);
        return this;
      }

      @Override
      public MessagingApp_HiltComponents.ActivityC build() {
        // Throws IllegalStateException if activity(...) was not called first. The fragment and
        // view builders below follow the same rule.
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityCImpl(activity);
      }
    }

    private final class ActivityCImpl extends MessagingApp_HiltComponents.ActivityC {
      private final Activity activity;

      private volatile Provider<AcquireNumberViewModel_AssistedFactory> acquireNumberViewModel_AssistedFactoryProvider;

      private volatile Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCaseProvider;

      private volatile Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCaseProvider;

      private ActivityCImpl(Activity activityParam) {
        this.activity = activityParam;
      }

      @Override
      public Set<ViewModelProvider.Factory> getActivityViewModelFactory() {
        // A new factory is built on every call. It wraps this activity, the Application and the
        // view-model map.
        return Collections.<ViewModelProvider.Factory>singleton(provideFactory());
      }

      @Override
      public FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentCBuilder();
      }

      @Override
      public ViewComponentBuilder viewComponentBuilder() {
        return new ViewCBuilder();
      }

      @Override
      public void injectAcquireNumberActivity(AcquireNumberActivity acquireNumberActivity) {
      }

      @Override
      public void injectCreateMessageActivity(CreateMessageActivity createMessageActivity) {
      }

      @Override
      public void injectMessageListActivity(MessageListActivity messageListActivity) {
      }

      @Override
      public void injectPopupReplyActivity(PopupReplyActivity popupReplyActivity) {
      }

      private ViewModelProvider.Factory provideFactory() {
        return ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory.provideFactory(activity, ApplicationContextModule_ProvideApplicationFactory.provideApplication(DaggerMessagingApp_HiltComponents_SingletonC.this.applicationContextModule), mapOfStringAndProviderOfViewModelAssistedFactoryOf());
      }

      private Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> mapOfStringAndProviderOfViewModelAssistedFactoryOf() {
        // The key must match the ViewModel class's full name, because the factory looks up
        // assisted factories by that name.
        return Collections.<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>>singletonMap("com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel", (Provider) acquireNumberViewModel_AssistedFactoryProvider());
      }

      private Provider<AcquireNumberViewModel_AssistedFactory> acquireNumberViewModel_AssistedFactoryProvider(
          ) {
        // Cached without a lock. A race can create two SwitchingProviders, but each holds only its
        // id, so either one serves the same bindings.
        Provider<AcquireNumberViewModel_AssistedFactory> local = acquireNumberViewModel_AssistedFactoryProvider;
        if (local == null) {
          local = new SwitchingProvider<AcquireNumberViewModel_AssistedFactory>(0);
          acquireNumberViewModel_AssistedFactoryProvider = local;
        }
        return local;
      }

      private Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCaseProvider() {
        Provider<GetMyPhoneNumbersUseCase> local = getMyPhoneNumbersUseCaseProvider;
        if (local == null) {
          local = new SwitchingProvider<GetMyPhoneNumbersUseCase>(1);
          getMyPhoneNumbersUseCaseProvider = local;
        }
        return local;
      }

      private Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCaseProvider() {
        Provider<GetNewPhoneNumberUseCase> local = getNewPhoneNumberUseCaseProvider;
        if (local == null) {
          local = new SwitchingProvider<GetNewPhoneNumberUseCase>(2);
          getNewPhoneNumberUseCaseProvider = local;
        }
        return local;
      }

      private AcquireNumberViewModel_AssistedFactory acquireNumberViewModel_AssistedFactory() {
        // Receives providers, not use cases, so each get() builds a new use case over the shared
        // repository.
        return AcquireNumberViewModel_AssistedFactory_Factory.newInstance(getMyPhoneNumbersUseCaseProvider(), getNewPhoneNumberUseCaseProvider());
      }

      /**
       * A new use case on every call; only the repository behind it is a singleton.
       */
      private GetMyPhoneNumbersUseCase getMyPhoneNumbersUseCase() {
        return new GetMyPhoneNumbersUseCase(DaggerMessagingApp_HiltComponents_SingletonC.this.twilioRepository());
      }

      private GetNewPhoneNumberUseCase getNewPhoneNumberUseCase() {
        return new GetNewPhoneNumberUseCase(DaggerMessagingApp_HiltComponents_SingletonC.this.twilioRepository());
      }

      private final class FragmentCBuilder implements FragmentComponentBuilder {
        private Fragment fragment;

        @Override
        public FragmentCBuilder fragment(Fragment fragment) {
          this.fragment = Preconditions.checkNotNull(fragment);
          return this;
        }

        @Override
        public MessagingApp_HiltComponents.FragmentC build() {
          Preconditions.checkBuilderRequirement(fragment, Fragment.class);
          return new FragmentCImpl(fragment);
        }
      }

      private final class ViewCBuilder implements ViewComponentBuilder {
        private View view;

        @Override
        public ViewCBuilder view(View view) {
          this.view = Preconditions.checkNotNull(view);
          return this;
        }

        @Override
        public MessagingApp_HiltComponents.ViewC build() {
          Preconditions.checkBuilderRequirement(view, View.class);
          return new ViewCImpl(view);
        }
      }

      private final class FragmentCImpl extends MessagingApp_HiltComponents.FragmentC {
        private final Fragment fragment;

        private FragmentCImpl(Fragment fragmentParam) {
          this.fragment = fragmentParam;
        }

        @Override
        public void injectAcquireNumberFragment(AcquireNumberFragment acquireNumberFragment) {
        }

        @Override
        public void injectCreateMessageFragment(CreateMessageFragment createMessageFragment) {
        }

        @Override
        public void injectMessageListFragment(MessageListFragment messageListFragment) {
        }

        @Override
        public void injectMessageListFragmentLegacy(MessageListFragmentLegacy messageListFragmentLegacy) {
        }

        @Override
        public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
          return new ViewWithFragmentCBuilder();
        }

        @Override
        public Set<ViewModelProvider.Factory> getFragmentViewModelFactory() {
          return Collections.<ViewModelProvider.Factory>singleton(provideFactory());
        }

        private ViewModelProvider.Factory provideFactory() {
          // Reuses the enclosing activity's map, so fragments resolve the same view-model bindings
          // as their activity, with the fragment as the owner.
          return ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory.provideFactory(fragment, ApplicationContextModule_ProvideApplicationFactory.provideApplication(DaggerMessagingApp_HiltComponents_SingletonC.this.applicationContextModule), ActivityCImpl.this.mapOfStringAndProviderOfViewModelAssistedFactoryOf());
        }

        private final class ViewWithFragmentCBuilder implements ViewWithFragmentComponentBuilder {
          private View view;

          @Override
          public ViewWithFragmentCBuilder view(View view) {
            this.view = Preconditions.checkNotNull(view);
            return this;
          }

          @Override
          public MessagingApp_HiltComponents.ViewWithFragmentC build() {
            Preconditions.checkBuilderRequirement(view, View.class);
            return new ViewWithFragmentCImpl(view);
          }
        }

        private final class ViewWithFragmentCImpl extends MessagingApp_HiltComponents.ViewWithFragmentC {
          /**
           * The view is accepted but not kept; this component provides no bindings of its own.
           */
          private ViewWithFragmentCImpl(View viewParam) {
          }
        }
      }

      private final class ViewCImpl extends MessagingApp_HiltComponents.ViewC {
        private ViewCImpl(View viewParam) {
        }

        @Override
        public void injectComposeView(ComposeView composeView) {
          injectComposeView2(composeView);
        }

        /**
         * Each injection gives the view its own new use cases, all built over the one singleton
         * repository.
         */
        private ComposeView injectComposeView2(ComposeView instance) {
          ComposeView_MembersInjector.injectGetMyPhoneNumbersUseCase(instance, getMyPhoneNumbersUseCase());
          ComposeView_MembersInjector.injectGetNewPhoneNumberUseCase(instance, getNewPhoneNumberUseCase());
          ComposeView_MembersInjector.injectSendMessageUseCase(instance, sendTwilioMessageUseCase());
          return instance;
        }

        private SendTwilioMessageUseCase sendTwilioMessageUseCase() {
          return new SendTwilioMessageUseCase(DaggerMessagingApp_HiltComponents_SingletonC.this.twilioRepository());
        }
      }

      /**
       * Provider that dispatches on an id. Ids 0 to 2 are the ones created above; any other id
       * throws AssertionError on get().
       */
      private final class SwitchingProvider<T> implements Provider<T> {
        private final int id;

        SwitchingProvider(int id) {
          this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          // Every get() builds anew. Caching happens only in the singleton fields reached
          // underneath.
          switch (id) {
            case 0: // com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel_AssistedFactory 
            return (T) acquireNumberViewModel_AssistedFactory();

            case 1: // com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase 
            return (T) getMyPhoneNumbersUseCase();

            case 2: // com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase 
            return (T) getNewPhoneNumberUseCase();

            default: throw new AssertionError(id);
          }
        }
      }
    }
  }
}
