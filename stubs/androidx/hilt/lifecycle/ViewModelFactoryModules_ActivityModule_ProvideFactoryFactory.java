package androidx.hilt.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Provider;

/**
 * Stand-in for androidx.hilt:hilt-lifecycle-viewmodel, which the registries here don't serve:
 * makes the view-model factory of a Hilt activity. The activity's intent extras are the default
 * arguments of the saved-state handles.
 */
public final class ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory {

    private ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory() {
    }

    public static ViewModelProvider.Factory provideFactory(Activity activity, Application application,
            Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> viewModelFactories) {
        // Every Hilt activity is a ComponentActivity, which owns a saved-state registry.
        ComponentActivity owner = (ComponentActivity) activity;
        Intent intent = activity.getIntent();
        Bundle defaultArgs = intent != null ? intent.getExtras() : null;
        SavedStateViewModelFactory delegate = new SavedStateViewModelFactory(application, owner, defaultArgs);
        return new HiltViewModelFactory(owner, defaultArgs, delegate, viewModelFactories);
    }
}
