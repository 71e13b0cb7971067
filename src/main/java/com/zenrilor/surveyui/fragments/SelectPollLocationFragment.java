/*
 * Lets the user choose where a poll is shown: everywhere, around the device's current position, or
 * at a place found by search or picked by tapping the map. The choice lives in instance fields: an
 * index for the kind of choice, a radius, coordinate and address strings, and country/state/city
 * names with flags that record which of those applies. Map clicks, the fused location provider,
 * Places autocomplete and the Geocoder all write those fields, and changeToThisLocation draws the
 * marker and moves the camera for each of them. saveData copies the fields into the shared survey
 * data and CAPreferences when a menu item is tapped, then clearData removes the keys that do not
 * fit the saved kind. onCreateView binds the views and wires the listeners, onViewCreated asks for
 * the map, and onMapReady stores the GoogleMap that changeToThisLocation and changeCamera
 * dereference.
 */
package com.zenrilor.surveyui.fragments;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.common.utils.LocationUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.adapter.PlaceAutocompleteAdapter;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAAutoCompleteTextView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;

import io.apptik.widget.MultiSlider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Fragment that acts as its own map-ready, my-location-button and map-click listener, so
 * onMapReady registers this same instance for both map callbacks.
 */
public class SelectPollLocationFragment  extends CAFragment implements OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapClickListener {

    private final static String TAG = SelectPollLocationFragment.class.getSimpleName();

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and released by
     * unbinder.unbind in onDestroyView, so they must not be touched outside that span.
     */
    @BindView(R.id.places_autocomplete_search)
    MAAutoCompleteTextView placeAutoCompleteSearchTV;
    @BindView(R.id.title_poll_radius)
    CATextView titlePollRadius;
    @BindView(R.id.tv_value_radius)
    CATextView tvValueRadius;
    @BindView(R.id.left_min_possible_radius_value)
    CATextView leftMinRadiusValue;
    @BindView(R.id.right_max_possible_radius_value)
    CATextView rightMaxRadiusValue;
    @BindView(R.id.slider_radius)
    MultiSlider sliderRadius;

    /**
     * The overlay background is tinted with the theme colour and this text is set to size 30 in
     * onCreateView.
     */
    @BindView(R.id.coming_soon_text)
    CATextView comingSoonText;
    @BindView(R.id.overlay)
    View comingSoonView;

    /**
     * Kind of location chosen: 0 means all locations, 1 means the device's location, 2 means a
     * searched or tapped place, matching getLocationTypeId and getLocationTypeIndex.
     */
    private int pollLocationType = 0;
    /**
     * Radius in metres, one of 100, 500, 1000 or 10000 as set by the slider listener; the default
     * 100 matches the label set in onCreateView.
     */
    private int pollLocationRadius = 100;
    /**
     * Keys shared by the survey data object and by saveData/clearData; the same strings are used
     * for writing and for removal.
     */
    public static String POLL_LOCATION_TYPE = "POLL_LOCATION_TYPE";
    public static String POLL_LOCATION_RADIUS = "POLL_LOCATION_RADIUS";
    public static String POLL_LOCATION_COUNTRY = "POLL_LOCATION_COUNTRY";
    public static String POLL_LOCATION_STATE = "POLL_LOCATION_STATE";
    public static String POLL_LOCATION_CITY = "POLL_LOCATION_CITY";
    public static String POLL_LOCATION_ADDRESS = "POLL_LOCATION_ADDRESS";
    public static String POLL_LOCATION_LATITUDE = "POLL_LOCATION_LATITUDE";
    public static String POLL_LOCATION_LONGITUDE = "POLL_LOCATION_LONGITUDE";
    /**
     * Empty strings mean nothing has been chosen yet; saveData refuses a point selection while
     * latitude or longitude is still empty.
     */
    private String pollLocationCountry = "";
    private String pollLocationState = "";
    private String pollLocationCity = "";
    private String pollLocationAddress = "";
    private String pollLocationLatitude = "";
    private String pollLocationLongitude = "";

    /**
     * Three radio buttons whose ids map to the indices 0, 1 and 2 through getLocationTypeId and
     * getLocationTypeIndex.
     */
    @BindView(R.id.pollLocationRadioGroup)
    RadioGroup pollLocationRadioGroup;
    @BindView(R.id.pollLocationAll)
    AppCompatRadioButton pollLocationAll;
    @BindView(R.id.pollLocationSearch)
    AppCompatRadioButton pollLocationSearch;
    @BindView(R.id.pollMyLocation)
    AppCompatRadioButton pollMyLocation;

