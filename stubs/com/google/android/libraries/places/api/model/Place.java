package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for the Places SDK's place (not served here): the fields a request asked for, the
 * others null.
 */
public final class Place {

    /** The place fields a request can ask for. */
    public enum Field {
        NAME, ADDRESS, LAT_LNG, PHOTO_METADATAS
    }

    /** The place types the app tells apart; the web service names them in lower case. */
    public enum Type {
        COUNTRY, ADMINISTRATIVE_AREA_LEVEL_1, LOCALITY
    }

    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<PhotoMetadata> photoMetadatas;

    public Place(String name, String address, LatLng latLng, List<PhotoMetadata> photoMetadatas) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.photoMetadatas = photoMetadatas;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<PhotoMetadata> getPhotoMetadatas() {
        return photoMetadatas;
    }

    @Override
    public String toString() {
        return "Place{name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }
}
