/*
 * Exposes the repository's message sending as a callable object that only forwards its five
 * arguments.
 */
package com.zenrilor.domain.usecases.twilio

import com.zenrilor.domain.models.twilio.CDMessage
import com.zenrilor.domain.repositories.TwilioRepository

class SendTwilioMessageUseCase(private val twilioRepository: TwilioRepository) {
    /**
     * The arguments are passed by name, so reordering to and from in either signature cannot
     * silently swap them.
     */
    suspend operator fun invoke(
        accountSID: String?,
        authToken: String?,
        to: String?,
        from: String?,
        body: String?,
    ): CDMessage? =
        twilioRepository.sendMessage(
            accountSID = accountSID,
            authToken = authToken,
            to = to,
            from = from,
            body = body
        )

}
