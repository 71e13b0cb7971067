package com.zenrilor.messaging.ui.stream

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.crushh.constants.CrushhConstants.POLL_RESPONSE_STATUS_TYPE
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.HorizontalBarChart
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.QuestionsItem
import java.net.MalformedURLException
import java.util.ArrayList
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

/**
 * Builds stream card views for StreamListAdapter and asks the adapter for each position's view
 * type to choose sent or received styling.
 */
class StreamItemBinder(
    private val adapter: StreamListAdapter
) {

    /**
     * Every card click handler dereferences this with !!, so it must be set before any card is
     * tapped.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    // Builds the rich card view for one stream item: inflates the card layout and fills in its
    // thumbnail, title, content, footer, poll results and action buttons, wiring up the click
    // handlers and registering the view for live theme and background updates.
    private fun createRichCardView(
        inflater: LayoutInflater,
        richCard: RichCard,
        holder: StreamViewHolder,
        position: Int,
        conversationID: Long
    ): View {
        // Inflating against the item view gives the card LayoutParams from that parent.
        // attachToRoot is false because the card is returned, not attached here.
        val view = inflater.inflate(R.layout.rcs_rich_card, holder.itemView as ViewGroup, false /* attachToRoot */)
        // View type 0 is the received layout. Any other type counts as sent, and every colour
        // choice below then uses the sent palette (the sent bubble colour and the text-on-primary
        // colour).
        val isSent = adapter.getItemViewType(position) != 0

        // A null or an empty thumbnail link both end with the image GONE, so no space is reserved
        // for a missing image.
        if (richCard.linkThumbnail != null) {
            if (richCard.linkThumbnail.isNotEmpty()) {
                val nextView: ImageView = view.findViewById(R.id.link_thumbnail)
                // Only the top corners are rounded (radius 20, no margin). DATA caches the
                // downloaded source rather than the transformed bitmap. The transparent
                // ColorDrawable leaves the slot blank while loading.
                val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(ColorDrawable(0))
                    .error(R.drawable.ic_broken_image_black_24dp)
                    .transform(
                        FitCenter(),
                        RoundedCornersTransformation(
                            holder.itemView.context,
                            20,
                            0,
                            RoundedCornersTransformation.CornerType.TOP
                        )
                    )
                // An IllegalArgumentException while starting the header image load is ignored, so
                // the rest of the card is still built. The image view keeps whatever the layout
                // gave it.
                try {
                    Glide.with(inflater.context)
                        .load(Uri.parse(richCard.linkThumbnail))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(nextView)
                } catch (e: IllegalArgumentException) {

                }
            } else
                view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
        }

        if (richCard.title != null) {
            if (richCard.title.isNotEmpty()) {
                val nextView: CATextView = view.findViewById(R.id.link_title)
                nextView.text = richCard.title
            } else
                view.findViewById<View>(R.id.link_title).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_title).visibility = View.GONE
        }

        if (richCard.content != null) {
            if (richCard.content.isNotEmpty()) {
                val nextView: CATextView = view.findViewById(R.id.link_content)
                // Jsoup's simpleText whitelist keeps only basic inline formatting tags. Links,
                // images and other markup are removed before Html.fromHtml sees the content.
                nextView.text =
                    Html.fromHtml(Jsoup.clean(richCard.content, Whitelist.simpleText()))
            } else
                view.findViewById<View>(R.id.link_content).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_content).visibility = View.GONE
        }

        if (richCard.footer != null) {
            if (richCard.footer.isNotEmpty()) {
                // url keeps the raw footer string. Every click handler opens this raw text, never
                // the parsed or prefixed text that the footer view displays.
                val url: String? = richCard.footer
                // When a separate footerUrlAction exists, the footer is shown verbatim. Otherwise
                // it goes through MessageUtils.parseUrl, falling back to the raw footer if that
                // throws MalformedURLException.
                if (richCard.footerUrlAction.isNullOrEmpty()) {
                    try {
                        view.findViewById<CATextView>(R.id.link_footer).text =
                            MessageUtils.parseUrl(richCard.footer)
                    } catch (e: MalformedURLException) {
                        view.findViewById<CATextView>(R.id.link_footer).text =
                            url
                        e.printStackTrace()
                    }
                } else {
                    view.findViewById<CATextView>(R.id.link_footer).text =
                        richCard.footer
                }

                // Append extraData for Google News
                if (richCard.richCardExtraData != null && richCard.richCardType.equals(
                        "google_news",
                        ignoreCase = true
                    )
                ) {
                    // toString() keeps only the characters of the footer text set above, so the
                    // result is plain text. Extra data "Source" and footer "example.com" give
                    // "Source example.com". The click target stays the raw footer without the
                    // prefix.
                    view.findViewById<CATextView>(R.id.link_footer).text = String.format(
                        "%s %s",
                        richCard.richCardExtraData,
                        view.findViewById<CATextView>(R.id.link_footer).text.toString()
                    )
                }
                view.findViewById<CATextView>(R.id.link_footer)
                    .setOnClickListener {
                        // A footerUrlAction equal to the text "null" in any letter case is treated
                        // as absent, exactly like null or empty, and the raw footer is opened
                        // instead.
                        val footerUrl =
                            if (richCard.footerUrlAction.isNullOrEmpty() || richCard.footerUrlAction.equals(
                                    "null",
                                    ignoreCase = true
                                )
                            )
                                url
                            else richCard.footerUrlAction
                        // When both candidates are empty or "null", nothing opens and no analytics
                        // event is logged. The event is logged only after startActivity has
                        // returned.
                        if (!footerUrl.isNullOrEmpty() && !footerUrl.equals("null", ignoreCase = true)) {
                            holder.itemView.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(footerUrl)
                                )
                            )
                        } else {
                            return@setOnClickListener
                        }
                        // Every card click event carries the same fields: value 1, title, type,
                        // and "url" set to the raw footer. "url" holds the raw footer even when
                        // footerUrlAction was the link that was opened.
                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)

                    }
                // Whole-card click handlers are attached only here, inside the non-empty footer
                // branch. A card with no footer, or with a footer but no richCardType, never
                // reacts to taps outside its own action views.
                if (richCard.richCardType != null) {

                    if (richCard.richCardType.equals("stream_card_type", ignoreCase = true)) {
                        view.setOnClickListener {
                            // Actions are checked in list order. Within one action, a web URL is
                            // checked first, then a call number, then a message number. The first
                            // action with any of the three is answered and the loop stops, so
                            // later actions are never reached.
                            for (actions in richCard.actions) {
                                val urlAction = actions.urlToWebAction
                                if (!urlAction.isNullOrEmpty()) {
                                    onCampaignAnswered(
                                        actions,
                                        POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                        richCard,
                                        holder
                                    )
                                    break
                                }
                                val numberToCallAction = actions.numberToCallAction
                                if (!numberToCallAction.isNullOrEmpty()) {
                                    onCampaignAnswered(
                                        actions,
                                        POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                        richCard,
                                        holder
                                    )
                                    break
                                }
                                val numberToMessageAction =
                                    actions.numberToMessageAction
                                if (!numberToMessageAction.isNullOrEmpty()) {
                                    onCampaignAnswered(
                                        actions,
                                        POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                        richCard,
                                        holder
                                    )
                                    break
                                }
                            }
                            // Unlike the poll and generic handlers, this event is logged even when
                            // no action had a target and nothing was answered.
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    } else if (richCard.richCardExtraData2 != null && richCard.richCardType.equals(
                            "poll_result_type",
                            ignoreCase = true
                        ) || richCard.richCardExtraData != null && richCard.richCardType.equals(
                            "poll_result_type_free_text",
                            ignoreCase = true
                        )
                    ) {
                        // && binds tighter than ||, so this branch takes two cases:
                        // poll_result_type with extraData2 set, or poll_result_type_free_text with
                        // extraData set. A poll card missing its field falls to the generic footer
                        // handler below.
                        view.setOnClickListener {
                            val localIntent =
                                Intent(
                                    holder.itemView.context,
                                    PollResultActivity::class.java
                                )
                            // The two poll types keep the PollItem JSON in different fields:
                            // extraData2 for poll_result_type and extraData for the free-text
                            // type. The on-card rendering further down reads them the other way
                            // round. Bar-chart choices come from extraData and the free text from
                            // extraData2, so each field holds a different shape per type.
                            val pollItemData: PollItem
                            if (richCard.richCardExtraData2 != null && richCard.richCardType.equals(
                                    "poll_result_type",
                                    ignoreCase = true
                                )
                            ) {
                                pollItemData = Gson().fromJson(
                                    richCard.richCardExtraData2,
                                    PollItem::class.java
                                )
                            } else if (richCard.richCardExtraData != null && richCard.richCardType.equals(
                                    "poll_result_type_free_text",
                                    ignoreCase = true
                                )
                            ) {
                                pollItemData = Gson().fromJson(
                                    richCard.richCardExtraData,
                                    PollItem::class.java
                                )
                            } else
                                return@setOnClickListener
                            // PollResultActivity receives the parsed poll under the "poll_item"
                            // extra.
                            localIntent.putExtra("poll_item", pollItemData)
                            holder.itemView.context.startActivity(localIntent)
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    } else {
                        view.setOnClickListener {
                            // Same priority as the footer handler: a real footerUrlAction first,
                            // then the raw footer, with the literal "null" counting as missing for
                            // both. Nothing is logged when neither is usable.
                            if (!richCard.footerUrlAction.isNullOrEmpty() && richCard.footerUrlAction != null && !richCard.footerUrlAction.equals(
                                    "null",
                                    ignoreCase = true
                                )
                            ) {
                                holder.itemView.context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(richCard.footerUrlAction)
                                    )
                                )
                            } else if (!(url.isNullOrEmpty() || url.equals("null", ignoreCase = true))) {
                                holder.itemView.context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url)
                                    )
                                )
                            } else {
                                return@setOnClickListener
                            }
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    }
                }

            } else
                view.findViewById<View>(R.id.link_footer).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_footer).visibility = View.GONE
        }

        // Any non-null header field keeps the card visible, even an empty one. A card whose only
        // header field is an empty title is shown with all three header views GONE. Only when
        // thumbnail, title and content are all null is the card hidden, at the very end, after all
        // of it has been built.
        val campaignWithMedia = richCard.linkThumbnail != null || richCard.title != null ||
                richCard.content != null
        // The bar chart needs poll_result_type and an extraData that is a non-empty QuestionsItem
        // JSON object with a choices list. The bars go into action_container before any action
        // rows, so they sit above them.
        if (richCard.richCardType != null && richCard.richCardType.equals(
                "poll_result_type",
                ignoreCase = true
            ) && richCard.richCardExtraData != null
        ) {
            val response = Gson().fromJson(
                richCard.richCardExtraData,
                QuestionsItem::class.java
            )

            // sortWith reorders response.choices in place, and the sort is stable. Choices with
            // equal percentages keep the order in which they arrived, and the comparator puts
            // larger percentages first.
            var questions: ArrayList<ChoicesItem> = response.choices
            // Most chosen answers first
            questions.sortWith(Comparator { first, second ->
                second.choicePercent.compareTo(first.choicePercent)
            })
            // Only the top three choices are shown; the rest are summed up as "Others"
            if (questions.size > 4) {
                // Four or fewer choices are all shown as they are; "Others" appears only from five
                // choices on. For percents 40, 25, 15, 10, 6 and 4, the bars show 40, 25 and 15,
                // and Others gets 10 + 6 + 4 = 20 added to a new ChoicesItem's own values.
                val od = ArrayList(questions.subList(0, 3))
                val othersAnswer = ChoicesItem()
                othersAnswer.choiceText = "Others"
                for (j in 3 until questions.size) {
                    // Count and percent are both summed, so the Others bar shows the combined
                    // share of every choice past the third.
                    othersAnswer.choiceCount += questions[j].choiceCount
                    othersAnswer.choicePercent += questions[j].choicePercent
                }
                od.add(othersAnswer)

                questions = od
            }

            for (choice in questions) {

                val padding =
                    holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
                val margin =
                    holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)

                val barChart = HorizontalBarChart(holder.itemView.context)

                val option = choice.choiceText
                val percent = choice.choicePercent
                // String.format uses the device's default locale. 42.5 therefore appears as "Yes
                // (42.5%)" or "Yes (42,5%)" depending on the locale, and the doubled % prints a
                // literal percent sign.
                barChart.text = String.format("%s (%.1f%%)", option, percent)
                // The filled and unfilled parts are a lightened and a darkened version of the same
                // bubble colour, so the bar follows whichever bubble theme the card sits in.
                barChart.progressColor = ColorUtils.lighten(
                    if (isSent)
                        ThemeManager.getSentBubbleColor()
                    else
                        ThemeManager.getReceivedBubbleColor()
                )
                barChart.unfilledSectionColor = ColorUtils.darken(
                    if (isSent)
                        ThemeManager.getSentBubbleColor()
                    else
                        ThemeManager.getReceivedBubbleColor()
                )
                barChart.setTextColor(
                    if (isSent)
                        ThemeManager.getTextOnColorPrimary()
                    else
                        ThemeManager.getTextOnBackgroundPrimary()
                )
                // toInt() truncates rather than rounds, so a choice at 42.9 percent fills the bar
                // only to 42.
                barChart.progress =
                    percent.toInt()

                barChart.setPadding(padding, padding, padding, padding)

                val actionContainer =
                    view.findViewById<LinearLayout>(R.id.action_container)
                // -1 is MATCH_PARENT and -2 is WRAP_CONTENT throughout this method. Each bar spans
                // the full width at a fixed 25dp height.
                val container = LinearLayout.LayoutParams(
                    -1,
                    Units.dpToPx(holder.itemView.context, 25),
                    1.0f
                )
                container.gravity = Gravity.START
                container.setMargins(margin, margin, margin, margin)
                actionContainer.addView(barChart, container)
            }
        }



        if (richCard.richCardType != null && richCard.richCardType.equals(
                "poll_result_type_free_text",
                ignoreCase = true
            ) && richCard.richCardExtraData2 != null
        ) {

            // Free-text results show extraData2 as plain, unparsed text. When this branch runs,
            // the card's actions are not rendered at all. A free-text card without extraData2
            // falls through to the action rows instead.
            val extraData = richCard.richCardExtraData2

            val padding =
                holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
            val margin =
                holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)
            val freeTextView = CATextView(holder.itemView.context)

            freeTextView.text = extraData
            freeTextView.setPadding(padding, padding, padding, padding)
            freeTextView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            freeTextView.setTextColor(
                if (isSent)
                    ThemeManager.getTextOnColorPrimary()
                else
                    ThemeManager.getTextOnBackgroundPrimary()
            )

            val actionContainer =
                view.findViewById<LinearLayout>(R.id.action_container)
            // WRAP_CONTENT height lets long free-text answers wrap onto several lines instead of
            // being clipped like the 25dp bars.
            val container = LinearLayout.LayoutParams(
                -1,
                -2,
                1.0f
            )
            container.gravity = Gravity.START
            container.setMargins(margin, margin, margin, margin)
            actionContainer.addView(freeTextView, container)
        } else if (richCard.actions != null && !richCard.actions.isEmpty()) {
            // Slots are located with indexOf, which returns the first equal action, so equal
            // actions share one slot. Each text view is stored, configured and attached within the
            // same iteration, so a later overwrite of the slot does not touch an earlier row.
            val richCardActionText = arrayOfNulls<CATextView>(richCard.actions.size)
            // A single action with a non-empty thumbnailLink switches every row to the thumbnail
            // layout. Rows without a thumbnail then get an icon or an empty image, so all rows
            // still have two children.
            var hasThumbnail = false
            richCard.actions.forEach { thumbnail ->
                if (!hasThumbnail) {
                    hasThumbnail = thumbnail.thumbnailLink?.let { thumbnailLink ->
                        return@let thumbnailLink.isNotEmpty()
                    } ?: false
                }
            }

            val container: LinearLayout =
                view.findViewById(R.id.action_container)
            val padding =
                holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
            // In the thumbnail layout, web rows put the label left of the thumbnail and all other
            // rows put the image first. The icon layout in the else branch always puts the icon
            // first.
            if (hasThumbnail) {
                richCard.actions.forEach { thumbnail ->
                    if (!thumbnail.urlToWebAction.isNullOrEmpty()) {

                        // Zero height with weight 1 makes rows share the container's height
                        // equally in a vertical LinearLayout, instead of each row sizing to its
                        // content.
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        // generateViewId returns ids that cannot clash with resource ids, so these
                        // built rows never collide with views from the inflated layout.
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(thumbnail)] =
                            CATextView(holder.itemView.context)
                        // textAction must not be empty, because substring(0, 1) throws on an empty
                        // string. Only the first character is upper-cased, so "visit site" becomes
                        // "Visit site". Locale.ROOT gives the same result on every device.
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.text =
                            String.format(
                                "%s%s",
                                thumbnail.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                thumbnail.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setOnClickListener {
                            onCampaignAnswered(
                                thumbnail,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val url = thumbnail.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            // The image is decoded at up to 300dp square and then fitted and
                            // rounded with radius 10. The 100dp box it is placed in scales it down
                            // further.
                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            // An IllegalArgumentException while starting the load is ignored, so
                            // one bad link never stops the remaining rows from being built. The
                            // image view is still added, empty.
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            // Tapping a thumbnail goes to ThumbnailClickListener and does not
                            // answer the campaign. In this row only the label answers the action.
                            img.setOnClickListener(ThumbnailClickListener(img, holder))
                            val p1 =
                                LinearLayout.LayoutParams(
                                    Units.dpToPx(holder.itemView.context, 100),
                                    Units.dpToPx(holder.itemView.context, 100)
                                )
                            val p2 =
                                LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            // The label is added before the image, so web rows show the text left
                            // of the thumbnail.
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            rowView.addView(img, p1)
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(-2, -2)
                            val p2 = LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)
                            img.setImageDrawable(
                                ContextCompat.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_browser_01
                                )
                            )
                            // mutate() gives this view its own drawable state. Without it, the
                            // colour filter would also tint other uses of ic_browser_01 that share
                            // the same loaded state. SRC_ATOP keeps the icon's shape and paints it
                            // in the text colour.
                            img.drawable.mutate().setColorFilter(
                                if (isSent)
                                    ThemeManager.getTextOnColorPrimary()
                                else
                                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                            )
                            // The icon and the label answer with the same action, so either one
                            // can be tapped.
                            img.setOnClickListener {
                                onCampaignAnswered(
                                    thumbnail,
                                    POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                    richCard,
                                    holder
                                )
                            }
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    } else if (!thumbnail.numberToCallAction.isNullOrEmpty()) {

                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(thumbnail)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.text =
                            String.format(
                                "%s%s",
                                thumbnail.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                thumbnail.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setOnClickListener {
                            onCampaignAnswered(
                                thumbnail,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val url = thumbnail.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            img.setOnClickListener(ThumbnailClickListener(img, holder))
                            // Unlike the web, message and generic rows, the call thumbnail is
                            // WRAP_CONTENT rather than a fixed 100dp box, so it takes the size of
                            // the loaded image.
                            val p1 =
                                LinearLayout.LayoutParams(-2, -2)
                            val p2 =
                                LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(-2, -2)
                            val p2 = LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)
                            img.setImageDrawable(
                                ContextCompat.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_call
                                )
                            )
                            img.drawable.mutate().setColorFilter(
                                if (isSent)
                                    ThemeManager.getTextOnColorPrimary()
                                else
                                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                            )
                            img.setOnClickListener {
                                onCampaignAnswered(
                                    thumbnail,
                                    POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                    richCard,
                                    holder
                                )
                            }
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    } else if (!thumbnail.numberToMessageAction.isNullOrEmpty()) {
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(thumbnail)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.text =
                            String.format(
                                "%s%s",
                                thumbnail.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                thumbnail.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setOnClickListener {
                            onCampaignAnswered(
                                thumbnail,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val url = thumbnail.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            img.setOnClickListener(ThumbnailClickListener(img, holder))
                            val p1 =
                                LinearLayout.LayoutParams(
                                    Units.dpToPx(holder.itemView.context, 100),
                                    Units.dpToPx(holder.itemView.context, 100)
                                )
                            val p2 =
                                LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(-2, -2)
                            val p2 = LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)
                            img.setImageDrawable(
                                ContextCompat.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_chat
                                )
                            )
                            img.drawable.mutate().setColorFilter(
                                if (isSent)
                                    ThemeManager.getTextOnColorPrimary()
                                else
                                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                            )
                            img.setOnClickListener {
                                onCampaignAnswered(
                                    thumbnail,
                                    POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                    richCard,
                                    holder
                                )
                            }
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    } else {
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(thumbnail)] =
                            CATextView(holder.itemView.context)
                        // This branch upper-cases with the default locale, unlike the others. In a
                        // Turkish locale, "info" therefore becomes "İnfo" here but "Info" in the
                        // other branches.
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.text =
                            String.format(
                                "%s%s",
                                thumbnail.textAction.substring(0, 1)
                                    .uppercase(Locale.getDefault()),
                                thumbnail.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        richCardActionText[richCard.actions.indexOf(thumbnail)]?.setOnClickListener {
                            onCampaignAnswered(
                                thumbnail,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val url = thumbnail.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            img.setOnClickListener(ThumbnailClickListener(img, holder))
                            val p1 =
                                LinearLayout.LayoutParams(
                                    Units.dpToPx(holder.itemView.context, 100),
                                    Units.dpToPx(holder.itemView.context, 100)
                                )
                            val p2 =
                                LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(-2, -2)
                            val p2 = LinearLayout.LayoutParams(-2, -2)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            // The empty image stands in for an icon, so this label lines up with
                            // rows that have one.
                            rowView.addView(AppCompatImageView(holder.itemView.context), p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(thumbnail)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    }
                }

                // The extra answer rows all pass actions[0]. The enclosing non-empty check
                // guarantees that element exists.
                if (!richCard.isShowChoicesOnly) {

                    val container2Parameter =
                        LinearLayout.LayoutParams(-1, 0, 1.0f)
                    container2Parameter.gravity = Gravity.CENTER


                    val container1P1 =
                        LinearLayout.LayoutParams(-2, -2)
                    val container1P2 =
                        LinearLayout.LayoutParams(-2, -2)
                    container1P1.gravity = Gravity.CENTER
                    container1P2.gravity = Gravity.CENTER


                    val container2 =
                        LinearLayout(holder.itemView.context)
                    container2.orientation = LinearLayout.HORIZONTAL
                    container2.gravity = Gravity.CENTER
                    container2.id =
                        View.generateViewId()
                    container.addView(container2, container2Parameter)


                    //Capture All
                    val captureAll = CATextView(holder.itemView.context)
                    captureAll.type = 2
                    captureAll.setText(R.string.non_above)
                    captureAll.gravity = Gravity.CENTER
                    captureAll.setPadding(padding, padding, padding, padding)
                    captureAll.isFocusable = true
                    captureAll.isClickable = true
                    captureAll.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // Answers with status CUSTOM. The action passed is always actions[0], not any
                    // option the user picked.
                    captureAll.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.CUSTOM,
                            richCard,
                            holder
                        )
                    }
                    container2.addView(captureAll, container1P2)
                    container2.addView(
                        AppCompatImageView(
                            holder.itemView.context
                        ), container1P1
                    )

                    //Skip
                    val container3Parameter =
                        LinearLayout.LayoutParams(-1, 0, 1.0f)
                    container3Parameter.gravity =
                        Gravity.CENTER


                    val container3P1 =
                        LinearLayout.LayoutParams(-2, -2)
                    val container3P2 =
                        LinearLayout.LayoutParams(-2, -2)
                    container3P1.gravity = Gravity.CENTER
                    container3P2.gravity = Gravity.CENTER


                    val container3 =
                        LinearLayout(holder.itemView.context)
                    container3.orientation =
                        LinearLayout.HORIZONTAL
                    container3.gravity = Gravity.CENTER
                    container3.id =
                        View.generateViewId()

                    val skip = CATextView(holder.itemView.context)
                    skip.type = 2
                    skip.setText(R.string.skip_mei_message)
                    skip.gravity = 4
                    skip.setPadding(padding, padding, padding, padding)
                    skip.isFocusable = true
                    skip.isClickable = true
                    skip.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // Answers with status SKIPPED, again carried by actions[0].
                    skip.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.SKIPPED,
                            richCard,
                            holder
                        )
                    }
                    container3.addView(skip, container3P2)
                    // The blank image after the label keeps the same two-child shape as the action
                    // rows.
                    container3.addView(
                        AppCompatImageView(
                            holder.itemView.context
                        ), container3P1
                    )
                    container.addView(container3, container3Parameter)


                    //Share

                    if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        // The share row appears only for a logged-in user. It reuses
                        // container2Parameter, container1P1 and container1P2 from the "none of the
                        // above" row. Those LayoutParams objects are shared, so editing one
                        // changes both rows.
                        val container4 =
                            LinearLayout(holder.itemView.context)
                        container4.orientation =
                            LinearLayout.HORIZONTAL
                        container4.gravity = Gravity.CENTER
                        container4.id =
                            View.generateViewId()


                        val share = CATextView(holder.itemView.context)
                        share.type = 2
                        share.text =
                            holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                        share.gravity = 4
                        share.setPadding(padding, padding, padding, padding)
                        share.isFocusable = true
                        share.isClickable = true
                        share.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        share.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        val imageView = AppCompatImageView(holder.itemView.context)
                        imageView.setPadding(padding, padding, padding, padding)
                        imageView.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_share
                            )
                        )
                        imageView.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        imageView.setOnClickListener {
                            // Only the share answers pass conversationID; every other answer call
                            // leaves it out.
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        share.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        // The share row puts the icon before the label, the reverse of the "none
                        // of the above" and skip rows.
                        container4.addView(imageView, container1P1)
                        container4.addView(share, container1P2)
                        container.addView(container4, container2Parameter)
                    }
                }

            } else {
                // In the icon layout, each row has a tinted icon for its kind (browser, call or
                // chat) left of its label. An action with none of the three targets is added as a
                // bare label, without a row.
                richCard.actions.forEach { action ->
                    if (!action.urlToWebAction.isNullOrEmpty()) {
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        val p1 = LinearLayout.LayoutParams(-2, -2)
                        val p2 = LinearLayout.LayoutParams(-2, -2)
                        p1.gravity = Gravity.CENTER
                        p2.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val img = AppCompatImageView(holder.itemView.context)
                        img.setPadding(padding, padding, padding, padding)
                        img.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_browser_01
                            )
                        )
                        img.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        img.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        rowView.addView(img, p1)
                        rowView.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            p2
                        )
                        container.addView(rowView, parameter)
                    } else if (!action.numberToCallAction.isNullOrEmpty()) {
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        val p1 = LinearLayout.LayoutParams(-2, -2)
                        val p2 = LinearLayout.LayoutParams(-2, -2)
                        p1.gravity = Gravity.CENTER
                        p2.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val img = AppCompatImageView(holder.itemView.context)
                        img.setPadding(padding, padding, padding, padding)
                        img.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_call
                            )
                        )
                        img.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        img.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        rowView.addView(img, p1)
                        rowView.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            p2
                        )
                        container.addView(rowView, parameter)
                    } else if (!action.numberToMessageAction.isNullOrEmpty()) {
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        val p1 = LinearLayout.LayoutParams(-2, -2)
                        val p2 = LinearLayout.LayoutParams(-2, -2)
                        p1.gravity = Gravity.CENTER
                        p2.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val img = AppCompatImageView(holder.itemView.context)
                        img.setPadding(padding, padding, padding, padding)
                        img.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_chat
                            )
                        )
                        img.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        img.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        rowView.addView(img, p1)
                        rowView.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            p2
                        )
                        container.addView(rowView, parameter)
                    } else {
                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val parameter =
                            LinearLayout.LayoutParams(-1, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        // The bare label takes the same weighted slot a full row would, so it gets
                        // an equal share of the height.
                        container.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            parameter
                        )
                    }
                }

                if (!richCard.isShowChoicesOnly) {
                    //Capture All
                    val captureAll = CATextView(holder.itemView.context)
                    captureAll.type = 2
                    captureAll.setText(R.string.non_above)
                    captureAll.gravity = 4
                    captureAll.setPadding(padding, padding, padding, padding)
                    captureAll.isFocusable = true
                    captureAll.isClickable = true
                    captureAll.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    captureAll.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.CUSTOM,
                            richCard,
                            holder
                        )
                    }
                    captureAll.setTextColor(
                        if (isSent)
                            ThemeManager.getTextOnColorPrimary()
                        else
                            ThemeManager.getTextOnBackgroundPrimary()
                    )
                    // The "none of the above", skip and share rows all use this one LayoutParams
                    // instance.
                    val parameter =
                        LinearLayout.LayoutParams(-1, 0, 1.0f)
                    parameter.gravity = Gravity.CENTER
                    container.addView(captureAll, parameter)

                    //Skip
                    val skip = CATextView(holder.itemView.context)
                    skip.type = 2
                    skip.setText(R.string.skip_mei_message)
                    skip.gravity = 4
                    skip.setPadding(padding, padding, padding, padding)
                    skip.isFocusable = true
                    skip.isClickable = true
                    skip.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    skip.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.SKIPPED,
                            richCard,
                            holder
                        )
                    }
                    skip.setTextColor(
                        if (isSent)
                            ThemeManager.getTextOnColorPrimary()
                        else
                            ThemeManager.getTextOnBackgroundPrimary()
                    )
                    container.addView(skip, parameter)

                    // The share row's image and label share p1 and p2.
                    val p1 = LinearLayout.LayoutParams(-2, -2)
                    val p2 = LinearLayout.LayoutParams(-2, -2)
                    p1.gravity = Gravity.CENTER
                    p2.gravity = Gravity.CENTER

                    //Share
                    if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        val shareRow =
                            LinearLayout(holder.itemView.context)
                        shareRow.orientation = LinearLayout.HORIZONTAL
                        shareRow.gravity = Gravity.CENTER
                        shareRow.id =
                            View.generateViewId()

                        val share = CATextView(holder.itemView.context)
                        share.type = 2
                        share.text =
                            holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                        share.gravity = 4
                        share.setPadding(padding, padding, padding, padding)
                        share.isFocusable = true
                        share.isClickable = true
                        share.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        share.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        val imageView = AppCompatImageView(holder.itemView.context)
                        imageView.setPadding(padding, padding, padding, padding)
                        imageView.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_share
                            )
                        )
                        imageView.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        imageView.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        share.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        shareRow.addView(imageView, p1)
                        shareRow.addView(share, p2)
                        container.addView(shareRow, parameter)
                    }
                }
            }
        } else {
            // Reached when the card has no actions and is not a free-text result. Only the share
            // row can appear, and only for a logged-in user.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                val container2Parameter =
                    LinearLayout.LayoutParams(-1, 0, 1.0f)
                container2Parameter.gravity = Gravity.CENTER

                val container1P1 =
                    LinearLayout.LayoutParams(-2, -2)
                val container1P2 =
                    LinearLayout.LayoutParams(-2, -2)
                container1P1.gravity = Gravity.CENTER
                container1P2.gravity = Gravity.CENTER


                val container =
                    view.findViewById<LinearLayout>(R.id.action_container)
                val padding =
                    holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)


                val container2 =
                    LinearLayout(holder.itemView.context)
                container2.orientation = LinearLayout.HORIZONTAL
                container2.gravity = Gravity.CENTER
                container2.id =
                    View.generateViewId()

                val share = CATextView(holder.itemView.context)
                share.type = 2
                share.text =
                    holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                share.gravity = 4
                share.setPadding(padding, padding, padding, padding)
                share.isFocusable = true
                share.isClickable = true
                share.textAlignment = View.TEXT_ALIGNMENT_CENTER
                share.setTextColor(
                    if (isSent)
                        ThemeManager.getTextOnColorPrimary()
                    else
                        ThemeManager.getTextOnBackgroundPrimary()
                )

                val imageView = AppCompatImageView(holder.itemView.context)
                imageView.setPadding(padding, padding, padding, padding)
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context,
                        R.drawable.ic_share
                    )
                )
                imageView.drawable.mutate().setColorFilter(
                    if (isSent)
                        ThemeManager.getTextOnColorPrimary()
                    else
                        ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                )
                // No action exists here, so these share answers pass null instead of actions[0].
                imageView.setOnClickListener {
                    onCampaignAnswered(
                        null,
                        POLL_RESPONSE_STATUS_TYPE.SHARED,
                        richCard,
                        holder,
                        conversationID
                    )
                }
                share.setOnClickListener {
                    onCampaignAnswered(
                        null,
                        POLL_RESPONSE_STATUS_TYPE.SHARED,
                        richCard,
                        holder,
                        conversationID
                    )
                }
                container2.addView(imageView, container1P1)
                container2.addView(share, container1P2)
                container.addView(container2, container2Parameter)
            }
        }

        // Visibility is decided only now, after every row and listener has been built, so hidden
        // cards still pay the full build cost.
        view.visibility = if (campaignWithMedia) View.VISIBLE else View.GONE

        // Background and theme preference changes reach the card through these updaters. isSent
        // lets them pick the sent or received palette again.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND,
            holder.itemView,
            ViewBackgroundUpdater(view, isSent)
        )
        LiveViewManager.registerView(
            CAPreference.THEME,
            holder.itemView,
            ViewThemeUpdater(view, isSent)
        )

        return view
    }
}
