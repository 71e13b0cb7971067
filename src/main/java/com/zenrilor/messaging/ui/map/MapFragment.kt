/*
 * Shows a bottom sheet where the user picks a location on a map, then hands a shareable link, with
 * a preview bitmap when one loads, to a listener. Once the map is ready and fine location
 * permission is granted, it checks location settings, asks for a location fix and lists nearby
 * places from the Places API in a RecyclerView. A fix, a map tap or a tap on a place row moves the
 * single marker, animates the camera, saves the coordinates to preferences and to the latitude,
 * longitude and address fields, and shows a looked-up address as the subtitle. The tick or send
 * button passes those fields to the listener through applyCoordinates and closes the sheet.
 * newInstance must run first, because the listener sits in a companion field shared by every
 * instance.
 */
package com.zenrilor.messaging.ui.map

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.LocationUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.VerticalDividerItemDecoration

import java.util.ArrayList

/**
 * The fragment is its own map-ready, map-click and my-location-button listener; onMapReady
 * registers the last two with the map.
 */
class MapFragment : BottomSheetDialogFragment(), OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener {

	/**
	 * The one marker shown; each location change removes it before adding a new one, so at most
	 * one marker is on the map.
	 */
	private var currentLocationMarker: Marker? = null
	/**
	 * Previous fix, used to detect movement; it is null until the first fix, so the first fix
	 * never triggers the extra place search.
	 */
	private var lastlocation: Location? = null
	lateinit var fusedLocationClient: FusedLocationProviderClient
	private var locationCallback: LocationCallback? = null


	lateinit var placesClient: PlacesClient
	lateinit var mRecyclerView: RecyclerView
	lateinit var mAdapter: PlaceListAdapter
	lateinit var mContext: Context
	internal var mCurrentLocation: Location? = null
	/**
	 * Rebuilt by every createLocationRequest call; startLocationUpdates reads it, so it must run
	 * after that method.
	 */
	lateinit var locationRequest: LocationRequest

	/**
	 * Assigned in onMapReady; every marker and camera call reads it, so those paths must only run
	 * after the map is ready.
	 */
	lateinit var map: GoogleMap


	/**
	 * Copy of the subtitle text after each location change, sent with the coordinates; it stays
	 * empty until a location is chosen.
	 */
	internal var address: String = ""
	/**
	 * Latitude and longitude stay at 0.0 until a fix or tap sets them, so applying before that
	 * shares the point 0,0.
	 */
	private var latitude: Double = 0.toDouble()
	private var longitude: Double = 0.toDouble()

	/**
	 * Request code passed to the location-settings resolution dialog.
	 */
	private val REQUEST_CHECK_SETTINGS = 2525
	private val TAG = "MapFragment"

	/**
	 * mContext is the host activity and must be set here, because permission checks, the location
	 * clients and Glide all read it later.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		mContext = requireActivity()

		// Create a new Places client instance.
		placesClient = Places.createClient(mContext)
	}


	/**
	 * The adapter starts with no places (null) until findCurrentPlace swaps in results.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Retrieve the PlaceLikelihood Recycler View.
		mRecyclerView = (requireView().findViewById(com.zenrilor.messages.improved.R.id.places_list_recycler_view) as RecyclerView)
		mRecyclerView.layoutManager = LinearLayoutManager(mContext)
		// Tapping a place row moves to that place's LatLng; the address argument is not used here,
		// because changeToThisLocation rebuilds the subtitle from the coordinates.
		mAdapter = PlaceListAdapter(mContext, null, placesClient, object :
			PlaceClickListener {
			override fun onClick(address: String, latLng: LatLng) {
				changeToThisLocation(latLng)
			}
		})
		mRecyclerView.setAdapter(mAdapter)
		mRecyclerView.addItemDecoration(VerticalDividerItemDecoration(0, false))
		// The send button and the tick icon both call applyCoordinates.
		this.getView()!!.findViewById<AppCompatImageButton>(R.id.send_button).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				applyCoordinates()
			}
		})

	}

	/**
	 * Location updates are removed only if the client exists, which happens only once
	 * createLocationRequest has run; the map fragment is then removed in an activity transaction,
	 * and any exception is only printed.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		if (::fusedLocationClient.isInitialized) {
			locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
		}
		try {
			val mapFragment = parentFragmentManager.findFragmentById(com.zenrilor.messages.improved.R.id.map)
			val ft = activity?.supportFragmentManager?.beginTransaction()
			mapFragment?.let { ft?.remove(it) }
			ft?.commit()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}


	companion object {

		/**
		 * One listener shared by all instances, replaced by each newInstance call; reading it
		 * before any newInstance call throws UninitializedPropertyAccessException.
		 */
		private lateinit var mMapListener: MapListener

