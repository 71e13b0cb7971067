package com.zenrilor.messaging.ui.view;

import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase;
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase;
import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

/**
 * Dagger members injector of ComposeView: sets its three injected use-case fields. Every
 * injectMembers asks each provider for a value.
 */
public final class ComposeView_MembersInjector implements MembersInjector<ComposeView> {
  private final Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCaseProvider;

  private final Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCaseProvider;

  private final Provider<SendTwilioMessageUseCase> sendMessageUseCaseProvider;

  public ComposeView_MembersInjector(
      Provider<GetMyPhoneNumbersUseCase> getMyPhoneNumbersUseCaseProvider,
      Provider<GetNewPhoneNumberUseCase> getNewPhoneNumberUseCaseProvider,
      Provider<SendTwilioMessageUseCase> sendMessageUseCaseProvider) {
    this.getMyPhoneNumbersUseCaseProvider = getMyPhoneNumbersUseCaseProvider;
    this.getNewPhoneNumberUseCaseProvider = getNewPhoneNumberUseCaseProvider;
    this.sendMessageUseCaseProvider = sendMessageUseCaseProvider;
  }

  @Override
  public void injectMembers(ComposeView instance) {
    injectGetMyPhoneNumbersUseCase(instance, getMyPhoneNumbersUseCaseProvider.get());
    injectGetNewPhoneNumberUseCase(instance, getNewPhoneNumberUseCaseProvider.get());
    injectSendMessageUseCase(instance, sendMessageUseCaseProvider.get());
  }

  /**
   * Callable without an injector instance; the component calls these directly. Each writes the
   * field itself, which a Kotlin lateinit property exposes.
   */
  @InjectedFieldSignature("com.zenrilor.messaging.ui.view.ComposeView.getMyPhoneNumbersUseCase")
  public static void injectGetMyPhoneNumbersUseCase(ComposeView instance,
      GetMyPhoneNumbersUseCase getMyPhoneNumbersUseCase) {
    instance.getMyPhoneNumbersUseCase = getMyPhoneNumbersUseCase;
  }

  @InjectedFieldSignature("com.zenrilor.messaging.ui.view.ComposeView.getNewPhoneNumberUseCase")
  public static void injectGetNewPhoneNumberUseCase(ComposeView instance,
      GetNewPhoneNumberUseCase getNewPhoneNumberUseCase) {
    instance.getNewPhoneNumberUseCase = getNewPhoneNumberUseCase;
  }

  @InjectedFieldSignature("com.zenrilor.messaging.ui.view.ComposeView.sendMessageUseCase")
  public static void injectSendMessageUseCase(ComposeView instance,
      SendTwilioMessageUseCase sendMessageUseCase) {
    instance.sendMessageUseCase = sendMessageUseCase;
  }
}
