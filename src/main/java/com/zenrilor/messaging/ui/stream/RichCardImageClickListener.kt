/*
 * Opens the image a rich card is showing in the fullscreen viewer. The drawable is written to a
 * cached file and passed as a jpg file URI with the delete_content extra set, and a short toast is
 * shown when no activity can handle the intent.
 */
package com.zenrilor.messaging.ui.stream

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.utils.ContentUtils

internal class RichCardImageClickListener(private val iv: AppCompatImageView, private val holder: StreamViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        // Open viewer
        val photoUri = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(this.iv.drawable), "temp")

        // The intent targets the app's own viewer, and its data is the cached copy rather than the
        // drawable's source.
        val intent = Intent(this.iv.context, FullscreenViewer::class.java)
        intent.setDataAndType(Uri.fromFile(photoUri), "image/jpg")
        intent.putExtra("delete_content", true)

        try {
            this.iv.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this.holder.itemView.context, this.holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
        }
    }
}
