package com.zenrilor.messaging.ui.conversationlist

import android.app.Activity

import com.zenrilor.messaging.common.SectionType
import com.zenrilor.messaging.database.model.Conversation

import java.util.ArrayList

/**
 * A data model for [ConversationListAdapter]
 */
class ConversationAdapterDataProvider(adapter: ConversationListAdapter, activity: Activity) {

    val conversations: List<Conversation> = ArrayList()

    private val sectionCounts: List<SectionType> = ArrayList()

    /**
     * Returns the position for a given conversation ID.
     */
    fun findPositionForConversationId(conversationId: Long): Int {
        // Returns -1 when no conversation has this ID.
        val conversationIndex = conversations.indices.firstOrNull { conversations[it].id == conversationId } ?: return -1

        // Starts at 1 for the first section header. One more is added for each section wholly
        // before the conversation. Counts [3, 5] and index 4 give 4 + 2 = 6.
        var indexCount = 1
        var sectionTotal = 0

        for (sc in sectionCounts.indices) {

            sectionTotal += sectionCounts[sc].count
            if (conversationIndex < sectionTotal) {
                break
            } else {
                // Add an extra for the section header
                indexCount++
            }
        }
        return conversationIndex + indexCount
    }

    /**
     * Returns the number of items in a particular section.
     */
    fun getCountForSection(type: Int): Int {
        // Uses the first section of this type, or 0 if none exists.
        return sectionCounts.indices.firstOrNull { sectionCounts[it].type == type }?.let { sectionCounts[it].count } ?: 0
    }

}
