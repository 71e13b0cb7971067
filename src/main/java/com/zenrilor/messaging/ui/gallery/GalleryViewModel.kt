package com.zenrilor.messaging.ui.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the files of the gallery directory for GalleryActivity's file mode, so the list survives
 * a configuration change. GalleryAdapter reads and changes it in place.
 */
class GalleryViewModel : ViewModel() {
    val listOfFiles: MutableLiveData<List<GalleryTuple>> = MutableLiveData()
}
