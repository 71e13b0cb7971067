/*
 * Carries a conversation update whose properties are settable only inside the class; one
 * constructor fills snippet and read flag, the other only the title.
 */
package com.zenrilor.messaging.crushh.events

class UpdateConversationListEvent {

    var conversationId: Long = 0
    private set
    var snippet: String? = null
    private set
    var read = false
    private set
    var title: String? = null
    private set


    constructor(conversationId: Long, snippet: String?, read: Boolean) {
        this.conversationId = conversationId
        this.snippet = snippet
        this.read = read
    }

    constructor(conversationId: Long, title: String?) {
        this.conversationId = conversationId
        this.title = title
    }
}
