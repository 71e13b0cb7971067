/*
 * Per-channel flags; each defaults to null, which stays distinct from false.
 */
package com.zenrilor.domain.models.twilio

data class CDPhoneNumberCapabilities(
        val mms: Boolean? = null,
        val sms: Boolean? = null,
        val voice: Boolean? = null,
        val fax: Boolean? = null
)
