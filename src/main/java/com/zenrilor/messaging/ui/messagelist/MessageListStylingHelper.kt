/*
 * Works out, for one row of a Cursor-backed message list, how that row relates to the rows just
 * before and after it, and styles the row's view to match. calculateAdjacentItems copies the
 * current, previous and next rows into fields, and setMargins, setBackground and
 * applyTimestampHeight then read those fields, so it must run first for each position.
 * setBackground also records whether the row's timestamp and contact avatar should be hidden;
 * applyTimestampHeight and readers of hideContactAvatar use those flags afterwards. applyColor
 * stands apart and tints the body background from the Message, the theme and the adapter's
 * selection state.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.database.Cursor
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.utils.DateFormatter

import java.util.Locale

/**
 * Holds per-row state between calls, so one instance styles one row at a time, and each chained
 * call returns the same instance. Column indices are cached on first use, so every cursor passed
 * in is assumed to have the same column layout.
 */
class MessageListStylingHelper(context: Context?) {
    /**
     * Used as the top and bottom margin between groups. With a null context this is null, so
     * setMargins can then only zero a margin and otherwise leaves it as the view already had it.
     */
    private val eightDp: Int? = if (context != null) Units.pxToDp(context, 8) else null
    /**
     * True for the groupBoth and groupTop cases of the latest fourTypeBackground call. It changes
     * only when setBackground actually picks a background, so for skipped rows it keeps the
     * previous row's value.
     */
    var hideContactAvatar = false
        private set

    //CONTEXT
    private var columnType = -1
    /**
     * -1 marks an index not yet looked up. Cursor.getColumnIndex also returns -1 for a missing
     * column, so a missing column is looked up again on every call.
     */
    private var columnMessageType = -1
    private var columnTimestamp = -1
    private var columnContact = -1
    private var columnSubId = -1
    /**
     * Type, timestamp, sender, message type and SIM subscription of the row being styled, filled
     * by calculateAdjacentItems.
     */
    private var currentType = 0
    private var currentTimestamp: Long = 0
    private var currentFrom: String? = null
    private var currentMessageType: String? = null
    private var currentSubId = -1
    /**
     * The same fields for the row before. At position 0, type, timestamp and SIM are -1 and the
     * text fields are null.
     */
    private var lastType = 0
    private var lastTimestamp: Long = 0
    private var lastFrom: String? = null
    private var lastMessageType: String? = null
    private var lastSubId = -1
    /**
     * The same fields for the row after. On the final row, nextTimestamp is the current time, so
     * the last message's gap is measured against now.
     */
    private var nextType = 0
    private var nextTimestamp: Long = 0
    private var nextFrom: String? = null
    private var nextMessageType: String? = null
    private var nextSubId = -1
    /**
     * Set by fourTypeBackground for the groupBoth and groupBottom cases, and read by
     * applyTimestampHeight when conditional timestamps are required.
     */
    private var hideTimeStamp = false
    /**
     * True when the current row is the cursor's final row. shouldDisplayTimestamp then reports a
     * break for every comparison, including the one against the previous row.
     */
    private var isLastMessage = false

    /**
     * Moves the cursor to position and to each neighbour that exists, and copies their grouping
     * columns into the current, last and next fields. The cursor ends on position + 1, position -
     * 1 or position, depending on which neighbours exist, so callers must not rely on its position
     * afterwards.
     */
    fun calculateAdjacentItems(cursor: Cursor, position: Int): MessageListStylingHelper{
        // set the column indices if they require initialization
        if (columnTimestamp == -1) columnTimestamp = cursor.getColumnIndex("timestamp")
        if (columnType == -1) columnType = cursor.getColumnIndex("type")
        if (columnContact == -1) columnContact = cursor.getColumnIndex("message_from")
        if (columnMessageType == -1) columnMessageType = cursor.getColumnIndex("message_type")
        if (columnSubId == -1) columnSubId = cursor.getColumnIndex("sim_subscription_id")

        // set the current item contextual data
        cursor.moveToPosition(position)
        // position must lie in 0 until cursor.count; the result of moveToPosition is not checked.
        currentType = cursor.getInt(columnType)
        currentTimestamp = cursor.getLong(columnTimestamp)
        currentFrom = cursor.getString(columnContact)
        currentMessageType = cursor.getString(columnMessageType)
        currentSubId = cursor.getInt(columnSubId)

        // set the last item contextual data
        if (position > 0) {
            cursor.moveToPosition(position - 1)
            lastType = cursor.getInt(columnType)
            lastTimestamp = cursor.getLong(columnTimestamp)
            lastFrom = cursor.getString(columnContact)
            lastMessageType = cursor.getString(columnMessageType)
            lastSubId = cursor.getInt(columnSubId)
        } else {
            lastType = -1
            lastTimestamp = -1
            lastFrom = null
            lastMessageType = null
            lastSubId = -1
        }

        // set the next item contextual data
        if (position != cursor.count - 1) {
            cursor.moveToPosition(position + 1)
            nextType = cursor.getInt(columnType)
            nextTimestamp = cursor.getLong(columnTimestamp)
            nextFrom = cursor.getString(columnContact)
            nextMessageType = cursor.getString(columnMessageType)
            nextSubId = cursor.getInt(columnSubId)
            isLastMessage = false
        } else {
            // With no next row, sameType(currentType, -1) fails for any real type, so the bottom
            // margin and grouping treat the row as ending a group.
            nextType = -1
            nextTimestamp = DateFormatter.now()
            nextFrom = null
            nextMessageType = null
            nextSubId = -1
            isLastMessage = true
        }
        return this
    }

