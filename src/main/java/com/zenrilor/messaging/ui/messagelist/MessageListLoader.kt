package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import java.util.regex.Pattern

/**
 * Owns the fragment's message list: sets up the RecyclerView, reads the conversation's messages
 * from DataSource off the main thread and hands them to MessageListAdapter, keeping the newest
 * message in view.
 */
class MessageListLoader(private val fragment: MessageListFragment) {

    /**
     * Looked up on first access, so rootView must exist by then.
     */
    val messageList: RecyclerView by lazy {
        fragment.rootView!!.findViewById<View>(R.id.conversation) as RecyclerView
    }

    /**
     * Stacks from the end, so a short conversation sits above the composer like a chat.
     */
    val manager: LinearLayoutManager by lazy {
        LinearLayoutManager(fragment.activity).apply { stackFromEnd = true }
    }

    /**
     * Null until the first load has finished.
     */
    var adapter: MessageListAdapter? = null
        private set

    private val handler = Handler(Looper.getMainLooper())

    fun initRecycler() {
        // Set up once per view; a second call finds the manager already attached.
        if (messageList.layoutManager === manager) return
        messageList.layoutManager = manager
        messageList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateScrollBottom()
            }
        })
    }

    /**
     * Reads every message of the conversation on the app executor and shows them on the main
     * thread. Nothing happens once the fragment has lost its activity.
     */
    fun loadMessages() {
        val context = fragment.activity?.applicationContext ?: return
        val conversationId = fragment.conversationId
        MessagingApp.getApplication().mExecutor.execute {
            val cursor = try {
                readMessages(context, conversationId)
            } catch (e: Exception) {
                e.printStackTrace()
                return@execute
            }
            handler.post { setMessages(cursor) }
        }
    }

    private fun setMessages(cursor: Cursor) {
        // The view may be gone by the time the read finishes.
        if (!fragment.isAdded || fragment.view == null) {
            cursor.close()
            return
        }
        val current = adapter
        if (current == null) {
            val created = MessageListAdapter(cursor, highlightPattern(), fragment)
            // Rows keep their message id, so rebinding after a reload keeps each row in place.
            created.setHasStableIds(true)
            created.setItemClickListener(fragment)
            created.setMultiSelectListener(fragment)
            adapter = created
            messageList.adapter = created
            scrollToStart(cursor)
        } else {
            current.addMessage(messageList, cursor)
        }
        updateEmptyState(cursor.count)
        updateScrollBottom()
    }

    /**
     * The first load opens on the searched message, else on the message to scroll to, else on
     * the newest one.
     */
    private fun scrollToStart(cursor: Cursor) {
        val count = cursor.count
        if (count == 0) return
        val argManager = fragment.argManager
        var position = -1
        val rowId = argManager?.argRowId ?: -1L
        if (rowId != -1L) {
            position = positionOf(cursor, rowId)
        }
        val scrollRowId = argManager?.argScrollRowId ?: -1L
        if (position == -1 && scrollRowId != -1L) {
            position = positionOf(cursor, scrollRowId)
        }
        manager.scrollToPosition(if (position != -1) position else count - 1)
    }

    /**
     * The row of the message id, or -1 when the conversation has no such message.
     */
    private fun positionOf(cursor: Cursor, messageId: Long): Int {
        val column = cursor.getColumnIndex(Message.COLUMN_ID)
        for (position in 0 until cursor.count) {
            if (cursor.moveToPosition(position) && cursor.getLong(column) == messageId) {
                return position
            }
        }
        return -1
    }

    /**
     * The search query, taken literally and without case, when the screen was opened to
     * highlight it.
     */
    private fun highlightPattern(): Pattern? {
        val argManager = fragment.argManager ?: return null
        val query = argManager.argSearchQuery
        if (!argManager.argHighlight || query.isNullOrEmpty()) return null
        return Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE)
    }

    /**
     * The loading text goes once messages can be read. The default-app and permission prompts
     * stay, since they ask for an action.
     */
    private fun updateEmptyState(count: Int) {
        val activity = fragment.activity ?: return
        if (!Utils.isDefaultSmsApp(activity) || !fragment.permissionHelper.hasPermissionsToReadContacts()
            || !fragment.permissionHelper.hasPermissionsToReadSMS()
            || !fragment.permissionHelper.hasPermissionsToReadPhoneState()
        ) {
            return
        }
        val initializer = fragment.nonDeferredInitializer
        ViewUtil.hideViews(initializer.mEmptyStateIcon, initializer.mEmptyStateText, initializer.mEmptyStateAction)
    }

    /**
     * The scroll-to-bottom button shows while the newest message is off screen.
     */
    private fun updateScrollBottom() {
        if (fragment.rootView == null) return
        val itemCount = adapter?.itemCount ?: 0
        val atBottom = itemCount == 0 || manager.findLastVisibleItemPosition() >= itemCount - 1
        fragment.nonDeferredInitializer.scrollBottomView?.visibility = if (atBottom) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Every column of the message table, in the order the rows are filled.
         */
        private val COLUMNS = arrayOf(
            Message.COLUMN_ID, Message.COLUMN_CONVERSATION_ID, Message.COLUMN_TYPE,
            Message.COLUMN_DATA, Message.COLUMN_TIMESTAMP, Message.COLUMN_MIME_TYPE,
            Message.COLUMN_READ, Message.COLUMN_SEEN, Message.COLUMN_FROM,
            Message.COLUMN_FROM_NUMBER, Message.COLUMN_SENT_DEVICE, Message.COLUMN_SIM_PHONE_NUMBER,
            Message.COLUMN_SIM_SUBSCRIPTION_ID, Message.COLUMN_SIM_SUBSCRIPTION_SLOT,
            Message.COLUMN_STREAM_CARDS, Message.COLUMN_STREAM_CARDS_PROCESSED,
            Message.COLUMN_STREAM_CARDS_DISPLAYED_COUNTER, Message.COLUMN_MESSAGE_TYPE,
            Message.COLUMN_FLAG
        )

        /**
         * DataSource gives the newest message first; the list wants the oldest first, so the rows
         * are laid into a cursor in reverse.
         */
        private fun readMessages(context: Context, conversationId: Long): Cursor {
            val messages = DataSource.getMessages(context, conversationId, Int.MAX_VALUE)
            val cursor = MatrixCursor(COLUMNS, messages.size)
            for (message in messages.asReversed()) {
                cursor.addRow(
                    arrayOf<Any?>(
                        message.id, message.conversationId, message.type,
                        message.data, message.timestamp, message.mimeType,
                        if (message.read) 1 else 0, if (message.seen) 1 else 0, message.from,
                        message.fromNumber, message.sentDeviceId, message.simPhoneNumber,
                        message.simSubscriptionId, message.simSubscriptionSlot,
                        message.streamCards, if (message.streamCardsProcessed) 1 else 0,
                        message.streamCardsDisplayedCounter, message.messageType,
                        message.flag
                    )
                )
            }
            return cursor
        }
    }
}
