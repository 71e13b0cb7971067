package com.zenrilor.messaging.ui.acquire_number;

import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase;
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase;

import javax.inject.Provider;

/**
 * Dagger provider for AcquireNumberViewModel_AssistedFactory. The use-case providers themselves,
 * not their values, go into each new assisted factory.
 */
public final class AcquireNumberViewModel_AssistedFactory_Factory implements Provider<AcquireNumberViewModel_AssistedFactory> {
  private final Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCaseProvider;

  private final Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCaseProvider;

  public AcquireNumberViewModel_AssistedFactory_Factory(
      Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCaseProvider,
      Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCaseProvider) {
    this.getMyPhoneNumbersUseCaseProvider = getMyPhoneNumbersUseCaseProvider;
    this.getNewPhoneNumberUseCaseProvider = getNewPhoneNumberUseCaseProvider;
  }

  @Override
  public AcquireNumberViewModel_AssistedFactory get() {
    return newInstance(getMyPhoneNumbersUseCaseProvider, getNewPhoneNumberUseCaseProvider);
  }

  /**
   * Callable without a factory instance; a new assisted factory on every call.
   */
  public static AcquireNumberViewModel_AssistedFactory newInstance(
      Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCase,
      Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCase) {
    return new AcquireNumberViewModel_AssistedFactory(getMyPhoneNumbersUseCase, getNewPhoneNumberUseCase);
  }
}
