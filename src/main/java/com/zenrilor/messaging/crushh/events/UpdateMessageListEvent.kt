/*
 * Holds conversation id, optional text and type; building from a Message copies only its
 * conversation id.
 */
package com.zenrilor.messaging.crushh.events

import com.zenrilor.messaging.database.model.Message

class UpdateMessageListEvent(
    val conversationId: Long,
    val newMessageText: String? = null,
    val messageType: Int = 1,
) {
    constructor(message: Message) : this(message.conversationId)
}