    /**
     * The top margin becomes 0 when the previous row matches on type, contact, message type and
     * SIM, and eightDp otherwise. The bottom margin becomes 0 only when the next row matches on
     * those four and no timestamp break separates them. Only the bottom test looks at timestamps.
     * The layout params must be RecyclerView.LayoutParams, or the cast throws.
     */
    fun setMargins(itemView: View) : MessageListStylingHelper{
        // ignore if the item view layout params haven't been set yet
        if (itemView.layoutParams == null)
            return this
        // Example: the previous row is type 1 and the current row is type 2, with the same
        // contact, message type and SIM. sameType(2, 1) is true, so the top margin becomes 0.
        if (sameType(currentType, lastType) && sameContact(currentFrom, lastFrom) && sameMessageType(currentMessageType, lastMessageType) && sameSubId(currentSubId, lastSubId)) {
            (itemView.layoutParams as RecyclerView.LayoutParams).topMargin = 0
        } else {
            // set the top spacing
            eightDp?.let{
                (itemView.layoutParams as RecyclerView.LayoutParams).topMargin = it
            }
        }
        // Example: the next row has the same contact and type but arrives more than the delay
        // later. shouldDisplayTimestamp is then true, so the bottom margin stays eightDp.
        if (sameType(currentType, nextType) && sameContact(currentFrom, nextFrom) && !shouldDisplayTimestamp(currentTimestamp, nextTimestamp, currentType, nextType, currentSubId, nextSubId) && sameMessageType(currentMessageType, nextMessageType) && sameSubId(currentSubId, nextSubId)) {
            (itemView.layoutParams as RecyclerView.LayoutParams).bottomMargin = 0
        } else {
            // set the bottom spacing
            eightDp?.let{
                (itemView.layoutParams as RecyclerView.LayoutParams).bottomMargin = it
            }
        }
        return this
    }

    /**
     * Picks the bubble drawable for the current row from the BUBBLES_STYLE preference: type 0
     * takes the received set and any other type takes the sent set. Nothing is set for expanded
     * media, for types 11 and 5, or for a null view. In those cases fourTypeBackground does not
     * run, so hideContactAvatar and hideTimeStamp keep their earlier values.
     */
    fun setBackground(view: View?, currentMimeType: String?) : MessageListStylingHelper{
        // The following if statement is the whole body of this one, so both conditions must hold.
        if(!MimeType.isExpandedMedia(currentMimeType))
        // types 11 and 5 keep their own background
        if (currentType != 11 && currentType != 5 && view != null) {
            // The stored value is lowercased with Locale.ROOT before matching, so a match relies
            // on the dialog constants being lowercase. Any unmatched value falls back to the none
            // style set.
            when (CAPreferences.getString(CAPreference.BUBBLES_STYLE).lowercase(Locale.ROOT)) {
                BubblePreferenceDialog.BUBBLE_NEW_STYLE ->
                    view.setBackgroundResource(fourTypeBackground(if (currentType == 0) newStyleReceived else newStyleSent))
                BubblePreferenceDialog.BUBBLE_CLASSIC_STYLE ->
                    view.setBackgroundResource(fourTypeBackground(if (currentType == 0) classicStyleReceived else classicStyleSent))
                BubblePreferenceDialog.BUBBLE_WHATSAPP_STYLE ->
                    view.setBackgroundResource(fourTypeBackground(if (currentType == 0) whatsappStyleReceived else whatsappStyleSent))
                BubblePreferenceDialog.BUBBLE_CLEAN_STYLE ->
                    view.setBackgroundResource(fourTypeBackground(if (currentType == 0) cleanStyleReceived else cleanStyleSent))
                BubblePreferenceDialog.BUBBLE_NONE_STYLE ->
                    view.setBackgroundResource(fourTypeBackground(if (currentType == 0) noneStyleReceived else noneStyleSent))
                else ->
                    view.setBackgroundResource(fourTypeBackground(if (currentType == 0) noneStyleReceived else noneStyleSent))
            }
        }
        return this
    }

