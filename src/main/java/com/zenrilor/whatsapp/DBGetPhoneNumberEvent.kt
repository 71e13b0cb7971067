package com.zenrilor.whatsapp

import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * Event asking for the phone number stored for a LINE chat URI; the chat text travels along so
 * the import can start once the number is known.
 */
class DBGetPhoneNumberEvent(
    val anActivity: CACompatActivity,
    val uriString: String,
    val fileAsString: String
)
