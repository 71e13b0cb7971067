package com.zenrilor.whatsapp

/**
 * Event marking that the contact matched to a LINE chat is to be verified; it carries no data.
 */
class VerifyLINEContactEvent