    /**
     * Either collapses the timestamp view and its indicator views to height 0, or gives them
     * timestampHeight truncated to an Int (24.7f becomes 24). Indicator views that are null or
     * lack layout params are skipped, but holder.timestamp and its layout params are used without
     * a null check.
     */
    fun applyTimestampHeight(holder: MessageListViewHolder, timestampHeight: Float, requireConditionalTimestamps: Boolean) : MessageListStylingHelper{
        // Collapses only when FORCE_TIMESTAMPS is off, no break separates this row from the next,
        // and either conditional timestamps are not required or the latest fourTypeBackground call
        // set hideTimeStamp. So when requireConditionalTimestamps is true, setBackground must run
        // first.
        if(!CAPreferences.getBoolean(CAPreference.FORCE_TIMESTAMPS) && (!shouldDisplayTimestamp(currentTimestamp, nextTimestamp, currentType, nextType, currentSubId, nextSubId)) && (!requireConditionalTimestamps || hideTimeStamp)) {
            holder.timestamp.layoutParams.height = 0
                holder.message_type?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
                holder.mDeliveredIndicator?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
                holder.mSpaceIndicator?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
                holder.mSentIndicator?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
                holder.mDetailsIndicator?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
                holder.mFlagIndicator?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
                holder.subscriptionView?.run{
                    this.layoutParams?.run{
                        height = 0
                    }
                }
        }else {
            holder.timestamp.layoutParams.height = timestampHeight.toInt()
                holder.message_type?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
                holder.mDeliveredIndicator?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
                holder.mSpaceIndicator?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
                holder.mSentIndicator?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
                holder.mDetailsIndicator?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
                holder.mFlagIndicator?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
                holder.subscriptionView?.run{
                    this.layoutParams?.run{
                        height = timestampHeight.toInt()
                    }
                }
        }
        return this
    }

    /**
     * Reports whether a timestamp break falls between two rows. With a numeric delay d, the result
     * is true when otherTimestamp is at least timestamp + d × DateFormatter.MINUTE, when type is 2
     * or 3, on the last message, or when the types or SIMs do not match. Otherwise it is false.
     * Example: d = 10, a gap of 3 × MINUTE, types 1 and 2, same SIM, not the last row; sameType(1,
     * 2) holds, so the result is false.
     */
    private fun shouldDisplayTimestamp(timestamp: Long, otherTimestamp: Long, type: Int, otherType: Int = 0, subId: Int = -1, otherSubId: Int = -1): Boolean {
        var timestampsDelay: Long = 0
        var minuteConversionDelay: Long = 0
        // Stays true only when the preference fails to parse; the successful branch clears it.
        var delayedTimestamp = true
        try {
            // The stored string is parsed as an Int count of DateFormatter.MINUTE units. A blank
            // or non-integer string throws NumberFormatException.
            timestampsDelay = CAPreferences.getString(CAPreference.TIMESTAMPS_DELAY).toInt().toLong()
            minuteConversionDelay = DateFormatter.MINUTE
            delayedTimestamp = false
        } catch (nfe: NumberFormatException) {
            // reset an unparsable delay to the 60 minutes default
            CAPreferences.setString(CAPreference.TIMESTAMPS_DELAY, "60")
            // After an unparsable value, the preference is rewritten to 60 and this call uses a
            // 60-minute window directly. Outside that window, for types 2 and 3, or on the last
            // message, control falls through to the final return true.
            if (otherTimestamp < timestamp + DateFormatter.MINUTE * 60 && type != 3 && type != 2 && !isLastMessage) {
                return !(sameSubId(subId, otherSubId) && sameType(type, otherType))
            }
        }
        if (!delayedTimestamp) {
            if (otherTimestamp >= timestamp + minuteConversionDelay * timestampsDelay || type == 3 || type == 2) {
                return true
            }
            // Within the delay, the last row always breaks, and other rows break only on a SIM or
            // type mismatch.
            return if (isLastMessage) {
                true
            } else !sameSubId(subId, otherSubId) || !sameType(type, otherType)
        }
        return true
    }

