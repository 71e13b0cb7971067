/*
 * Exposes the repository's getNewSecondNumber as a callable object, invoked like a function from a
 * coroutine.
 */
package com.zenrilor.domain.usecases.twilio

import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.repositories.TwilioRepository

class GetNewPhoneNumberUseCase(private val twilioRepository: TwilioRepository) {
    /**
     * Forwards the credentials unchanged and returns whatever nullable result the repository
     * gives.
     */
    suspend operator fun invoke(
        accountSID: String?,
        authToken: String?
    ): CDIncomingPhoneNumber? =
        twilioRepository.getNewSecondNumber(
            accountSID = accountSID,
            authToken = authToken
        )
}
