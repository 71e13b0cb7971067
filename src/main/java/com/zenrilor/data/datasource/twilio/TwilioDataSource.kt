/*
 * Forwards account credentials and message fields to SecondNumbersAPI and returns each response
 * after passing it through handleErrorOrReturn.
 */
package com.zenrilor.data.datasource.twilio

import com.zenrilor.api.apis.SecondNumbersAPI
import com.zenrilor.api.models.GenericResponse
import com.zenrilor.data.utils.handleErrorOrReturn

class TwilioDataSource(private val secondNumbersAPI: SecondNumbersAPI) {

    /**
     * The nullable credentials are forwarded as given, with no checks here.
     */
    suspend fun getMyPhoneNumbers(
        accountSid: String?,
        authToken: String?
    ): GenericResponse? {

        return secondNumbersAPI
            .myPhoneNumbers(
                accountSid,
                authToken
            )
            .handleErrorOrReturn()
    }

    suspend fun getNewNumber(accountSid: String?, authToken: String?): GenericResponse? {

        return secondNumbersAPI.newPhoneNumber(
            accountSid,
            authToken
        )
            .handleErrorOrReturn()
    }

    /**
     * from, to and body go to the API unchanged and in this order. How they are encoded is set by
     * the API interface.
     */
    suspend fun sendMessage(
        accountSid: String?,
        authToken: String?,
        from: String?,
        to: String?,
        body: String?
    ): GenericResponse? {

        return secondNumbersAPI.sendMessage(
            accountSid,
            authToken,
            from,
            to,
            body
        )
            .handleErrorOrReturn()
    }
}
