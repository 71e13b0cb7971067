/*
 * Exposes the repository's number listing as a callable object, so callers write useCase(sid,
 * token) inside a coroutine.
 */
package com.zenrilor.domain.usecases.twilio

import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.repositories.TwilioRepository

class GetMyPhoneNumbersUseCase(private val twilioRepository: TwilioRepository) {
    /**
     * Passes both credentials through unchanged, nulls included, with no checks here.
     */
    suspend operator fun invoke(
        accountSID: String?,
        authToken: String?,
    ): List<CDNumber> =
        twilioRepository.getMyPhoneNumbers(
            accountSID = accountSID,
            authToken = authToken
        )

}
