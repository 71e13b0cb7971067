/*
 * Shows files from a LiveData list of path-and-flag tuples as a grid, drawing video files as a
 * thumbnail under a tinted play icon and loading other files through Glide. A long press toggles
 * an item and turns select mode on; while select mode is on, a tap also toggles instead of opening
 * the file in FullscreenViewer. toggleSelect only turns select mode and the menu items on, and
 * disabledSelectModeIfNoneSelected turns them off once nothing is selected, so each call site runs
 * them in that order. Selected files can be deleted from disk or shared as FileProvider content
 * URIs, and both actions clear the selection.
 */
package com.zenrilor.messaging.ui.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.core.view.iterator
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.utils.bitmapOverlayToCenter
import java.io.File
import java.io.IOException

/**
 * Every method reads galleryList.value with !!, so the LiveData must hold a list before the
 * adapter is bound or used.
 */
class GalleryAdapter(
    val context: Context,
    private var galleryList: MutableLiveData<List<GalleryTuple>>
) : RecyclerView.Adapter<ImageViewHolder>() {
    /**
     * Set by the caller. Its items are enabled on a selection and disabled once none remains, and
     * it must be non-null before any selection, delete or share because it is dereferenced with
     * !!.
     */
    var pMenu: Menu? = null
    /**
     * Changed only inside this class: it is true after an item is selected and false once no tuple
     * is selected, and it decides whether a tap selects or opens.
     */
    var selectMode: Boolean = false
        private set

    /**
     * Scans every tuple. If none is selected, it leaves select mode and disables each menu item;
     * otherwise it changes nothing.
     */
    fun disabledSelectModeIfNoneSelected() {
        if (!galleryList.value!!.map { it.isSelected }.contains(true)) {
            selectMode = false
            for (item in pMenu!!) {
                item.isEnabled = false
            }
        }
    }

    /**
     * Flips the flag of item i and redraws this holder's overlay directly, without
     * notifyItemChanged. Deselecting only hides the overlay and leaves ending select mode to
     * disabledSelectModeIfNoneSelected.
     */
    fun toggleSelect(viewHolder: ImageViewHolder, i: Int) {
        galleryList.value!![i].isSelected = !galleryList.value!![i].isSelected
        if (galleryList.value!![i].isSelected) {
            viewHolder.selectedCheckmarkLayout.setBackgroundColor(Color.BLACK)
            viewHolder.selectedCheckmarkLayout.alpha = .3f

            viewHolder.selectedCheckmarkLayout.visibility = View.VISIBLE
            selectMode = true
            for (item in pMenu!!) {
                item.isEnabled = true
            }
        } else {
            viewHolder.selectedCheckmarkLayout.visibility = View.GONE
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_attach_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ImageViewHolder, position: Int) {
        val filePath = galleryList.value!![position].filePath
        val file = File(filePath)
        val image = Uri.fromFile(file)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)

        // Holders are recycled, so background is reset and overlay follows the item's selection
        // before the new item is drawn.
        viewHolder.image.setBackgroundColor(Color.TRANSPARENT)
        if (galleryList.value!![position].isSelected) {
            viewHolder.selectedCheckmarkLayout.setBackgroundColor(Color.BLACK)
            viewHolder.selectedCheckmarkLayout.alpha = .3f
            viewHolder.selectedCheckmarkLayout.visibility = View.VISIBLE
        } else {
            viewHolder.selectedCheckmarkLayout.visibility = View.GONE
        }

        // videos show a thumbnail with a play icon drawn on top
        if (mimeType?.startsWith("video/") == true) {
            // From API 29 the File and Size overload is used; it throws IOException on an
            // unreadable file, which falls back to null here. Older versions take the path and the
            // micro thumbnail kind. A null thumbnail skips the overlay, and null is handed to
            // Glide.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ThumbnailUtils.createVideoThumbnail(file, Size(96, 96), null)
                } catch (e: IOException) {
                    null
                }
            } else {
                ThumbnailUtils.createVideoThumbnail(
                    file.absolutePath,
                    MediaStore.Images.Thumbnails.MICRO_KIND
                )
            }
            val imageViewPlay = ImageView(context)
            imageViewPlay.setImageResource(R.drawable.ic_play_circle_filled)

            // The play icon is tinted with the received bubble color, turned into a bitmap and
            // passed with the thumbnail to bitmapOverlayToCenter.
            imageViewPlay.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
            val bitmapPlay = ImageUtils.drawableToBitmap(imageViewPlay.drawable)

            Glide.with(viewHolder.image.context)
                .load(bitmap?.let { bitmapOverlayToCenter(it, bitmapPlay) })
                .apply(RequestOptions().centerCrop())
                .into(viewHolder.image)
        } else {
            Glide.with(viewHolder.image.context)
                .load(image)
                .apply(RequestOptions().centerCrop())
                .into(viewHolder.image)
        }

        // The listeners capture this bind's position and holder. In select mode a tap toggles the
        // item and then rechecks whether anything is still selected; otherwise the file URI and
        // its extension-based MIME type are sent to FullscreenViewer.
        viewHolder.image.setOnClickListener {
            if (selectMode) {
                toggleSelect(viewHolder, position)
                disabledSelectModeIfNoneSelected()
            } else {
                val intentImage = Intent(context, FullscreenViewer::class.java)
                intentImage.setDataAndType(image, mimeType)
                context.startActivity(intentImage)
            }
        }
        // A long press always toggles, so it can either enter select mode or deselect an item.
        // Returning true consumes the event, so no click follows.
        viewHolder.image.setOnLongClickListener {

            toggleSelect(viewHolder, position)
            disabledSelectModeIfNoneSelected()
            true
        }


    }

    override fun getItemCount(): Int {
        return galleryList.value!!.size
    }


    /**
     * Files that fail to delete are only logged. They are still dropped from the list, because the
     * filter below removes every selected tuple regardless.
     */
    fun deleteSelected() {
        for (tuple in galleryList.value!!) {
            if (tuple.isSelected) {
                val didDelete = File(tuple.filePath).delete()
                if (!didDelete) Log.e(
                    GalleryAdapter::class.java.simpleName,
                    "${tuple.filePath} cannot be deleted!"
                )
            }
        }

        // Setting the LiveData value notifies its observers and must happen on the main thread.
        // After the filter no tuple is selected, so the next call ends select mode and disables
        // the menu.
        galleryList.value = galleryList.value!!.filter { !it.isSelected }
        disabledSelectModeIfNoneSelected()
        notifyDataSetChanged()
    }


    fun shareSelected(pActivity: Activity) {
        val intent = Intent()

        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        val urisToShare: ArrayList<Uri> = ArrayList(galleryList.value!!.filter { it.isSelected }
            .map { File(it.filePath) }
            .map {
                FileProvider.getUriForFile(
                    pActivity, "com.zenrilor.messages.improved.provider", it
                )
            })

        // Built from the same filter in the same order, so MIME type i belongs to URI i. An
        // unknown extension yields null.
        val mimeTypesOfUrisToShare =
            ArrayList(galleryList.value!!.filter { it.isSelected }.map { it.filePath }
                .map { MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(it).extension) })

        // With nothing selected, it returns before touching the intent or the selection.
        if (urisToShare.size <= 0) return

        //Share single item or multiple items
        if (urisToShare.size > 1) {
            intent.action = Intent.ACTION_SEND_MULTIPLE
            @Suppress("UNCHECKED_CAST")
            intent.type = combineMimeTypes(mimeTypesOfUrisToShare.toList() as List<String>)
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisToShare)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        } else {
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, urisToShare[0])
            intent.type = mimeTypesOfUrisToShare[0]
        }

        //reset every selection to false before sharing
        galleryList.value!!.forEachIndexed { i, galleryTuple ->
            galleryTuple.isSelected = false
            notifyItemChanged(i)
        }

        disabledSelectModeIfNoneSelected()
        val chooser = Intent.createChooser(intent, "Share file(s) to ...")
        pActivity.startActivity(chooser)
    }
}
