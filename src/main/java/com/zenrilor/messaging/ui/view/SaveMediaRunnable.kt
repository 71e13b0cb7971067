/*
 * Copies a part's content into a file and gets a content URI for that file. It then stores the URI
 * as the message's data and updates its conversation with the URI and the message's read flag,
 * timestamp, MIME type and type.
 */
package com.zenrilor.messaging.ui.view

import com.klinker.android.send_message.Message
import com.zenrilor.messaging.common.ImageUtils
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.utils.ContentUtils

class SaveMediaRunnable(private val part: Message.Part, private val messageId: Long, private val composeView: ComposeView, private val message: com.zenrilor.messaging.database.model.Message, s: String?) : Runnable {
    override fun run() {
        val file = ContentUtils.createFileFromContent(ContentUtils.getContentFromUri(part.contentUri), part.name)
        val saveUri = ImageUtils.createContentUri(composeView.context, file)
        // If no URI is produced, neither the message nor the conversation is updated.
        saveUri?.let {
            DataSource.updateMessageData(composeView.context, messageId, it.toString())
            DataSource.updateConversation(composeView.context, message.conversationId, message.read, message.timestamp, saveUri.toString(), message.mimeType, message.type)
        }
    }
}
