/*
 * Helpers for the gallery feature: they build paths under the app's private files directory, list
 * the regular files in a gallery folder as GalleryTuple entries, and draw one bitmap centred over
 * another.
 */
package com.zenrilor.messaging.utils

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.ui.gallery.GalleryTuple
import java.io.File

fun getDirectory(dirname: String): File {
    // Only builds the path filesDir/gallery/dirname and does not create the directory.
    return File(
        MessagingApp.getApplication().filesDir.absolutePath + File.separator
                + "gallery" + File.separator + dirname
    )
}

fun bitmapOverlayToCenter(bitmap1: Bitmap, overlayBitmap: Bitmap): Bitmap {
    val bitmap1Width = bitmap1.width
    val bitmap1Height = bitmap1.height
    val bitmap2Width = overlayBitmap.width
    val bitmap2Height = overlayBitmap.height
    // Offsets are half the size difference. For example, a 100×80 base with a 40×20 overlay gives
    // left 30 and top 30. A larger overlay gives negative offsets, and its edges are clipped by
    // the canvas.
    val marginLeft = (bitmap1Width * 0.5 - bitmap2Width * 0.5).toFloat()
    val marginTop = (bitmap1Height * 0.5 - bitmap2Height * 0.5).toFloat()
    val finalBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.config)
    val canvas = Canvas(finalBitmap)
    canvas.drawBitmap(bitmap1, Matrix(), null)
    canvas.drawBitmap(overlayBitmap, marginLeft, marginTop, null)
    return finalBitmap
}

fun getFilesFromGallery(galleryDirPath: String): List<GalleryTuple> {
    val folder = File(galleryDirPath)
    val filesFromGallery: MutableList<GalleryTuple> = ArrayList()
    if (folder.isDirectory) {
        val listOfFiles = folder.listFiles()
        // Subdirectories are dropped, so nested folders are not listed.
        val filteredFiles = listOfFiles.filter { obj: File -> obj.isFile }
        for (galleryFile in filteredFiles) {
            filesFromGallery.add(
                GalleryTuple(
                    galleryDirPath + File.separator + galleryFile.name,
                    false
                )
            )
        }
    } else {
        // A path that is not a directory still yields one entry, with an empty path.
        filesFromGallery.add(GalleryTuple("", false))
    }
    return filesFromGallery
}
