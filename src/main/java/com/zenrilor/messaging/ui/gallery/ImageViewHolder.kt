/*
 * Holds the thumbnail view and the selection overlay view of the item_attach_image layout;
 * GalleryAdapter and MediaGridAdapter both bind rows through it.
 */
package com.zenrilor.messaging.ui.gallery

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.messages.improved.R

class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.image)
    val selectedCheckmarkLayout: ImageView = itemView.findViewById(R.id.selected_checkmark_layout)

    init {
        // looked up but not kept
        val playButton: ImageView = itemView.findViewById(R.id.play_button)
    }
}
