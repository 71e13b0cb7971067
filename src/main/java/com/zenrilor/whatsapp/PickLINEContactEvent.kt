package com.zenrilor.whatsapp

import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * Event asking the user to pick the contact for a LINE chat URI that has no stored match.
 */
class PickLINEContactEvent(val anActivity: CACompatActivity, val uriString: String)
