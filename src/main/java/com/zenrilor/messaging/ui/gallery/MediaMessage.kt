package com.zenrilor.messaging.ui.gallery

import com.zenrilor.messaging.database.model.Message

/**
 * One media message of the gallery grid with its selection state. MediaGridAdapter and
 * GalleryActivity flip selected in place.
 */
class MediaMessage(val message: Message, var selected: Boolean = false)