    /**
     * Sorts the row into one of four grouping cases, from whether it matches each neighbour
     * through same() and whether a timestamp break separates them. It returns that case's drawable
     * id and sets hideContactAvatar and hideTimeStamp. Example: three type 1 rows from one
     * contact, a few minutes apart and followed by another contact's row. The middle row matches
     * both neighbours with no break and gets groupBoth. The third row matches only the previous
     * one and gets groupTop.
     */
    private fun fourTypeBackground(holder: DrawableHolder): Int {
        var chosenBackground: Int
        // These two calls pass the neighbour's type and SIM, so a break is reported when either
        // differs from the current row.
        val nextGroup = shouldDisplayTimestamp(currentTimestamp, nextTimestamp, currentType, nextType, currentSubId, nextSubId)
        // isLastMessage describes the current row, so on the final row previousGroup is also true.
        // On the first row lastTimestamp is -1, so any current timestamp at least the delay past
        // -1 counts as a break.
        val previousGroup = shouldDisplayTimestamp(lastTimestamp, currentTimestamp, currentType, lastType, currentSubId, lastSubId)
        // Matches both neighbours, with no break on either side.
        if (same(currentFrom, lastFrom, currentType, lastType, currentMessageType, lastMessageType, currentSubId, lastSubId) && same(currentFrom, nextFrom, currentType, nextType, currentMessageType, nextMessageType, currentSubId, nextSubId) && !previousGroup && !nextGroup) {
            hideContactAvatar = true
            hideTimeStamp = true
            chosenBackground = holder.groupBoth
        } else if (same(currentFrom, lastFrom, currentType, lastType, currentMessageType, lastMessageType, currentSubId, lastSubId) && !same(currentFrom, nextFrom, currentType, nextType, currentMessageType, nextMessageType, currentSubId, nextSubId) && !previousGroup || same(currentFrom, nextFrom, currentType, nextType, currentMessageType, nextMessageType, currentSubId, nextSubId) && same(currentFrom, lastFrom, currentType, lastType, currentMessageType, lastMessageType, currentSubId, lastSubId) && nextGroup && !previousGroup) {
            // Reached when the row matches the previous one with no break before it, and either
            // differs from the next row or matches it across a break.
            hideContactAvatar = true
            hideTimeStamp = false
            chosenBackground = holder.groupTop
        } else if (same(currentFrom, nextFrom, currentType, nextType, currentMessageType, nextMessageType, currentSubId, nextSubId) && !same(currentFrom, lastFrom, currentType, lastType, currentMessageType, lastMessageType, currentSubId, lastSubId) && !nextGroup || same(currentFrom, nextFrom, currentType, nextType, currentMessageType, nextMessageType, currentSubId, nextSubId) && same(currentFrom, lastFrom, currentType, lastType, currentMessageType, lastMessageType, currentSubId, lastSubId) && previousGroup && !nextGroup) {
            // Reached when the row matches the next one with no break after it, and either differs
            // from the previous row or matches it across a break.
            hideContactAvatar = false
            hideTimeStamp = true
            chosenBackground = holder.groupBottom
        } else {
            // Covers everything else, including rows that match neither neighbour and rows with
            // breaks on both sides.
            hideContactAvatar = false
            hideTimeStamp = false
            chosenBackground = holder.noGrouped
        }
        return chosenBackground
    }

    /**
     * Contact, type, message type and SIM must all agree. The string comparisons are plain
     * equality, so two nulls count as equal.
     */
    private fun same(from: String?, otherFrom: String?, type: Int, otherType: Int, messageType: String?, otherMessageType: String?, subId: Int, otherSubId: Int): Boolean {
        return sameContact(from, otherFrom) && sameType(type, otherType) && sameMessageType(messageType, otherMessageType) && sameSubId(subId, otherSubId)
    }

