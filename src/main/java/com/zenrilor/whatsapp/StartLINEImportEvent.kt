package com.zenrilor.whatsapp

import android.content.Intent
import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * Event starting a LINE chat import: the share intent (its first clip item is the chat URI) and
 * the chat text read from it.
 */
class StartLINEImportEvent(
    val anActivity: CACompatActivity,
    val anIntent: Intent,
    val fileAsString: String
)
