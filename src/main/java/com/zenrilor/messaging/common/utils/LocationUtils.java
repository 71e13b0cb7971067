/*
 * Converts map coordinates into address text through the platform Geocoder, caches the user's last
 * location in CAPreferences, and builds a shareable maps link. cacheLocation stores the raw
 * coordinates first, then geocodes them with getAddressesFromCoordinates and stores the address
 * parts, so a failed lookup leaves only the coordinates updated.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /**
     * buildUrlToShare fills the three brace placeholders by plain string replacement. The 15z
     * suffix is kept as written.
     */
    public static String MAP_URL_ADDRESS_LOCATION = "https://www.google.com/maps/place/{address}/@{latitude},{longitude},15z";

    /**
     * Geocodes with the device's default locale and returns the first address line. On an
     * IOException it returns a "Latitude: ... Longitude: ..." text instead of throwing. An empty
     * result list makes get(0) throw IndexOutOfBoundsException to the caller.
     */
    public static String getAddressFromCoordinates(Context mContext, LatLng requestedAddress)
            throws IOException {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        List<Address> listAddresses;

        try {
            listAddresses = geocoder.getFromLocation(requestedAddress.latitude, requestedAddress.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            return "Latitude: " + requestedAddress.latitude + " Longitude: " + requestedAddress.longitude;

        }

        return (listAddresses.get(0).getAddressLine(0));

    }

    public static void cacheLocation(Context mContext, Location mLocation) {
        // The coordinates are saved before any geocoding, so they persist even when the lookup
        // below fails.
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LONGITUDE, String.valueOf(mLocation.getLongitude()));
        CAPreferences.setString(CAPreference.USER_LAST_LOCATION_LATITUDE, String.valueOf(mLocation.getLatitude()));


        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());

        try {
            // This lookup uses Locale.US, so the cached city, state and country names come in US
            // English even when the device locale differs.
            Address address = getAddressesFromCoordinates(mContext, latLng);

            String addressLine = address.getAddressLine(0);
            String city = address.getLocality();
            String state = address.getAdminArea();
            String country = address.getCountryName();
            String postalCode = address.getPostalCode();

            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_ADDRESS, addressLine);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_CITY, city);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_COUNTRY, country);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_POSTAL_CODE, postalCode);
            CAPreferences.setString(CAPreference.USER_LAST_LOCATION_STATE, state);
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for at most one result and returns it. An empty list throws IndexOutOfBoundsException,
     * and a Geocoder I/O error propagates as IOException.
     */
    public static Address getAddressesFromCoordinates(Context mContext, LatLng requestedAddress)
            throws IOException {
        Geocoder gcd = new Geocoder(mContext, Locale.US);
        List<Address> addresses = gcd.getFromLocation(requestedAddress.latitude, requestedAddress.longitude, 1);

        return addresses.get(0);

    }

    public static String buildUrlToShare(LatLng latLng, String address) throws UnsupportedEncodingException {
        String url = MAP_URL_ADDRESS_LOCATION
                .replace("{latitude}", String.valueOf(latLng.latitude))
                .replace("{longitude}", String.valueOf(latLng.longitude))
                .replace("{address}", URLEncoder.encode(address, "utf-8"));
        return url;
    }
}
