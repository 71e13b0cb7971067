/*
 * Adapts the Twilio data source's API responses into domain models for the TwilioRepository
 * interface. Each public method passes its credentials and arguments straight to the data source,
 * unwraps the response's nested data field, and hands the payload to a private converter. The
 * converters turn string-backed API enum values into domain enum constants, map optional nested
 * objects through helpers that pass null along, and convert API timestamps with toCDZonedDateTime.
 * The only state is the injected data source.
 */
package com.zenrilor.data.repositories

import com.zenrilor.api.models.HttpMethod
import com.zenrilor.api.models.IncomingPhoneNumber
import com.zenrilor.api.models.Message
import com.zenrilor.api.models.Number
import com.zenrilor.api.models.PhoneNumber
import com.zenrilor.api.models.PhoneNumberCapabilities
import com.zenrilor.data.datasource.twilio.TwilioDataSource
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.models.twilio.CDMessage
import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.models.twilio.CDPhoneNumber
import com.zenrilor.domain.models.twilio.CDPhoneNumberCapabilities
import com.zenrilor.domain.repositories.TwilioRepository

class TwilioRepositoryImpl(private val twilioDataSource: TwilioDataSource) : TwilioRepository {

    /**
     * A null response, data or numbers list at any step gives an empty list, never null, because
     * orEmpty covers the whole chain.
     */
    override suspend fun getMyPhoneNumbers(accountSid: String?, authToken: String?): List<CDNumber> =
        twilioDataSource.getMyPhoneNumbers(accountSid, authToken)?.data?.numbers?.let {
            toCDNumberList(it)
        }.orEmpty()

    /**
     * Returns null when the response, its data or its incomingPhoneNumber is null.
     */
    override suspend fun getNewSecondNumber(
        accountSid: String?,
        authToken: String?
    ): CDIncomingPhoneNumber? =
        twilioDataSource.getNewNumber(accountSid, authToken)?.data?.incomingPhoneNumber?.let {
            toCDIncomingPhoneNumber(it)
        }

    /**
     * All five arguments go through unchanged; a null response or missing message yields null
     * rather than an exception.
     */
    override suspend fun sendMessage(
        accountSid: String?,
        authToken: String?,
        to: String?,
        from: String?,
        body: String?
    ): CDMessage? =
        twilioDataSource.sendMessage(accountSid, authToken, to, from, body)?.data?.message?.let {
            toCDMessage(it)
        }

    private fun toCDMessage(message: Message): CDMessage =
        with(message) {
            // Arguments are positional, so their order must match the CDMessage constructor;
            // swapping two same-typed values would compile and silently misassign them.
            CDMessage(
                body,
                numSegments,
                direction?.value?.let {
                    // Dashes become underscores before uppercasing, so a value "a-b" looks up the
                    // constant A_B; a value with no matching constant makes valueOf throw
                    // IllegalArgumentException.
                    CDMessage.CDDirection.valueOf(
                        it.replace(
                            "-",
                            "_"
                        ).uppercase()
                    )
                },
                toCDPhoneNumber(from),
                to,
                dateUpdated.toCDZonedDateTime(),
                price,
                errorMessage,
                uri,
                accountSid,
                numMedia,
                status?.value?.let { CDMessage.CDStatus.valueOf(it.uppercase()) },
                messagingServiceSid,
                sid,
                dateSent.toCDZonedDateTime(),
                dateCreated.toCDZonedDateTime(),
                errorCode,
                priceUnit,
                apiVersion,
                subresourceUris
            )
        }

    private fun toCDIncomingPhoneNumber(number: IncomingPhoneNumber): CDIncomingPhoneNumber =
        with(number) {
            // Positional like CDMessage, so the argument order must follow the
            // CDIncomingPhoneNumber constructor.
            CDIncomingPhoneNumber(
                accountSid,
                addressSid,
                addressRequirements?.value?.let {
                    // Only uppercased, with no dash replacement, unlike the message direction:
                    // "a-b" would look up "A-B".
                    CDIncomingPhoneNumber.CDAddressRequirement.valueOf(
                        it.uppercase()
                    )
                },
                apiVersion,
                beta,
                capabilities.toCDCapabilities(),
                dateCreated.toCDZonedDateTime(),
                dateUpdated.toCDZonedDateTime(),
                friendlyName,
                identitySid,
                toCDPhoneNumber(phoneNumber),
                origin,
                sid,
                smsApplicationSid,
                smsFallbackMethod.toCDHttpMethod(),
                smsFallbackUrl,
                smsMethod.toCDHttpMethod(),
                smsUrl,
                statusCallback,
                statusCallbackMethod.toCDHttpMethod(),
                trunkSid,
                uri,
                voiceReceiveMode?.value?.let {
                    CDIncomingPhoneNumber.CDVoiceReceiveMode.valueOf(
                        it.uppercase()
                    )
                },
                voiceApplicationSid,
                voiceCallerIdLookup,
                voiceFallbackMethod.toCDHttpMethod(),
                voiceFallbackUrl,
                voiceMethod.toCDHttpMethod(),
                voiceUrl,
                emergencyStatus?.value?.let {
                    CDIncomingPhoneNumber.CDEmergencyStatus.valueOf(
                        it.uppercase()
                    )
                },
                emergencyAddressSid,
                emergencyAddressStatus?.value?.let {
                    CDIncomingPhoneNumber.CDEmergencyAddressStatus.valueOf(
                        it.uppercase()
                    )
                },
                bundleSid,
                status
            )
        }

    /**
     * A null HttpMethod or null method string gives null; "post" maps to POST, and an unmatched
     * name throws from valueOf.
     */
    private fun HttpMethod?.toCDHttpMethod(): CDIncomingPhoneNumber.CDHttpMethod? =
        this?.method?.let {
            CDIncomingPhoneNumber.CDHttpMethod.valueOf(it.uppercase())
        }

    /**
     * A null capabilities object stays null; otherwise the four flags are copied in mms, sms,
     * voice, fax order.
     */
    private fun PhoneNumberCapabilities?.toCDCapabilities() =
        this?.let { cap ->
            CDPhoneNumberCapabilities(
                cap.mms,
                cap.sms,
                cap.voice,
                cap.fax
            )
        }

    /**
     * Only rawNumber is carried over; a null number gives null.
     */
    private fun toCDPhoneNumber(number: PhoneNumber?): CDPhoneNumber? =
        number?.let { CDPhoneNumber(it.rawNumber) }

    /**
     * Returns null for a null list, which getMyPhoneNumbers turns into an empty list.
     */
    private fun toCDNumberList(list: List<Number>?): List<CDNumber>? =
        list?.map {
            // addressRequirements is copied as received, with no enum conversion, unlike in
            // toCDIncomingPhoneNumber.
            CDNumber(
                it.friendlyName,
                it.phoneNumber,
                it.lata,
                it.locality,
                it.rateCenter,
                it.latitude,
                it.longitude,
                it.region,
                it.postalCode,
                it.isoCountry,
                it.addressRequirements,
                it.beta,
                it.capabilities.toCDCapabilities()
            )
        }
}
