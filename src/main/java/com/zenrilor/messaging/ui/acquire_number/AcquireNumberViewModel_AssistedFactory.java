package com.zenrilor.messaging.ui.acquire_number;

import androidx.annotation.NonNull;
import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.SavedStateHandle;

import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase;
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds AcquireNumberViewModel for the Hilt view-model factory. It holds providers, so each view
 * model gets use cases of its own; the view model takes no SavedStateHandle, so the handle is
 * unused.
 */
public final class AcquireNumberViewModel_AssistedFactory implements ViewModelAssistedFactory<AcquireNumberViewModel> {
  private final Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCase;

  private final Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCase;

  @Inject
  AcquireNumberViewModel_AssistedFactory(Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCase,
      Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCase) {
    this.getMyPhoneNumbersUseCase = getMyPhoneNumbersUseCase;
    this.getNewPhoneNumberUseCase = getNewPhoneNumberUseCase;
  }

  @Override
  @NonNull
  public AcquireNumberViewModel create(SavedStateHandle arg0) {
    return new AcquireNumberViewModel(getMyPhoneNumbersUseCase.get(), getNewPhoneNumberUseCase.get());
  }
}
