/*
 * Shows poll items in a RecyclerView as themed cards with a title, participation type, localized
 * status and creation date, and opens a result screen when a card is tapped. onCreateViewHolder
 * inflates each row and ViewHolder looks up its views once. onBindViewHolder then fills them from
 * the item at that position and tints the backgrounds according to the current theme.
 * getTranslatedStatus turns raw status codes into display strings before they are capitalized.
 */
package com.zenrilor.poll.adapters

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.models.PollItem
import java.util.Locale

/**
 * The list may be null. getItemCount then reports zero, and getList hands out this same reference
 * rather than a copy.
 */
class PollListingAdapter(private val mContext: Context, private val mArrayList: ArrayList<PollItem>?)
    : RecyclerView.Adapter<PollListingAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poll_listing, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // The non-null assertion depends on getItemCount returning zero for a null list, so no
        // position is bound in that case.
        val pollItem = mArrayList!![position]

        // Backgrounds are assigned before the color filters below, because each filter acts on
        // whichever drawable is set at that moment.
        viewHolder.root.background = ThemeManager.getRoundBorderedBackground()
        viewHolder.tvStatus.background = ThemeManager.getRoundBorderedBackground()

        viewHolder.tvStatus.setTextColor(ThemeManager.getTextOnColorPrimary())

        // ENHANCED and the fallback branch apply identical filters. Only BALANCED differs,
        // lightening the root with LIGHTEN mode instead of darkening it.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            viewHolder.tvStatus.background.setColorFilter(
                ColorUtils.doubleDarken(ThemeManager.getColor()),
                PorterDuff.Mode.SRC_ATOP
            )
            viewHolder.root.background.setColorFilter(
                ColorUtils.darken((ThemeManager.getBackgroundColor())),
                PorterDuff.Mode.DARKEN
            )
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            viewHolder.root.background.setColorFilter(
                ColorUtils.lighten(ThemeManager.getBackgroundColor()),
                PorterDuff.Mode.LIGHTEN
            )
            viewHolder.tvStatus.background.setColorFilter(
                ColorUtils.doubleDarken(ThemeManager.getColor()),
                PorterDuff.Mode.SRC_ATOP
            )
        } else {
            viewHolder.tvStatus.background.setColorFilter(
                ColorUtils.doubleDarken(ThemeManager.getColor()),
                PorterDuff.Mode.SRC_ATOP
            )
            viewHolder.root.background.setColorFilter(
                ColorUtils.darken((ThemeManager.getBackgroundColor())),
                PorterDuff.Mode.DARKEN
            )
        }

        viewHolder.tvTitle.text = pollItem.title
        // Upper-cases the first character and lower-cases the rest, so "MODERATOR" becomes
        // "Moderator". An empty participation type makes substring(0, 1) throw.
        viewHolder.tvParticipantType.text =
            String.format("%s%s", pollItem.participationType.substring(0, 1).uppercase(Locale.ROOT),
                pollItem.participationType.substring(1).lowercase(Locale.ROOT))
        val status = pollItem.status
        val translatedStatus = getTranslatedStatus(status)
        // Underscores are replaced after casing, so an unmapped status "IN_REVIEW" becomes "In
        // review".
        viewHolder.tvStatus.text = String.format(
            "%s%s",
            translatedStatus.substring(0, 1).uppercase(Locale.ROOT),
            translatedStatus.substring(1).lowercase(Locale.ROOT)
        ).replace('_', ' ')

        viewHolder.tvCreatedDate.text =
            PollUtils.formatDate(pollItem.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a")

        viewHolder.itemView.setOnClickListener {
            val intent = Intent(mContext, PollResultActivity::class.java)
            intent.putExtra("poll_item", pollItem)
            // This compares the displayed, already capitalized text, so a participation type of
            // "moderator" in any letter case sets the flag.
            if (viewHolder.tvParticipantType.text.toString() == "Moderator") {
                intent.putExtra("moderating", true)
            }
            mContext.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return mArrayList?.size ?: 0
    }

    /**
     * Matches the five known codes without regard to case and returns any other value unchanged.
     * It reads strings from the application context, not mContext.
     */
    fun getTranslatedStatus(status: String): String {
        var status = status
        val context = MessagingApp.getApplication().applicationContext
        if (status.equals("open", ignoreCase = true)) {
            status = context.getString(R.string.poll_status_open)
        } else if (status.equals("closed", ignoreCase = true)) {
            status = context.getString(R.string.poll_status_closed)
        } else if (status.equals("approved", ignoreCase = true)) {
            status = context.getString(R.string.poll_status_approved)
        } else if (status.equals("rejected", ignoreCase = true)) {
            status = context.getString(R.string.poll_status_rejected)
        } else if (status.equals("pending_approval", ignoreCase = true)) {
            status = context.getString(R.string.poll_status_pending_approval)
        }
        return status
    }

    fun getList(): ArrayList<PollItem>? {
        return mArrayList
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val root: View = itemView.findViewById(R.id.poll_list_root)
        val tvTitle: CATextView = itemView.findViewById(R.id.tv_title)
        val tvParticipantType: CATextView = itemView.findViewById(R.id.tv_poll_participant_type)
        val tvCreatedDate: CATextView = itemView.findViewById(R.id.tv_created_date)
        /**
         * Assigned in init, after the status date view is looked up.
         */
        val tvStatus: CATextView

        init {
            // The status date view is looked up but not kept
            val tvStatusDate: CATextView = itemView.findViewById(R.id.tv_poll_status_date)
            tvStatus = itemView.findViewById(R.id.tv_status)
        }
    }
}
