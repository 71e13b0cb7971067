package com.zenrilor.whatsapp

/**
 * Event asking the import screen to show (ON) or dismiss (OFF) its progress dialog.
 */
class ProgressDialogToggle(val toggleType: ToggleType)
