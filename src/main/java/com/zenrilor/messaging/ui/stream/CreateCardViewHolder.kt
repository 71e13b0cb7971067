/*
 * Fills one "create card" row from a RichCard and starts a poll campaign when its add button is
 * tapped. bind applies the fixed theme colors, then registers a block under the BACKGROUND
 * preference that paints the background, the button, and the card text styling. Next it shows the
 * card content, keeps the thumbnail string in data, and loads that thumbnail with Glide only when
 * richCardType is an image MIME type. The whole bind sits in one try, so any failure prints a
 * stack trace and skips the remaining steps.
 */
package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterCreateStreamCardLayoutBinding
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.poll.PollUtils

class CreateCardViewHolder(
        private val binding: AdapterCreateStreamCardLayoutBinding,
       private val fragment: StreamListFragment
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Thumbnail string from the most recent bind. The click listener reads it when the button is
     * tapped, so a recycled holder sends the latest bound value.
     */
    var data: String? = null
        private set

    fun bind(cardPreview: RichCard) {
        try {
            val binding = this.binding
            // Set initial theming on the view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                binding.addButton.background = ThemeManager.getPressedColorRippleDrawable()
            } else {
                binding.addButton.background = ThemeManager.getPressedColorShapeDrawable(binding.addButton.width, binding.addButton.height)
            }
            binding.privacyText.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            binding.previewDescription.setTextColor(ThemeManager.getTextOnBackgroundSecondary())

            // The block is registered with this binding, so the background-dependent styling
            // inside it is tied to this row's views.
            LiveViewManager.registerView(CAPreference.BACKGROUND, binding) {
                binding.root.background.setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP)

                // mutate() gives this drawable its own state, so the color filter does not tint
                // other views that share the same drawable resource.
                binding.addButton.drawable.mutate().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    binding.addButtonShadow.backgroundTintList = ThemeManager.getWhiteButtonColorStateList(itemView.context)
                }

                // A NullPointerException here is swallowed on its own, so the font and text color
                // below are still applied.
                try {
                    binding.cardText.setBackgroundResource(R.drawable.message_neutral_2)
                    binding.cardText.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.SRC_ATOP)
                } catch (e: NullPointerException) {}

                binding.cardText.setTypeface(FontManager.getFont(fragment.context, 1), Typeface.NORMAL)
                binding.cardText.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            }

            val previewTitle = cardPreview.content
            data = cardPreview.linkThumbnail
            val previewLinkTitle = cardPreview.richCardType
            binding.cardText.setText(previewTitle)
            // richCardType holds the MIME type copied from the media message. For a null or
            // non-image type, galleryPreview is left as it is.
            if (MimeType.isImage(previewLinkTitle)) {
                val requestBuilder = Glide.with(itemView.context)
                        .load(Uri.parse(data))
                        .transition(DrawableTransitionOptions.withCrossFade())
                // Both target dimensions use maxHeight, so the image is decoded to a square,
                // center-cropped, and then given rounded corners. DiskCacheStrategy.DATA caches
                // the source data instead of the transformed result.
                requestBuilder.apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(binding.galleryPreview.maxHeight, binding.galleryPreview.maxHeight)
                        .transform(CenterCrop(), RoundedCornersTransformation(itemView.context,30, 0)))
                        .into(binding.galleryPreview)
            }

            // The text is read from cardText at tap time, not from cardPreview. The fragment's
            // activity must be a CACompatActivity, otherwise the cast throws inside the listener.
            binding.addButton.setOnClickListener { PollUtils.createPollCampaign(fragment.activity as CACompatActivity, binding.cardText.text.toString(), data, true) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
