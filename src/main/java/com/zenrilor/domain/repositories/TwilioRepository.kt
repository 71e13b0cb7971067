/*
 * Declares suspend operations for listing an account's numbers, getting another number and sending
 * a message; every call takes the account credentials itself.
 */
package com.zenrilor.domain.repositories

import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.models.twilio.CDMessage
import com.zenrilor.domain.models.twilio.CDNumber

interface TwilioRepository {
    suspend fun getMyPhoneNumbers(accountSID: String?, authToken: String?): List<CDNumber>
    /**
     * Returns a nullable result, unlike the non-null list returned by getMyPhoneNumbers.
     */
    suspend fun getNewSecondNumber(accountSID: String?, authToken: String?): CDIncomingPhoneNumber?
    suspend fun sendMessage(
        accountSID: String?,
        authToken: String?,
        to: String?,
        from: String?,
        body: String?
    ): CDMessage?
}