		fun newInstance(listener: MapListener): MapFragment {
			mMapListener = listener
			val fragment = MapFragment()

			return fragment
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val view = inflater.inflate(com.zenrilor.messages.improved.R.layout.fragment_map, container, false)

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// getMapAsync returns at once; the map arrives later through onMapReady.
		val mapFragment = childFragmentManager
			.findFragmentById(com.zenrilor.messages.improved.R.id.map) as SupportMapFragment?
		mapFragment?.getMapAsync(this)


		this.getView()!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				this@MapFragment.dismiss()
			}
		})

		this.getView()!!.findViewById<ImageView>(R.id.iv_tick).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				applyCoordinates()
			}
		})

		// Refresh runs the settings check and the location request again.
		this.getView()!!.findViewById<ImageView>(R.id.iv_refresh).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (createLocationRequest()) {
					findCurrentPlace()
				}
			}
		})
		//theming
		this.getView()!!.findViewById<RelativeLayout>(R.id.rl_top).setBackgroundColor(ThemeManager.getColor())
		this.getView()!!.findViewById<CATextView>(R.id.map_text_view).setTextColor(ThemeManager.getTextOnColorPrimary())

		// The top-bar icons are tinted with the text-on-primary color so they stand out on the
		// rl_top background set above.
		this.getView()!!.findViewById<ImageView>(R.id.iv_back).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
		this.getView()!!.findViewById<ImageView>(R.id.iv_tick).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
		this.getView()!!.findViewById<ImageView>(R.id.iv_refresh).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);

		this.getView()!!.findViewById<CATextView>(R.id.title_map).setTextColor(ThemeManager.getTextOnBackgroundPrimary());
		this.getView()!!.findViewById<CATextView>(R.id.subtitle_map).setTextColor(ThemeManager.getTextOnBackgroundSecondary());
		this.getView()!!.findViewById<ConstraintLayout>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
		this.getView()!!.findViewById<CATextView>(R.id.map_privacy_text).setTextColor(ThemeManager.getTextOnBackgroundSecondary());

		this.getView()!!.findViewById<ImageView>(R.id.icon_view).setImageResource(com.zenrilor.messages.improved.R.drawable.ic_my_location_black_24dp)
		this.getView()!!.findViewById<ImageView>(R.id.icon_view).drawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

		this.getView()!!.findViewById<AppCompatImageButton>(R.id.send_button)!!.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
	}


	/**
	 * Builds a preview from the current coordinates; if one exists, Glide loads it as a bitmap and
	 * the listener gets the link plus the image, and otherwise it gets the link alone.
	 */
	private fun applyCoordinates() {
		val mapPreview = MapPreview.build(latitude.toString(), longitude.toString())
		if (mapPreview != null) {

			// JPEG at quality 80, fitted to center, with no disk cache, so each preview is fetched
			// again.
			val options = RequestOptions()
				.encodeFormat(Bitmap.CompressFormat.JPEG)
				.encodeQuality(80).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE)
			Glide.with(mContext)
				.asBitmap()
				.load(Uri.parse(mapPreview.generateMap()))
				.apply(options)
				.into(object : CustomTarget<Bitmap?>() {
					override fun onLoadCleared(placeholder: Drawable?) {}

					// A failed load still reports the link without a thumbnail, so the listener is
					// called on success and on failure alike.
					override fun onLoadFailed(errorDrawable: Drawable?) {
						mMapListener.onMapDone(LocationUtils.buildUrlToShare((LatLng(latitude, longitude)), address))
						super.onLoadFailed(errorDrawable)


					}

					override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
						mMapListener.onMapDone(LocationUtils.buildUrlToShare((LatLng(latitude, longitude)), address), resource)

					}
				})
		} else {
			mMapListener.onMapDone(LocationUtils.buildUrlToShare((LatLng(latitude, longitude)), address))

		}
		// dismiss runs as soon as the load starts, so the Glide callbacks arrive after the sheet
		// has begun closing.
		dismiss()

	}


	/**
	 * A null map leaves map unassigned and no listeners set.
	 */
	override fun onMapReady(googleMap: GoogleMap?) {
		if (googleMap == null) {
			return
		}
		map = googleMap
		googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
		// Select current location
		if (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) } == PackageManager.PERMISSION_GRANTED) {
			createLocationRequest()
			updateLocationUI()
			findCurrentPlace()

		}

		// The click listeners are registered whether or not permission was granted, so tapping the
		// map still picks a location.
		map.setOnMapClickListener(this)
		map.setOnMyLocationButtonClickListener(this)
	}


	/**
	 * Finds the current Places and posts the results back to the PlaceLikelihood list adapter.
	 */
	private fun findCurrentPlace() {
		// Name, address, coordinates and photo metadata are requested for each likely place.
		val placeFields: MutableList<Place.Field> = ArrayList<Place.Field>()
		placeFields.add(Place.Field.NAME)
		placeFields.add(Place.Field.ADDRESS)
		placeFields.add(Place.Field.LAT_LNG)
		placeFields.add(Place.Field.PHOTO_METADATAS)

		// Construct a request object, passing the place fields.
		val request = FindCurrentPlaceRequest.newInstance(placeFields)

		// Call findCurrentPlace and handle the response (first check that the user has granted permission).
		if (ContextCompat.checkSelfPermission(
				mContext,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(
				mContext,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// The search runs asynchronously; the list is updated from the completion listener.
			val placeResult = placesClient.findCurrentPlace(request)
			placeResult.addOnCompleteListener(OnCompleteListener { task ->
				if (task.isSuccessful) {
					val response = task.result
					val places: ArrayList<Place> = ArrayList()
					// Places are added in the order of the likelihoods returned, and the adapter's
					// list is replaced in one swap.
					for (placeLikelihood in response!!.placeLikelihoods) {
						places.add(placeLikelihood.place)
					}
					mAdapter.swapPlaces(places)
				} else {
					val exception = task.exception
					if (exception is ApiException) {
						// Only ApiException failures are logged, with their status code; other
						// failures leave the list unchanged.
						Log.e(TAG, "Place not found: " + exception.statusCode)
					}
				}
			})
		}

	}

	/**
	 * Turning on the my-location layer throws SecurityException without permission; that is caught
	 * and printed, and the layer stays off.
	 */
	private fun updateLocationUI() {
		try {

			map.isMyLocationEnabled = true
			map.uiSettings.isMyLocationButtonEnabled = true
		} catch (e: SecurityException) {
			e.printStackTrace()
		}
	}

	/**
	 * When the dialog is shown, its bottom sheet is set to fully expanded.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)
		dialog.setOnShowListener {
			// Open the sheet fully expanded
			val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
			if (bottomSheet != null) {
				BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
			}
		}
		return dialog
	}

	/**
	 * Does nothing unless fine or coarse permission is granted; locationRequest and
	 * fusedLocationClient must already exist from createLocationRequest.
	 */
	internal fun startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return
		}
		fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
	}

	/**
	 * Unregisters any earlier callback, builds a request with a 10000 ms interval, 5000 ms fastest
	 * interval and balanced accuracy, creates a fresh client and callback, checks location
	 * settings, and starts updates.
	 */
	private fun createLocationRequest(): Boolean {
		var wasChanged = false
		if (::fusedLocationClient.isInitialized) {
			// Removing the old callback first keeps a repeated refresh from leaving two callbacks
			// registered on the old client.
			locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
		}
		locationRequest = LocationRequest.create()
		locationRequest.interval = 10000
		locationRequest.fastestInterval = 5000
		locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
		locationCallback = object : LocationCallback() {
			override fun onLocationResult(locationResult: LocationResult?) {
				if (locationResult == null) {
					return
				}
				// If the fragment's view is gone, the callback unregisters itself and ignores the
				// result.
				if (this@MapFragment.view == null) {
					fusedLocationClient.removeLocationUpdates(this)
					return
				}
				for (location in locationResult.locations) {
					// A fix that differs from the previous one, compared with ==, triggers a new
					// nearby-place search.
					if (lastlocation != null) {
						wasChanged = !(lastlocation == location)
						if (wasChanged) {
							findCurrentPlace()
						}
					}
					mCurrentLocation = location
					// Coordinates are stored as strings, for example "2.35" and "48.85".
					CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE, location.longitude.toString())
					CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE, location.latitude.toString())
					latitude = location.latitude
					longitude = location.longitude
					lastlocation = location
					currentLocationMarker?.remove()

					//Place current location marker
					val latLng = LatLng(location.latitude, location.longitude)
					val markerOptions = MarkerOptions()
					markerOptions.position(latLng)
					markerOptions.title("Current Location")
					currentLocationMarker = map.addMarker(markerOptions)

					//zoom to current position:
					val cameraPosition = CameraPosition.Builder().target(latLng).apply {
						zoom(15.5f)
						bearing(0f)
						tilt(0f)
					}.build()
					changeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

					if (this@MapFragment.getView()!!.findViewById<CATextView>(R.id.subtitle_map) != null) {
						this@MapFragment.getView()!!.findViewById<CATextView>(R.id.subtitle_map)
							.setText(LocationUtils.getAddressFromCoordinates(mContext, latLng))
						// The address is read back from the subtitle so that it matches the text
						// the user sees.
						address = this@MapFragment.getView()!!.findViewById<CATextView?>(R.id.subtitle_map)
							.getText().toString()
					}

					//If you only need one location, unregister the listener
					stopLocationUpdates()
				}
			}
		}

		// Checks the device location settings against the request.
		val builder = LocationSettingsRequest.Builder()
			.addLocationRequest(locationRequest)
		val client: SettingsClient = LocationServices.getSettingsClient(mContext)
		val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

		// Location settings are satisfied, so start the updates.
		task.addOnSuccessListener(requireActivity()) { startLocationUpdates() }

		// A resolvable failure opens the system dialog with REQUEST_CHECK_SETTINGS; other
		// failures, and a failure to send that intent, are ignored.
		task.addOnFailureListener(requireActivity(), object : OnFailureListener {
			override fun onFailure(e: Exception) {
				if (e is ResolvableApiException) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						// Show the dialog by calling startResolutionForResult().
						e.startResolutionForResult(requireActivity(),
							REQUEST_CHECK_SETTINGS)
					} catch (sendEx: IntentSender.SendIntentException) {
						// Ignore the error.
					}
				}
			}
		})

		startLocationUpdates()
		return wasChanged
	}

	/**
	 * Handles both map taps and place-row taps: it saves the coordinates, replaces the marker,
	 * animates the camera to zoom 15.5 and updates the subtitle and address.
	 */
	private fun changeToThisLocation(newLocation: LatLng?) {
		// With a null location, the text "null" is written to both preferences before the !! below
		// throws.
		CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE, newLocation?.longitude.toString())
		CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE, newLocation?.latitude.toString())
		latitude = newLocation!!.latitude
		longitude = newLocation.longitude
		currentLocationMarker?.remove()

		//Place current location marker
		val markerOptions = MarkerOptions()
		markerOptions.position(newLocation)
		markerOptions.title("Current Location")
		currentLocationMarker = map.addMarker(markerOptions)

		//zoom to current position:
		val cameraPosition = CameraPosition.Builder().target(newLocation).apply {
			zoom(15.5f)
			bearing(0f)
			tilt(0f)
		}.build()
		changeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

		// If the address lookup throws IndexOutOfBoundsException, the subtitle falls back to raw
		// coordinates, for example "Latitude: 48.85 Longitude: 2.35", and address copies that
		// text.
		try {

			this@MapFragment.getView()!!.findViewById<CATextView>(R.id.subtitle_map)
				.setText(LocationUtils.getAddressFromCoordinates(mContext, newLocation))

			address = this@MapFragment.getView()!!.findViewById<CATextView?>(R.id.subtitle_map)
				.getText().toString()
		} catch (e: IndexOutOfBoundsException) {
			this@MapFragment.getView()!!.findViewById<CATextView>(R.id.subtitle_map)
				.setText("Latitude: " + newLocation.latitude + " Longitude: " + newLocation.longitude)
			address = this@MapFragment.getView()!!.findViewById<CATextView?>(R.id.subtitle_map)
				.getText().toString()
		}
	}


	/**
	 * Animates with no completion callback.
	 */
	internal fun changeCamera(update: CameraUpdate) {
		changeCamera(update, null)
	}

	/**
	 * Math.max(1000, 1) evaluates to 1000, so each camera move animates for one second.
	 */
	private fun changeCamera(update: CameraUpdate, callback: GoogleMap.CancelableCallback?) {
		// The duration must be strictly positive so we make it at least 1.
		map.animateCamera(update, Math.max(1000, 1), callback)
	}

	/**
	 * Needs fusedLocationClient, so createLocationRequest must have run first.
	 */
	private fun stopLocationUpdates() {
		fusedLocationClient.removeLocationUpdates(locationCallback)
	}

	/**
	 * The single-argument form is called when no preview bitmap is available.
	 */
	interface MapListener {
		fun onMapDone(url: String)
		fun onMapDone(url: String, thumb: Bitmap)
	}

	/**
	 * A tap anywhere on the map selects that point.
	 */
	override fun onMapClick(newLocation: LatLng?) {
		changeToThisLocation(newLocation)
	}

	/**
	 * Also restarts the location request, so a new fix replaces any point the user tapped.
	 */
	override fun onMyLocationButtonClick(): Boolean {
		// Return false so that we don't consume the event and the default behavior still occurs
		// (the camera animates to the user's current position).
		if (createLocationRequest()) {
			findCurrentPlace()
		}
		return false
	}
}
