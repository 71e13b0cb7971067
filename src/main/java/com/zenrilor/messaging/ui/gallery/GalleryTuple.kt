/*
 * Pairs a file path with a mutable selection flag for GalleryAdapter.
 */
package com.zenrilor.messaging.ui.gallery

data class GalleryTuple(
    val filePath: String, var isSelected: Boolean
)
