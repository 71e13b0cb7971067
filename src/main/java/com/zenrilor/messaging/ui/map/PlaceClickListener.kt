/*
 * Callback that receives a tapped place's address text and its coordinates.
 */
package com.zenrilor.messaging.ui.map

import com.google.android.gms.maps.model.LatLng

interface PlaceClickListener {
    fun onClick(address: String, cords: LatLng)
}