    /**
     * Clickable rows around the radio buttons; their click handlers check the matching button so
     * the group listener does the actual work.
     */
    @BindView(R.id.all_locations_label_container)
    LinearLayout allLocationsLabelContainer;
    @BindView(R.id.specific_location_label_container)
    LinearLayout specificLocationLabelContainer;
    @BindView(R.id.my_location_label_container)
    LinearLayout myLocationLabelContainer;

    /**
     * map stays null until onMapReady runs, and changeToThisLocation and changeCamera call into it
     * directly.
     */
    private SupportMapFragment mapFragment;
    /**
     * At most one marker is kept; each new position removes the previous marker before adding its
     * own.
     */
    private Marker currentLocationMarker;
    private GoogleMap map;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Latest fix from getLastLocation or from the update callback; the callback compares each new
     * fix against it to set the change flag.
     */
    private Location mCurrentLocation;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Request code passed to startResolutionForResult when the location settings check fails with
     * a resolvable error.
     */
    private int REQUEST_CHECK_SETTINGS = 2525;

    /**
     * Static weak handle set in onCreate so getInstance can reach the live fragment without
     * keeping it from being collected.
     */
    private static WeakReference<CAFragment> locationFragment = null;
    private PlacesClient placesClient;

    private PlaceAutocompleteAdapter mPlaceAutocompleteAdapter;
    /**
     * Fixed rectangle handed to the autocomplete adapter together with the Places client.
     */
    private static final RectangularBounds LAT_LNG_BOUNDS = RectangularBounds.newInstance(
            new LatLng(-33.880490, 151.184363),
            new LatLng(-33.858754, 151.229596));

    /**
     * Place types that count as a whole region; in onItemClick, the first of these found in a
     * prediction's types stops the type scan and hides the radius controls.
     */
    private List<Place.Type> cityOrLarger = Arrays.asList(Place.Type.COUNTRY,
            Place.Type.ADMINISTRATIVE_AREA_LEVEL_1, Place.Type.LOCALITY);

    /**
     * Poll kind read from survey data; only used to pick the guidance dialog's title and message.
     */
    private Constants.PollType pollType;

    /**
     * After onItemClick at most one of these three is true, because each of their types is also in
     * cityOrLarger and the scan stops at the first match; clearParams resets all of them.
     */
    private boolean isCountry = false;
    private boolean isState = false;
    private boolean isCity = false;
    /**
     * Static, so its value outlives this instance and is read again by onCreateView when the
     * screen is rebuilt with type 2.
     */
    private static boolean isCityOrLarger = false;

    private Unbinder unbinder;

