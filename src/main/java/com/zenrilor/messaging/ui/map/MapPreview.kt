/*
 * Holds a latitude/longitude pair as strings and turns it into a static map image URL or a JSON
 * text. build returns an instance only when both coordinates are non-null. toString gives a JSON
 * object with "latitude" and "longitude" keys, or "" when serialize returns null. generateMap
 * reads the key from app resources on every call.
 */
package com.zenrilor.messaging.ui.map

import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import org.json.JSONException
import org.json.JSONObject

class MapPreview {
    private var latitude: String? = null
    private var longitude: String? = null

    fun setLatitude(latitude: String?) {
        this.latitude = latitude
    }

    fun setLongitude(longitude: String?) {
        this.longitude = longitude
    }

    override fun toString(): String {
        return this.serialize()?.toString() ?: ""
    }

    fun generateMap():String {
        val key = MessagingApp.getApplication().getString(R.string.google_maps_api_key)
        // %7C is the URL-encoded "|" between the marker style and its position; the coordinates
        // are inserted exactly as stored, so a null one appears as the text null.
        return "https://maps.googleapis.com/maps/api/staticmap?size=600x400&markers=color:red%7C$latitude,$longitude&key=${key}"
    }

    /** Serialization  */
    private fun serialize(): JSONObject? {
        try {
            val out = JSONObject()
            out.put("latitude", latitude)
            out.put("longitude", longitude)
            return out
        } catch (e: JSONException) {
        }

        return null
    }

    companion object {
        fun build(latitude: String?, longitude: String?): MapPreview? {
            val ret = MapPreview()
            if (latitude != null && longitude != null) {
                ret.latitude = latitude
                ret.longitude = longitude
                return ret
            }
            return null
        }
    }

}
