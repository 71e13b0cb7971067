/*
 * Shows Places SDK results as cards with a name, an address and a circular photo that loads
 * asynchronously. Each bind first resets the photo to the layout's own drawable, tinted with the
 * theme colour, and then asks the PlacesClient for the place's first photo. The ImageView's tag
 * holds the PhotoMetadata requested last. Both async callbacks compare against that tag, so a view
 * rebound to another place never shows a stale photo. Tapping a card passes the address and
 * coordinates to the PlaceClickListener, and swapPlaces replaces the whole list.
 */
package com.zenrilor.messaging.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.PhotoMetadata
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPhotoRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.ui.view.CATextView

class PlaceListAdapter(private val mContext: Context, private var mPlaces: ArrayList<Place>?, private var placesClient: PlacesClient, private var placeClickListener: PlaceClickListener) : RecyclerView.Adapter<PlaceListAdapter.PlaceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val holder = PlaceViewHolder(inflater.inflate(R.layout.item_place_card, parent, false))
        holder.root.background = ThemeManager.getRippleBackground()
        return holder
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        // Kotlin's nullable toString turns a missing name or address into the text "null".
        val name = mPlaces?.get(position)?.name.toString()
        val address = mPlaces?.get(position)?.address.toString()
        val cords = mPlaces?.get(position)?.latLng

        holder.nameTextView.text = name
        holder.addressTextView.text = address
        // Clearing the tag makes any fetch still pending for this view's previous place fail its
        // identity check.
        holder.photoImageView.tag = null
        holder.photoImageView.setImageDrawable(holder.defaultPhoto)
        try {
            // With a null drawable this call throws NullPointerException, which is caught, and the
            // card then shows no tint.
            holder.photoImageView.drawable.setColorFilter(
                ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP
            )
        }catch (ex: NullPointerException){
            ex.printStackTrace()
        }

        // Attempt to fetch photo
        mPlaces?.get(position)?.let { attemptFetchPhoto(it, holder.photoImageView, position) }

        holder.root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Places without coordinates ignore taps.
                if (cords != null) {
                    placeClickListener.onClick(address, cords)
                }
            }
        })

    }

    fun swapPlaces(newPlaces: ArrayList<Place>) {
        mPlaces = newPlaces
        // No diff is computed, so every row rebinds and every photo is fetched again.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mPlaces?.size ?: 0
    }

    /**
     * Attempt to fetch a photo for a place being shown given it's photo metadata exists
     */
    private fun attemptFetchPhoto(place: Place, view: ImageView, position: Int) {
        val photoMetadataList: List<PhotoMetadata>? = place.photoMetadatas
        // Only the first photo is used; a place with a null or empty list keeps the default
        // drawable.
        if (photoMetadataList != null && !photoMetadataList.isEmpty()) {
            fetchPhoto(photoMetadataList[0], view, position)
        }
    }

    /**
     * Fetch the photo using the [PlacesClient]
     */
    private fun fetchPhoto(photoMetadata: PhotoMetadata, view: ImageView , position: Int) {
        val attributions = photoMetadata.attributions
        // The tag is set before the request so that the callbacks can detect a rebind that
        // happened in between.
        view.tag = photoMetadata
        val photoRequest = FetchPhotoRequest.builder(photoMetadata)
            .setMaxWidth(500)
            .setMaxHeight(300)
            .build()
        placesClient.fetchPhoto(photoRequest)
            .addOnSuccessListener { fetchPhotoResponse ->
                if (view.tag !== photoMetadata) return@addOnSuccessListener
                val bitmap = fetchPhotoResponse.bitmap
                // The circle's diameter is the view's current width.
                val circleWidth = view.width
                try {
                    val circleBitmap = ImageUtils.getCircleBitmap(bitmap, circleWidth)
                    Glide.with(view).asBitmap().load(circleBitmap).into(object : SimpleTarget<Bitmap?>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                            // This check repeats because the Glide load is a second async step,
                            // and the view can be rebound during it.
                            if (view.tag === photoMetadata) view.setImageBitmap(resource)
                        }
                    })
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            .addOnFailureListener { e ->
                if (e is ApiException) {
                    val statusCode = e.statusCode
                    Log.e("PlaceListAdapter", "Place not found: " + e.message)
                }
            }
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so after swapPlaces an id refers to whichever place is now at that
        // position.
        return position.toLong()
    }

    inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View
        val nameTextView: CATextView
        val addressTextView: CATextView
        val photoImageView: ImageView
        val defaultPhoto: Drawable?

        init {
            root = itemView
            nameTextView = itemView.findViewById(R.id.name_text_view)
            addressTextView = itemView.findViewById(R.id.address_text_view)
            photoImageView = itemView.findViewById(R.id.place_photo)
            // The layout's initial drawable is captured once and restored on every bind.
            defaultPhoto = photoImageView.drawable
        }
    }
}