    private fun sameContact(a: String?, b: String?): Boolean {
        return a == b
    }

    // type 2 is treated as matching types 1, 3 and 4
    private fun sameType(a: Int, b: Int): Boolean {
        // The relation is symmetric but not transitive: 1 and 3 each match 2, yet they do not
        // match each other.
        return a == b || a == 2 && (b == 1 || b == 4 || b == 3) || b == 2 && (a == 1 || a == 4 || a == 3)
    }

    private fun sameMessageType(a: String?, b: String?): Boolean {
        return a == b
    }

    private fun sameSubId(subId: Int, otherSubId: Int): Boolean {
        return subId == otherSubId
    }

    //############################ color handling
    fun applyColor(adapter: MessageListAdapter, message: Message, holder: MessageListViewHolder){
        // Outside multi-select mode, and for unselected rows inside it, type 11 gets
        // R.color.yellow_notes, type 5 is left alone, and other types get the theme's sent or
        // received bubble color by isMe. Selected rows get that bubble color through
        // ColorUtils.doubleLighten if ColorUtils.isDark says it is dark, else through
        // ColorUtils.doubleDarken, with no type check. A NullPointerException is recorded to
        // Crashlytics and printed; other exceptions propagate.
        try {
        if (!adapter.isInMultiSelectMode) {
            if (message.type != 5) {
                if (message.type == 11) {
                    // Q and later set a BlendModeColorFilter, while older releases call
                    // setColorFilter with PorterDuff.Mode.SRC_ATOP. Every branch below repeats
                    // this split.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        holder.smsBodyText?.run {
                            background?.run {
                                colorFilter = (BlendModeColorFilter(holder.itemView.context.resources.getColor(R.color.yellow_notes), BlendMode.SRC_ATOP))
                            }
                        }
                    } else {
                        holder.smsBodyText?.run {
                            background?.run {
                                setColorFilter(holder.itemView.context.resources.getColor(R.color.yellow_notes), PorterDuff.Mode.SRC_ATOP)
                            }
                        }

                    }
                } else {
                    if (message.isMe) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            holder.smsBodyText?.run {
                                background?.run {
                                    colorFilter = (BlendModeColorFilter(ThemeManager.getSentBubbleColor(), BlendMode.SRC_ATOP))
                                }
                            }
                        } else {
                            holder.smsBodyText?.run {
                                background?.run {
                                    setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                                }
                            }
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            holder.smsBodyText?.run {
                                background?.run {
                                    colorFilter = (BlendModeColorFilter(ThemeManager.getReceivedBubbleColor(), BlendMode.SRC_ATOP))
                                }
                            }
                        } else {
                            holder.smsBodyText?.run {
                                background?.run {
                                    setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                                }
                            }
                        }
                    }
                }
            }
        } else if (!adapter.isSelected(message.id)) {
            // Uses the same tinting as outside multi-select mode, so an unselected row looks as it
            // does normally.
            if (message.type != 5) {
                if (message.type == 11) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        holder.smsBodyText?.run {
                            background?.run {
                                colorFilter = (BlendModeColorFilter(holder.itemView.context.resources.getColor(R.color.yellow_notes), BlendMode.SRC_ATOP))
                            }
                        }
                    } else {
                        holder.smsBodyText?.run {
                            background?.run {
                                setColorFilter(holder.itemView.context.resources.getColor(R.color.yellow_notes), PorterDuff.Mode.SRC_ATOP)
                            }
                        }
                    }
                } else {
                    if (message.isMe) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            holder.smsBodyText?.run {
                                background?.run {
                                    colorFilter = (BlendModeColorFilter(ThemeManager.getSentBubbleColor(), BlendMode.SRC_ATOP))
                                }
                            }
                        } else {
                            holder.smsBodyText?.run {
                                background?.run {
                                    setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                                }
                            }
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            holder.smsBodyText?.run {
                                background?.run {
                                    colorFilter = (BlendModeColorFilter(ThemeManager.getReceivedBubbleColor(), BlendMode.SRC_ATOP))
                                }
                            }
                        } else {
                            holder.smsBodyText?.run {
                                background?.run {
                                    setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Darkness is judged on the bubble color of the row's own side, and that same color is
            // then lightened when dark and darkened otherwise.
            val dark = if (message.isMe) ColorUtils.isDark(ThemeManager.getSentBubbleColor()) else ColorUtils.isDark(ThemeManager.getReceivedBubbleColor())
            if (dark) {
                if (message.isMe) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        holder.smsBodyText?.run {
                            background?.run {
                                colorFilter = (BlendModeColorFilter(ColorUtils.doubleLighten(ThemeManager.getSentBubbleColor()), BlendMode.SRC_ATOP))
                            }
                        }
                    } else {
                        holder.smsBodyText?.run {
                            background?.run {
                                setColorFilter(ColorUtils.doubleLighten(ThemeManager.getSentBubbleColor()), PorterDuff.Mode.SRC_ATOP)
                            }
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        holder.smsBodyText?.run {
                            background?.run {
                                colorFilter = (BlendModeColorFilter(ColorUtils.doubleLighten(ThemeManager.getReceivedBubbleColor()), BlendMode.SRC_ATOP))
                            }
                        }
                    } else {
                        holder.smsBodyText?.run {
                            background?.run {
                                setColorFilter(ColorUtils.doubleLighten(ThemeManager.getReceivedBubbleColor()), PorterDuff.Mode.SRC_ATOP)
                            }
                        }
                    }
                }
            } else {
                if (message.isMe) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        holder.smsBodyText?.run {
                            background?.run {
                                colorFilter = (BlendModeColorFilter(ColorUtils.doubleDarken(ThemeManager.getSentBubbleColor()), BlendMode.SRC_ATOP))
                            }
                        }
                    } else {
                        holder.smsBodyText?.run {
                            background?.run {
                                setColorFilter(ColorUtils.doubleDarken(ThemeManager.getSentBubbleColor()), PorterDuff.Mode.SRC_ATOP)
                            }
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        holder.smsBodyText?.run {
                            background?.run {
                                colorFilter = (BlendModeColorFilter(ColorUtils.doubleDarken(ThemeManager.getReceivedBubbleColor()), BlendMode.SRC_ATOP))
                            }
                        }
                    } else {

                        holder.smsBodyText?.run {
                            background?.run {
                                setColorFilter(ColorUtils.doubleDarken(ThemeManager.getReceivedBubbleColor()), PorterDuff.Mode.SRC_ATOP)
                            }
                        }
                    }
                }
            }
        }
        }catch(e: NullPointerException){
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Drawable resource ids for the four grouping cases of fourTypeBackground, in the order
     * groupBoth, groupTop, groupBottom, noGrouped.
     */
    private class DrawableHolder(val groupBoth: Int, val groupTop: Int, val groupBottom: Int, val noGrouped: Int)

    companion object {
        /**
         * Each bubble style pairs groupBoth with groupTop and groupBottom with noGrouped, so only
         * two distinct drawables exist per style. The four cases still set hideContactAvatar and
         * hideTimeStamp differently.
         */
        private val newStyleReceived = DrawableHolder(R.drawable.message_received_alt_2, R.drawable.message_received_alt_2, R.drawable.message_received_2, R.drawable.message_received_2)
        private val newStyleSent = DrawableHolder(R.drawable.message_sent_alt_2, R.drawable.message_sent_alt_2, R.drawable.message_sent_2, R.drawable.message_sent_2)

        private val classicStyleReceived = DrawableHolder(R.drawable.message_received_alt, R.drawable.message_received_alt, R.drawable.message_received, R.drawable.message_received)
        private val classicStyleSent = DrawableHolder(R.drawable.message_sent_alt, R.drawable.message_sent_alt, R.drawable.message_sent, R.drawable.message_sent)

        private val whatsappStyleReceived = DrawableHolder(R.drawable.message_received_alt_3, R.drawable.message_received_alt_3, R.drawable.message_received_3, R.drawable.message_received_3)
        private val whatsappStyleSent = DrawableHolder(R.drawable.message_sent_alt_3, R.drawable.message_sent_alt_3, R.drawable.message_sent_3, R.drawable.message_sent_3)

        /**
         * Clean and none use bg_message for every case and both directions, so for them only the
         * avatar and timestamp flags vary with grouping.
         */
        private val cleanStyleReceived = DrawableHolder(R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message)
        private val cleanStyleSent = DrawableHolder(R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message)

        private val noneStyleReceived = DrawableHolder(R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message)
        private val noneStyleSent = DrawableHolder(R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message, R.drawable.bg_message)
    }
}
