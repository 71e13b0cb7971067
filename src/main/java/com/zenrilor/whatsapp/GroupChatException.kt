package com.zenrilor.whatsapp

/**
 * Thrown when a LINE chat file turns out to be a group chat, which cannot be imported.
 */
class GroupChatException : Exception()
