package com.zenrilor.messaging.ui.messagelist

import android.net.Uri
import android.os.Bundle
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.model.RowIdsParcelable
import kotlin.reflect.KProperty

/**
 * The arguments of one MessageListFragment: which conversation it shows, where to scroll, what to
 * highlight and what to put in the composer. Each value is read from the fragment arguments once,
 * on first access, so the arguments must be set by then.
 */
class MessageInstanceManager(private val fragment: MessageListFragment) {

    val conversationId: Long by lazy {
        arguments!!.getLong(ARG_CONVERSATION_ID, -1L)
    }

    /**
     * A missing title or number list reads as "".
     */
    val title: String by lazy {
        arguments!!.getString(ARG_TITLE) ?: ""
    }

    /**
     * The conversation's numbers, separated by ", ".
     */
    val phoneNumbers: String by lazy {
        arguments!!.getString(ARG_PHONE_NUMBERS) ?: ""
    }

    val isGroup: Boolean by lazy {
        arguments!!.getBoolean(ARG_IS_GROUP)
    }

    val color: Int by lazy {
        arguments!!.getInt(ARG_COLOR)
    }

    /**
     * The message the screen was opened on (a search result), or -1.
     */
    val argRowId: Long by lazy {
        arguments!!.getLong(ARG_ROW_ID, -1L)
    }

    /**
     * Every message id the search matched in this conversation, or null when not opened from a
     * search.
     */
    val argRowIds: LongArray? by lazy {
        arguments!!.getLongArray(ARG_ROW_IDS)
    }

    val argSearchQuery: String? by lazy {
        arguments!!.getString(ARG_SEARCH_QUERY)
    }

    /**
     * Whether the search query is marked in the message bodies.
     */
    val argHighlight: Boolean by lazy {
        arguments!!.getBoolean(ARG_HIGHLIGHT)
    }

    /**
     * A message to scroll to without it being a search result, or -1.
     */
    val argScrollRowId: Long by lazy {
        arguments!!.getLong(ARG_SCROLL_ROW_ID, -1L)
    }

    /**
     * Text and attachment handed over to the composer when the screen opens.
     */
    val argBody: String? by lazy {
        arguments!!.getString(ARG_BODY)
    }

    val argUri: Uri? by lazy {
        arguments!!.getParcelable<Uri>(ARG_URI)
    }

    /**
     * The follow-up poll of the conversation and the user's part in it ("creator" or
     * "recipient"). Assignments are dropped (see setValue below): the first read decides.
     */
    var argPollId: Long by lazy {
        arguments!!.getLong(ARG_POLL_ID, -1L)
    }

    var argRecipientType: String? by lazy {
        arguments!!.getString(ARG_RECIPIENT_TYPE)
    }

    /**
     * Read from the hosting activity's intent; a missing activity or intent gives false.
     */
    val shouldOpenKeyboard: Boolean by lazy {
        fragment.activity?.intent?.getBooleanExtra(EXTRA_SHOW_KEYBOARD, false) ?: false
    }

    /**
     * Read on every access from the conversation's preferences, so a toggle shows at once. False
     * before the preferences exist.
     */
    val isIncognito: Boolean
        get() = fragment.mConversationPrefs?.incognitoModeEnabled ?: false

    private val arguments: Bundle?
        get() = fragment.arguments

    companion object {
        const val ARG_CONVERSATION_ID = "conversation_id"
        const val ARG_TITLE = "title"
        const val ARG_PHONE_NUMBERS = "phone_numbers"
        const val ARG_IS_GROUP = "is_group"
        const val ARG_COLOR = "color"
        const val ARG_ROW_ID = "row_id"
        const val ARG_ROW_IDS = "row_ids"
        const val ARG_SEARCH_QUERY = "search_query"
        const val ARG_HIGHLIGHT = "highlight"
        const val ARG_SCROLL_ROW_ID = "scroll_row_id"
        const val ARG_BODY = "body"
        const val ARG_URI = "uri"
        const val ARG_POLL_ID = "poll_id"
        const val ARG_RECIPIENT_TYPE = "recipient_type"

        /**
         * The boolean extra of MessageListActivity's intent that asks for the keyboard.
         */
        const val EXTRA_SHOW_KEYBOARD = "show_keyboard"

        /**
         * phoneNumbers, when given, replaces the conversation's own numbers. The row ids are kept
         * in the order the set gives them.
         */
        @JvmStatic
        fun newInstance(
            conversation: Conversation, messageId: Long, searchQuery: String?, highlight: Boolean,
            rowIds: RowIdsParcelable?, phoneNumbers: String?, uri: Uri?, scrollRowId: Long,
            draftText: String?
        ): MessageListFragment {
            val fragment = MessageListFragment()
            val args = Bundle()
            args.putLong(ARG_CONVERSATION_ID, conversation.id)
            args.putString(ARG_TITLE, conversation.title)
            args.putString(ARG_PHONE_NUMBERS, phoneNumbers ?: conversation.phoneNumbers)
            args.putBoolean(ARG_IS_GROUP, conversation.isGroup)
            args.putInt(ARG_COLOR, conversation.color)
            args.putLong(ARG_ROW_ID, messageId)
            if (rowIds != null) {
                args.putLongArray(ARG_ROW_IDS, rowIds.asList().toLongArray())
            }
            args.putString(ARG_SEARCH_QUERY, searchQuery)
            args.putBoolean(ARG_HIGHLIGHT, highlight)
            args.putLong(ARG_SCROLL_ROW_ID, scrollRowId)
            args.putString(ARG_BODY, draftText)
            args.putParcelable(ARG_URI, uri)
            fragment.arguments = args
            return fragment
        }
    }
}

/**
 * Lets a lazy delegate back a var. Writes are dropped, so reads always return the first computed
 * value.
 */
operator fun <T> Lazy<T?>.setValue(
    thisRef: MessageInstanceManager?,
    property: KProperty<*>?,
    value: T?
) {
    // Assignments are ignored; the lazy value stays unchanged.
}
