/*
 * Shows media messages as a grid with drag selection. Each Message is wrapped in a MediaMessage
 * that holds a selection flag, rows are drawn according to MIME type, and taps and long presses go
 * to an optional MediaSelectedListener. The drag-select library marks rows through setSelected,
 * which updates the flag and rebinds the row so its overlay follows.
 */
package com.zenrilor.messaging.ui.gallery

import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.dragselectrecyclerview.IDragSelectAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message

class MediaGridAdapter(
        mediaMessages: List<Message>, private val callback: MediaSelectedListener?
) : RecyclerView.Adapter<ImageViewHolder>(), IDragSelectAdapter {
    /**
     * Wrapped once at construction, so selection lives on these wrappers and not on the messages.
     */
    var messages: List<MediaMessage> = mediaMessages.map { MediaMessage(it) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_attach_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val uri = Uri.parse(messages[position].message.data)
        val mimeType = messages[position].message.mimeType

        // A tap reports the whole list with the holder's current adapterPosition, while a long
        // press reports the bound position to onStartDrag. With a null callback both do nothing,
        // but the long press is still consumed.
        holder.image.setOnClickListener {
            callback?.onSelected(messages, holder.adapterPosition)
        }
        holder.image.setOnLongClickListener {
            callback?.onStartDrag(position)
            true
        }

        if (messages[position].selected) {
            holder.selectedCheckmarkLayout.setBackgroundColor(Color.BLACK)
            holder.selectedCheckmarkLayout.alpha = .3f
            holder.selectedCheckmarkLayout.visibility = View.VISIBLE
        } else {
            holder.selectedCheckmarkLayout.visibility = View.GONE
        }

        // A recycled holder may still carry a pending Glide load or the white tint from the
        // contact and file branches, so both are cleared before the new item is drawn.
        holder.image.setBackgroundColor(Color.TRANSPARENT)
        Glide.with(holder.image.context).clear(holder.image)
        holder.image.clearColorFilter()
        if (uri != null && mimeType != null && mimeType.startsWith("image/")) {
            Glide.with(holder.image.context)
                    .load(uri)
                    .apply(RequestOptions().centerCrop())
                    .into(holder.image)
        } else if (uri != null && mimeType != null && mimeType.startsWith("audio/")) {
            Glide.with(holder.itemView.context)
                    .load(uri)
                    .apply(RequestOptions().error(R.drawable.ic_audio).placeholder(R.drawable.ic_audio))
                    .into(holder.image)
        } else if (uri != null && mimeType != null && mimeType.startsWith("video/")) {
            Glide.with(holder.image.context)
                    .load(uri)
                    .apply(RequestOptions().centerCrop())
                    .into(holder.image)
        } else if (uri != null && mimeType != null && MimeType.isVcard(mimeType) == true) {
            holder.image.setImageResource(R.drawable.ic_contacts)
            holder.image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        } else {
            holder.image.setImageResource(R.drawable.ic_attach_file_black_24dp)
            holder.image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun setSelected(index: Int, selected: Boolean) {
        messages[index].selected = selected;
        notifyItemChanged(index)
    }

    /**
     * Every index can be drag-selected.
     */
    override fun isIndexSelectable(index: Int): Boolean {
        return true
    }
}
