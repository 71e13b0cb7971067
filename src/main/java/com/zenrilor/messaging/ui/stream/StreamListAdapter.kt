/*
 * Shows a message cursor as a RecyclerView list with one extra create card after the last message
 * row. The cursor lives in StreamListDataProvider, and each lookup moves that shared cursor with
 * moveToPosition before reading the row. The type column chooses an incoming or an outgoing view
 * holder, and both bind through one shared StreamItemBinder. The last position shows the
 * fragment's card preview. New cursors are passed through addMessage, which hands them to the
 * provider to swap in and announce.
 */
package com.zenrilor.messaging.ui.stream

import android.annotation.SuppressLint
import android.database.Cursor
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterCreateStreamCardLayoutBinding
import com.zenrilor.databinding.AdapterFeedInboxLayoutBinding
import com.zenrilor.databinding.AdapterFeedOutboxLayoutBinding
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.utils.PhoneUtils

class StreamListAdapter constructor(messages: Cursor, private val fragment: StreamListFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        val TAG = "StreamListAdapter"
    }

    val activity: FragmentActivity? by lazy { fragment.activity }
    /**
     * Shared by all message view holders, so onStop reaches every binding through this one object.
     */
    private val itemBinder = StreamItemBinder(this)
    val dataProvider = StreamListDataProvider(this, fragment, messages)
    /**
     * Resolved on first use from the activity's phone number, so the fragment must be attached by
     * then.
     */
    val self: Contact by lazy { Contact.get(PhoneUtils.getYourPhoneNumber(fragment.activity), true, false) }

    fun getMessages(): Cursor = dataProvider.messages

    // View types: 0 = incoming message, 10 = create card, anything else = outgoing message
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                IncomingStreamViewHolder(AdapterFeedInboxLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false), fragment, itemBinder)
            }
            10 -> {
                CreateCardViewHolder(AdapterCreateStreamCardLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false), fragment)
            }
            else -> {
                OutgoingStreamViewHolder(AdapterFeedOutboxLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false), fragment, itemBinder)
            }
        }
    }

    fun onStop() {
        itemBinder.onStop()
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is worked out again here, which moves the shared cursor before getItem moves it
        // to the same row.
        when (getItemViewType(position)) {
            0 -> {
                try {
                    (holder as IncomingStreamViewHolder).bind(getItem(position))
                } catch (e: Exception) {
                    // If a message row fails to bind, the fragment's back handling runs instead of
                    // showing a broken row.
                    fragment.onBackPressed()
                }
            }
            10 -> {
                (holder as CreateCardViewHolder).bind(fragment.createCardLoader.getCardPreview())
            }
            else -> {
                try {
                    (holder as OutgoingStreamViewHolder).bind(getItem(position))
                } catch (e: Exception) {
                    fragment.onBackPressed()
                }
            }
        }
    }

    /**
     * Returns a new Message filled from the row at this position, and leaves the shared cursor on
     * that row.
     */
    fun getItem(position: Int): Message {
        dataProvider.messages.moveToPosition(position)
        val item = Message()
        item.fillFromCursor(dataProvider.messages)
        return item
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 message rows, itemCount is 4, so position 3 is the create card and positions 0 to
        // 2 are read from the cursor.
        return if (position == itemCount - 1) {
            10
        } else try {
            dataProvider.messages.moveToPosition(position)
            val type: Int = dataProvider.messages.getInt(dataProvider.messages.getColumnIndex("type"))
            // Types 2, 8 and 1, and any type not listed, map to view type 1, which
            // onCreateViewHolder builds as outgoing.
            if (type == 2 ||
                type == 8 ||
                type == 1) {
                1
            } else if (type == 0 ||
                type == 9) {
                0
            } else {
                1
            }
        } catch (e: Exception) {
            -1
        }
    }

    override fun getItemCount(): Int {
        var count = 0
        try {
            // The extra 1 is the trailing create card; if reading the cursor throws, the count
            // stays 0.
            count = dataProvider.messages.count + 1 //createCardView
        } catch (ignored: Exception) {

        }
        return count
    }

    override fun getItemId(position: Int): Long {
        var id: Long = -1
        try {
            if (position == itemCount - 1) {
                // The create card has no cursor row, so it gets this fixed id; any read failure
                // leaves the id at -1.
                id = 171717171717L
            } else {
                dataProvider.messages.moveToPosition(position)
                id = dataProvider.messages.getLong(dataProvider.messages.getColumnIndex("_id"))
            }
        } catch (exception: Exception) {

        }
        return id
    }

    fun addMessage(recycler: RecyclerView, newMessages: Cursor) {
        dataProvider.addMessage(recycler, newMessages)
    }

}

/**
 * Each of the four flag combinations picks its own ThemeManager bubble resource, and
 * outgoing-and-alternate is checked first.
 */
fun getBubbleBackgroundResource(isOutgoing: Boolean, isAlternate: Boolean): Int {
    return if (isOutgoing && isAlternate) {
        ThemeManager.getSentBubbleRes()
    } else if (isOutgoing) {
        ThemeManager.getReceivedBubbleRes()
    } else if (isAlternate) {
        ThemeManager.getSentBubbleAltRes()
    } else {
        ThemeManager.getReceivedBubbleAltRes()
    }
}
