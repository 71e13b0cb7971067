package com.zenrilor.domain.models.twilio

/**
 * Phone number model class holding only the raw number
 */
data class CDPhoneNumber(val rawNumber: String)
