/*
 * Reads a StreamListFragment's argument bundle on demand and builds new fragments that carry it.
 * newInstance writes the keys that the lazy properties read, so arguments must be set before first
 * access. Each value is computed once and then cached.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import com.zenrilor.messaging.database.model.Conversation

class StreamInstanceManager(private val fragment: StreamListFragment) {
    val conversationId: Long by lazy {
        // The !! throws if the fragment has no arguments bundle.
        arguments!!.getLong(ARG_CONVERSATION_ID)
    }

    val title: String by lazy {
        // Throws if the title key is absent or was stored as null.
        arguments!!.getString(ARG_TITLE)!!
    }

    val phoneNumbers: String by lazy {
        arguments!!.getString(ARG_PHONE_NUMBERS)!!
    }

    val isGroup: Boolean by lazy {
        arguments!!.getBoolean(ARG_IS_GROUP)
    }

    val limitMessages: Boolean by lazy {
        // Limiting applies only to single-number threads. For example, "555,777" yields false even
        // when the argument is true.
        arguments!!.getBoolean(ARG_LIMIT_MESSAGES) && !phoneNumbers.contains(",")
    }

    val shouldOpenKeyboard: Boolean by lazy {
        // Yields false when there is no activity, no intent, or no such extra.
        fragment.activity?.intent?.getBooleanExtra("todo", false) ?: false
    }

    private val arguments: Bundle?
        get() = fragment.arguments

    companion object {
        val ARG_TITLE = "title"
        val ARG_PHONE_NUMBERS = "phone_numbers"
        val ARG_IS_GROUP = "is_group"
        val ARG_CONVERSATION_ID = "conversation_id"
        val ARG_LIMIT_MESSAGES = "limit_messages"

        /**
         * limitMessages defaults to true when not passed.
         */
        fun newInstance(conversation: Conversation, limitMessages: Boolean = true): StreamListFragment {
            val fragment = StreamListFragment()
            val args = Bundle()
            args.putString(ARG_TITLE, conversation.title)
            args.putString(ARG_PHONE_NUMBERS, conversation.phoneNumbers)
            args.putBoolean(ARG_IS_GROUP, conversation.isGroup)
            args.putLong(ARG_CONVERSATION_ID, conversation.id)
            args.putBoolean(ARG_LIMIT_MESSAGES, limitMessages)
            fragment.arguments = args
            return fragment
        }
    }
}