    /**
     * Attaches an empty argument bundle; nothing in this class reads arguments back.
     */
    public static SelectPollLocationFragment newInstance() {
        SelectPollLocationFragment fragment = new SelectPollLocationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when no instance has been created yet or the weakly held instance has been
     * collected; the cast assumes the held fragment is this class.
     */
    public static Fragment getInstance() {
        return locationFragment != null ? (SelectPollLocationFragment) locationFragment.get() : null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each navigation item first saves; navigation happens only when saveData returns true,
        // otherwise an indefinite snackbar shows the location error and the screen stays put.
        switch (item.getItemId()) {
            case R.id.guidance:
                // The guidance dialog uses the ad-campaign help strings when pollType is
                // AD_CAMPAIGN and the polling guidance strings otherwise; pollType must be
                // non-null here or equals throws.
                CADialog cadialog = new CADialog();
                cadialog.setContext(mContext);
                cadialog
                        .setTitle(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                cadialog
                        .setMessage(getText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                cadialog.setCancelable(true);
                cadialog.setPositiveButton(R.string.got_it, view -> cadialog.dismiss());
                cadialog.show();
                return true;
            case R.id.prev:
                // Save, then strip stale keys with clearData, then go back through the activity's
                // back handling.
                if (saveData()) {
                    clearData();
                    requireActivity().onBackPressed();
                } else {
                    Console.showSnackBar(mContext, getString(R.string.the_selected_location_error), Snackbar.LENGTH_INDEFINITE, true, null, null);
                }
                return true;
            case R.id.next:
                // Same save-then-clear sequence, then asks SurveyCreatorActivity for the next
                // step; the cast fails if the host is another activity.
                if (saveData()) {
                    clearData();
                    ((SurveyCreatorActivity) requireActivity()).next();
                } else {
                    Console.showSnackBar(mContext, getString(R.string.the_selected_location_error), Snackbar.LENGTH_INDEFINITE, true, null, null);
                }
                return true;
            case R.id.fastforward:
                // Same save-then-clear sequence, then jumps through goLast(false) on the host
                // SurveyCreatorActivity.
                if (saveData()) {
                    clearData();
                    ((SurveyCreatorActivity) requireActivity()).goLast(false);
                } else {
                    Console.showSnackBar(mContext, getString(R.string.the_selected_location_error), Snackbar.LENGTH_INDEFINITE, true, null, null);
                }
                return true;
            default:
                break;
        }
        // Unhandled items fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the current choice to the shared survey data and mirrors it to CAPreferences. Returns
     * false only when a point selection has no coordinates; a JSONException is logged and recorded
     * with Crashlytics, and the method still returns true.
     */
    public boolean saveData() {
        try {
            // The type is written for every choice, including 0, for which nothing else is
            // written.
            MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_TYPE, pollLocationType);
            CAPreferences.setInt(CAPreference.POLL_SAVED_LOCATION_TYPE, pollLocationType);
            // Types 1 and 2 also store whether the choice was a whole region; that flag decides
            // between the point branch and the region branch.
            if (pollLocationType == 1 || pollLocationType == 2) {
                CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_CITY_OR_LARGER, isCityOrLarger);
                // Point branch: radius, coordinates and address are written as a group, both to
                // survey data and to preferences.
                if (!isCityOrLarger) {
                    // For example, if no fix has arrived and nothing was tapped or fetched yet,
                    // latitude is still empty, so this returns false and the menu handler shows
                    // the error snackbar instead of navigating.
                    if (pollLocationLatitude.isEmpty() || pollLocationLongitude.isEmpty()) {
                        return false;
                    }
                    MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_RADIUS,pollLocationRadius);
                    MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_LATITUDE, pollLocationLatitude);
                    MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_LONGITUDE, pollLocationLongitude);
                    MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_ADDRESS, pollLocationAddress);
                    CAPreferences.setInt(CAPreference.POLL_SAVED_LOCATION_RADIUS, pollLocationRadius);
                    CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_LATITUDE, pollLocationLatitude);
                    CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_LONGITUDE, pollLocationLongitude);
                    CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_ADDRESS, pollLocationAddress);
                } else {
                    // Region branch: the flags are tested in the order country, state, city, and
                    // each case writes its own name plus every larger level, and sets the three
                    // IS_* preferences so exactly one is true.
                    if (isCountry) {
                        MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_COUNTRY, pollLocationCountry);
                        CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_COUNTRY, pollLocationCountry);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_COUNTRY, isCountry);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_STATE, false);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_CITY, false);
                    } else if (isState) {
                        MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_STATE, pollLocationState);
                        MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_COUNTRY, pollLocationCountry);
                        CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_STATE, pollLocationState);
                        CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_COUNTRY, pollLocationCountry);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_COUNTRY, false);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_STATE, isState);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_CITY, false);
                    } else if (isCity) {
                        MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_CITY, pollLocationCity);
                        MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_STATE, pollLocationState);
                        MessagingApp.getApplication().getAppSurveyData().put(POLL_LOCATION_COUNTRY, pollLocationCountry);
                        CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_CITY, pollLocationCity);
                        CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_STATE, pollLocationState);
                        CAPreferences.setString(CAPreference.POLL_SAVED_LOCATION_COUNTRY, pollLocationCountry);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_COUNTRY, false);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_STATE, false);
                        CAPreferences.setBoolean(CAPreference.POLL_SAVED_LOCATION_IS_CITY, isCity);
                    }
                }
            }
        } catch (JSONException e) {
            // The failure is logged and reported, and the method falls through to return true.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    /**
     * Removes survey-data keys that belong to the other kind of choice, so values left over from
     * an earlier selection are not sent along with the saved one.
     */
    private void clearData() {
        // For a point or "all" choice, the region names are dropped; radius, coordinates and
        // address stay.
        if (!isCityOrLarger) {
            MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_COUNTRY);
            MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_STATE);
            MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_CITY);
        } else {
            // For a region, the point keys are dropped together with the name levels below the
            // chosen one: a country removes state and city, a state removes city, a city keeps
            // both larger names.
            if (isCountry) {
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_RADIUS);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_LATITUDE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_LONGITUDE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_ADDRESS);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_STATE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_CITY);
            } else if (isState) {
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_RADIUS);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_LATITUDE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_LONGITUDE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_ADDRESS);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_CITY);
            } else if (isCity) {
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_RADIUS);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_LATITUDE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_LONGITUDE);
                MessagingApp.getApplication().getAppSurveyData().remove(POLL_LOCATION_ADDRESS);
            }
        }
    }

    /**
     * Registers this instance in the static weak reference and reads the poll type from survey
     * data, falling back to AD_CAMPAIGN when the read throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationFragment = new WeakReference<>(this);
        try {
            // The stored value is cast directly to the enum, so it must have been put in as a
            // PollType object.
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }
    }

    /**
     * Re-reads the poll type on each resume, with the same AD_CAMPAIGN fallback, so the guidance
     * dialog uses the value current at that time.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = Constants.PollType.AD_CAMPAIGN;
        }
    }

    /**
     * Looks up the nested map fragment and asks for the map asynchronously; onMapReady later
     * receives it and stores it in map.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Get reference to map fragment
        mapFragment = null;
        // Without a context the lookup is skipped, mapFragment stays null, and the map is never
        // requested.
        if (mContext != null) {
            mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
        }
        //Get notified when the map becomes available
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
        // Starts with an empty, unfocused search field so the focus listener does not immediately
        // switch to type 2.
        placeAutoCompleteSearchTV.setText("");
        placeAutoCompleteSearchTV.clearFocus();
    }

    /**
     * Unbinding after super releases the ButterKnife view references; the bound fields must not be
     * used after this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Inflates and binds the layout, restores the previous type from survey data, then wires the
     * radio group, slider, rows, search field and Places lookup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_select_poll_location, container, false);

        // Binding must happen first; every view field used below is null until this call.
        unbinder = ButterKnife.bind(this, rootView);

        pollLocationAll.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        pollLocationSearch.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        pollMyLocation.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());

        // Restores the type and the matching visibility: radius controls are hidden for 0, shown
        // for 1, and for 2 shown unless the static region flag is set.
        if (MessagingApp.getApplication().getAppSurveyData().has(POLL_LOCATION_TYPE)) {
            try {
                pollLocationType = MessagingApp.getApplication().getAppSurveyData().getInt(POLL_LOCATION_TYPE);
                if (pollLocationType == 0) {
                    placeAutoCompleteSearchTV.setText("");
                    placeAutoCompleteSearchTV.clearFocus();
                    ViewUtil.hideViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                } else if(pollLocationType == 2) {
                    // Type 2 reopens the search field with the keyboard so the user can continue
                    // the search.
                    KeyboardUtils.showAndFocus(mContext, placeAutoCompleteSearchTV);
                    if (isCityOrLarger) {
                        ViewUtil.hideViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                    } else {
                        ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                    }
                } else {
                    placeAutoCompleteSearchTV.setText("");
                    placeAutoCompleteSearchTV.clearFocus();
                    ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The radius label always starts at the 100 m text, even when a different radius was
        // chosen before.
        tvValueRadius.setText(getString(R.string.hundred_meters_same_street));
        // The restored button is checked before the listener is attached, so this initial check
        // does not run the listener's side effects such as clearParams or a permission request.
        pollLocationRadioGroup.check(getLocationTypeId(pollLocationType));
        // Central handler for all three choices; the label rows and the search field route through
        // it by checking a button.
        pollLocationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index is recomputed from the checked id, so the assignments made by the row
                // click handlers are overwritten with the same value.
                pollLocationType = getLocationTypeIndex(checkedId);
                if (pollLocationType == 0) {
                    // Choosing "all" clears the region flags, hides the keyboard and the radius
                    // controls; stored coordinates are left as they were.
                    clearParams();
                    hideSoftKeyboard();
                    placeAutoCompleteSearchTV.setText("");
                    placeAutoCompleteSearchTV.clearFocus();
                    ViewUtil.hideViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                } else if (pollLocationType == 2) {
                    KeyboardUtils.showAndFocus(mContext, placeAutoCompleteSearchTV);
                    if (isCityOrLarger) {
                        ViewUtil.hideViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                    } else {
                        ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                    }
                } else { // pollLocationType == 1
                    // Choosing "my location" starts the location flow only when permission is
                    // already held; otherwise a permission request is made and
                    // onRequestPermissionsResult takes over.
                    Permissions permissions = new Permissions(mContext);
                    if (permissions.hasPermissionsForLocation(mContext)) {
                        onMyLocationButtonClick();
                        placeAutoCompleteSearchTV.setText("");
                        placeAutoCompleteSearchTV.clearFocus();
                        ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                    } else {
                        // No location request is made in this branch; the button stays checked
                        // until the permission result comes back.
                        permissions.requestLocationMultiPermission(mContext);
                    }
                }
            }
        });

        // The slider reports the positions 100, 200, 300 and 400, which map to radii of 100, 500,
        // 1000 and 10000 metres with a matching label; any other value leaves both unchanged.
        sliderRadius.setOnThumbValueChangeListener((multiSlider, thumb, thumbIndex, value) -> {
            // For example, moving the thumb to 300 sets the "same area" label and stores 1000 as
            // the radius.
            if (value == 100) {
                tvValueRadius.setText(getString(R.string.hundred_meters_same_street));
                pollLocationRadius = 100;
            } else if(value == 200) {
                tvValueRadius.setText(getString(R.string.five_hundred_meters_same_neighborhood));
                pollLocationRadius = 500;
            } else if(value == 300) {
                tvValueRadius.setText(getString(R.string.thousands_meters_same_area));
                pollLocationRadius = 1000;
            } else if(value == 400) {
                tvValueRadius.setText(getString(R.string.ten_kilometers_same_region));
                pollLocationRadius = 10000;
            }
        });

        // Tapping the row checks the search button; RadioGroup.check does nothing when that id is
        // already checked, so repeated taps do not re-run the listener.
        specificLocationLabelContainer.setOnClickListener(v -> {
            pollLocationType = 2;
            pollLocationRadioGroup.check(getLocationTypeId(pollLocationType));
        });

        // Tapping the search field also switches the choice to 2, which focuses it and shows the
        // keyboard.
        placeAutoCompleteSearchTV.setOnClickListener(v -> {
            pollLocationType = 2;
            pollLocationRadioGroup.check(getLocationTypeId(pollLocationType));
        });

        // Gaining focus by any means is turned into a click, so focusing the field also selects
        // type 2.
        placeAutoCompleteSearchTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    placeAutoCompleteSearchTV.performClick();
                }
            }
        });

        // The other two rows work the same way for indices 0 and 1.
        allLocationsLabelContainer.setOnClickListener(v -> {
            pollLocationType = 0;
            pollLocationRadioGroup.check(getLocationTypeId(pollLocationType));
        });

        myLocationLabelContainer.setOnClickListener(v -> {
            pollLocationType = 1;
            pollLocationRadioGroup.check(getLocationTypeId(pollLocationType));
        });

        // A Places client is created for each view; the adapter uses it for predictions and the
        // item handler uses it to fetch the chosen place.
        placesClient = Places.createClient(mContext);
        mPlaceAutocompleteAdapter = new PlaceAutocompleteAdapter(mContext, placesClient, LAT_LNG_BOUNDS, null);

        placeAutoCompleteSearchTV.setAdapter(mPlaceAutocompleteAdapter);

        // Search and done actions, or key events that meet the condition below, run geoLocate on
        // the typed text; returning false lets the text view continue its own handling of the
        // action.
        placeAutoCompleteSearchTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN
                        || event.getAction() == KeyEvent.KEYCODE_ENTER))) {
                    //execute our method for searching
                    geoLocate();
                }

                return false;
            }
        });

        // Handles a picked prediction: sets the region flags from its place types, updates the
        // radius controls, then fetches the place's name, address and coordinates.
        placeAutoCompleteSearchTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Item clicked:" + position);

                AutocompletePrediction item = (AutocompletePrediction) parent.getItemAtPosition(position);

                List<Place.Type> placeTypes = item.getPlaceTypes();

                // Flags are reset first so a previous selection's region kind does not carry over.
                clearParams();
                // The scan stops at the first type that is a country, state or locality. For
                // example, types [LOCALITY, POLITICAL] set isCity and isCityOrLarger and stop
                // there, so a later COUNTRY in the list would not set isCountry.
                for(Place.Type pt: placeTypes) {
                    if (pt.equals(Place.Type.LOCALITY)) {
                        isCity = true;
                    }
                    if (pt.equals(Place.Type.ADMINISTRATIVE_AREA_LEVEL_1)) {
                        isState = true;
                    }
                    if (pt.equals(Place.Type.COUNTRY)) {
                        isCountry = true;
                    }
                    for (Place.Type org : cityOrLarger) {
                        if (pt.equals(org)) {
                            isCityOrLarger = true;
                            break;
                        }
                    }
                    if (isCityOrLarger) {
                        break;
                    }
                }
                // Region selections have no radius, so the radius controls are hidden for them and
                // shown for any other place.
                if (isCityOrLarger) {
                    ViewUtil.hideViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                } else {
                    ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
                }

                // Only name, address and coordinates are requested; the region names come from
                // reverse geocoding in the success callback.
                List<Place.Field> placeFields = new ArrayList<>();
                placeFields.add(Place.Field.NAME);
                placeFields.add(Place.Field.ADDRESS);
                placeFields.add(Place.Field.LAT_LNG);

                FetchPlaceRequest request = FetchPlaceRequest.newInstance(item.getPlaceId(), placeFields);

                // Without fine or coarse location permission the fetch is skipped, though the
                // flags and visibility above have already changed.
                if ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    return;
                }

                // Only a success listener is attached; a failed fetch leaves the stored location
                // fields unchanged.
                placesClient.fetchPlace(request)
                        .addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                            @Override
                            public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                                Place place = fetchPlaceResponse.getPlace();
                                // A place without coordinates stores nothing and does not move the
                                // map.
                                if (place.getLatLng() != null) {
                                    changeToThisLocation(place.getLatLng(), place.getName());
                                    try {
                                        // The region names are filled from a reverse-geocoded
                                        // address according to the flag set by the scan, with each
                                        // level also filling the larger ones; the flags are read
                                        // when the callback runs, not when the item was clicked.
                                        Address addr = LocationUtils.getAddressesFromCoordinates(mContext, place.getLatLng());
                                        if (isCity) {
                                            pollLocationCity = addr.getLocality();
                                            pollLocationState = addr.getAdminArea();
                                            pollLocationCountry = addr.getCountryName();
                                        } else if (isState) {
                                            pollLocationState = addr.getAdminArea();
                                            pollLocationCountry = addr.getCountryName();
                                        } else if (isCountry) {
                                            pollLocationCountry = addr.getCountryName();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Address and coordinates are stored even when reverse
                                    // geocoding threw, so a point selection can still be saved.
                                    pollLocationAddress = place.getAddress();
                                    pollLocationLatitude = String.valueOf(place.getLatLng().latitude);
                                    pollLocationLongitude = String.valueOf(place.getLatLng().longitude);
                                }
                            }
                        });

            }
        });

        // The overlay's background drawable is tinted in place with the theme colour.
        comingSoonView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        comingSoonText.setTextSize(30);

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Geocodes the typed text and moves the marker and camera to the first match; it does not
     * change the stored coordinates or address.
     */
    private void geoLocate() {
        Log.d(TAG, "geoLocate: geolocating");
        String searchString = placeAutoCompleteSearchTV.getText().toString();
        Geocoder geocoder = new Geocoder(mContext);
        List<Address> list = new ArrayList<>();
        try {
            // At most one result is requested; on IOException the list stays empty and nothing
            // moves.
            list = geocoder.getFromLocationName(searchString, 1);
        } catch (IOException e) {
            Log.e(TAG, "geoLocate: IOException: " + e.getMessage() );
        }
        if (list.size() > 0) {
            Address address = list.get(0);
            Log.d(TAG, "geoLocate: found a location: " + address.toString());
            LatLng currentLocationLatLng = new LatLng(address.getLatitude(), address.getLongitude());
            changeToThisLocation(currentLocationLatLng, address.getAddressLine(0));
        }
    }

    /**
     * Stores the map, turns on the my-location layer when permission allows, and registers this
     * fragment for map clicks and the my-location button.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(googleMap == null) {
            return;
        }
        this.map = googleMap;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The my-location layer is enabled only when both fine and coarse permission are granted;
        // the listeners below are registered either way.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            updateLocationUI();
        }

        map.setOnMapClickListener(this);
        map.setOnMyLocationButtonClickListener(this);
    }

    /**
     * setMyLocationEnabled throws SecurityException without location permission; the exception is
     * caught and printed so the map stays usable.
     */
    private void updateLocationUI() {
        try {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (SecurityException ste) {
            ste.printStackTrace();
        }
    }

    /**
     * Builds a high-accuracy request, replaces the fused client and callback, checks device
     * location settings, and starts updates. The settings-check callbacks and the location
     * callback run later, after this method has returned.
     */
    private boolean createLocationRequest() {
        // A one-element array lets the anonymous callback write the flag, since a captured local
        // must be effectively final.
        final boolean[] wasChanged = {false};
        // Updates are requested every 10 seconds, and no more often than every 5 seconds.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Updates for the old callback are removed before locationCallback is replaced; afterwards
        // the old callback could no longer be removed.
        stopLocationUpdates();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

        // Each fix replaces the marker, moves the camera, and stores coordinates and a
        // reverse-geocoded address as the point selection.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Fixes are ignored once the fragment is detached, because getString and the
                // context would no longer be usable.
                for (Location location : locationResult.getLocations()) {
                    if (isAdded()) {
                        if (mCurrentLocation != null) {
                            // Counts as changed only if it is a different object and both latitude
                            // and longitude differ. For example, (10, 20) followed by (10, 21) is
                            // not a change because the latitude matches.
                            wasChanged[0] = mCurrentLocation != location
                                    && ( mCurrentLocation.getLatitude() != location.getLatitude()
                                    && mCurrentLocation.getLongitude() != location.getLongitude() );
                        }

                        mCurrentLocation = location; //Change current location class variable

                        if (currentLocationMarker != null) {
                            currentLocationMarker.remove();
                        }

                        LatLng currentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                        changeToThisLocation(currentLocationLatLng, getString(R.string.my_location));
                        pollLocationLatitude = String.valueOf(currentLocationLatLng.latitude);
                        pollLocationLongitude = String.valueOf(currentLocationLatLng.longitude);
                        try {
                            pollLocationAddress = LocationUtils.getAddressFromCoordinates(mContext, currentLocationLatLng);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Updates are stopped after the first handled fix, so one position is
                        // taken per request.
                        stopLocationUpdates();

                        // Stops looping once a fix is stored and nothing changed; otherwise later
                        // fixes in the same result are applied too.
                        if (!wasChanged[0] && !pollLocationLatitude.isEmpty()) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        };

        // The settings check asks whether the device settings satisfy this request before the last
        // known location is read.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(builder.build());

        task.addOnSuccessListener(mContext, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize location
                // requests here.

                if (! (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {

                    return;
                }
                // A cached last location moves the map but does not store coordinates; only when
                // there is none are updates started, and their callback stores the point.
                fusedLocationClient.getLastLocation().addOnSuccessListener(mContext, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mCurrentLocation = location;
                            // Logic to handle location object
                            if (currentLocationMarker != null) {
                                currentLocationMarker.remove();
                            }

                            LatLng currentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                            changeToThisLocation(currentLocationLatLng, getString(R.string.my_location));

                        } else {
                            startLocationUpdates();
                        }

                    }
                });
            }
        });

        // A resolvable failure shows the system settings dialog with REQUEST_CHECK_SETTINGS; any
        // other failure, and a failure to send the dialog, is ignored.
        task.addOnFailureListener(mContext, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mContext, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });

        // Updates are started here as well, without waiting for the settings check to finish.
        startLocationUpdates();

        return wasChanged[0];
    }

    /**
     * Starts a fresh location request and resets the search state and region flags, then shows the
     * radius controls for a point around the device.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        // The fix arrives asynchronously, after clearParams below has run, so its marker uses the
        // street-level zoom.
        createLocationRequest();
        hideSoftKeyboard();
        placeAutoCompleteSearchTV.clearFocus();
        placeAutoCompleteSearchTV.setText("");
        isCityOrLarger = false;
        clearParams();
        ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);

        // Returning false lets the map also run its default my-location button behaviour.
        return false;
    }

    /**
     * Stops updates before pausing so the callback does not keep receiving fixes while the
     * fragment is not visible.
     */
    @Override
    public void onPause() {
        stopLocationUpdates();
        super.onPause();
    }

    /**
     * Nothing to remove before createLocationRequest has created the client.
     */
    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * A tap on the map becomes a point selection at that spot, with the reverse-geocoded address
     * as both marker title and stored address.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        isCityOrLarger = false;
        String address;
        try {
            address = LocationUtils.getAddressFromCoordinates(mContext, latLng);
        } catch (IOException e) {
            // Without a geocoder answer the point is still stored, under a generic label.
            address = getString(R.string.selected_location);
            e.printStackTrace();
        }
        // changeToThisLocation runs before clearParams below, so its zoom still reads the
        // isCountry, isState and isCity values from the previous selection.
        changeToThisLocation(latLng, address);
        pollLocationLatitude = String.valueOf(latLng.latitude);
        pollLocationLongitude = String.valueOf(latLng.longitude);
        pollLocationAddress = address;
        hideSoftKeyboard();
        placeAutoCompleteSearchTV.clearFocus();
        placeAutoCompleteSearchTV.setText("");
        // Region flags are cleared so saveData takes the point branch for this tap.
        clearParams();
        ViewUtil.showViews(titlePollRadius, tvValueRadius, sliderRadius, leftMinRadiusValue, rightMaxRadiusValue);
    }

    /**
     * Resets all four region flags; called whenever a new selection begins or "all" is chosen.
     */
    public void clearParams() {
        isCityOrLarger = false;
        isCity = false;
        isState = false;
        isCountry = false;
    }

    /**
     * Replaces the single marker with one at latLng titled with the given text, then animates the
     * camera there; requires map to have been set by onMapReady.
     */
    private void changeToThisLocation(LatLng latLng, String cityName) {
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
        }
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.title(cityName);
        currentLocationMarker = map.addMarker(options);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(latLng);
        // Zoom follows the first true flag: country 5, state 7.5, city 10, otherwise 15. For
        // example, a searched state with isState true gets 7.5, and a my-location fix after
        // clearParams gets 15.
        builder.zoom(isCountry ? 5f : isState ? 7.5f : isCity ? 10f : 15f);
        builder.bearing(0);
        builder.tilt(0);
        CameraPosition cameraPosition = builder.build();
        // The camera is reset to no bearing and no tilt and animated through changeCamera.
        changeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        hideSoftKeyboard();
    }

    /**
     * Animates with no completion callback.
     */
    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * The duration clamp yields 1000, so every animation here lasts one second.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        int   duration   = 1;


        duration = Math.max(1000, duration);

        map.animateCamera(update, duration, callback);
    }

    /**
     * Requests updates through the current client and callback; returns without requesting when
     * neither fine nor coarse permission is granted.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                mContext,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null looper makes the provider deliver callbacks on the calling thread's looper;
        // fusedLocationClient and locationRequest must already be set by createLocationRequest.
        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback,
                null /* Looper */);
    }

    /**
     * Hides the keyboard through the shared keyboard helper.
     */
    private void hideSoftKeyboard() {
        KeyboardUtils.hide(mContext);
    }

    /**
     * Handles the location permission result for request code 1147; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1147:
                // Both of the first two results must be granted before the location flow starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) { // Location Permission was granted.
                    createLocationRequest();
                } else { // Location Permission not granted.
                    // On denial the "all" button is checked, which runs the radio listener and
                    // resets the flags and radius controls.
                    pollLocationRadioGroup.check(getLocationTypeId(0));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Maps a type index to its radio button id; indices other than 0, 1 and 2 give 0.
     */
    private int getLocationTypeId(int index) {
        switch(index) {
            case 0:
                return R.id.pollLocationAll;
            case 1:
                return R.id.pollMyLocation;
            case 2:
                return R.id.pollLocationSearch;
            default:
                return 0;
        }
    }

    /**
     * Inverse of getLocationTypeId; an unknown id maps to 0, which is "all locations".
     */
    private int getLocationTypeIndex(int id) {
        switch(id) {
            case R.id.pollLocationAll:
                return 0;
            case R.id.pollMyLocation:
                return 1;
            case R.id.pollLocationSearch:
                return 2;
            default:
                return 0;
        }
    }
}
