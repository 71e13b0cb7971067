package com.google.android.libraries.places.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Part of the Places stand-in: a client that asks Google's Places web service (autocomplete,
 * details, nearby search and photo) with the app's API key, off the main thread. Web service
 * errors fail the task with an ApiException.
 */
final class PlacesWebClient implements PlacesClient {

    private static final String BASE = "https://maps.googleapis.com/maps/api/place/";
    private static final int TIMEOUT_MS = 15000;
    /** Radius of the nearby search that stands in for the current place. */
    private static final String NEARBY_RADIUS_M = "100";
    private static final int LARGEST_PHOTO = 1600;

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final String apiKey;

    PlacesWebClient(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.call(EXECUTOR, () -> {
            Uri.Builder uri = endpoint("autocomplete/json")
                    .appendQueryParameter("input", request.getQuery() == null ? "" : request.getQuery());
            if (request.getSessionToken() != null) {
                uri.appendQueryParameter("sessiontoken", request.getSessionToken().toString());
            }
            RectangularBounds bounds = request.getLocationBias();
            if (bounds != null) {
                uri.appendQueryParameter("locationbias", "rectangle:"
                        + bounds.getSouthwest().latitude + "," + bounds.getSouthwest().longitude + "|"
                        + bounds.getNortheast().latitude + "," + bounds.getNortheast().longitude);
            }
            if (request.getTypeFilter() != null) {
                uri.appendQueryParameter("types", request.getTypeFilter().getTypes());
            }
            JSONObject json = getJson(uri);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            JSONArray array = json.optJSONArray("predictions");
            for (int i = 0; array != null && i < array.length(); i++) {
                predictions.add(toPrediction(array.getJSONObject(i)));
            }
            return FindAutocompletePredictionsResponse.newInstance(predictions);
        });
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return Tasks.call(EXECUTOR, () -> {
            Uri.Builder uri = endpoint("details/json")
                    .appendQueryParameter("place_id", request.getPlaceId())
                    .appendQueryParameter("fields", webFields(request.getPlaceFields()));
            JSONObject json = getJson(uri);
            JSONObject result = json.optJSONObject("result");
            if (result == null) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND"));
            }
            return FetchPlaceResponse.newInstance(toPlace(result, request.getPlaceFields(), "formatted_address"));
        });
    }

    @Override
    public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
        return Tasks.call(EXECUTOR, () -> {
            Uri.Builder uri = endpoint("photo")
                    .appendQueryParameter("photo_reference", request.getPhotoMetadata().getPhotoReference());
            // The service wants at least one side limit.
            int maxWidth = request.getMaxWidth() > 0 || request.getMaxHeight() > 0 ? request.getMaxWidth() : LARGEST_PHOTO;
            if (maxWidth > 0) {
                uri.appendQueryParameter("maxwidth", String.valueOf(Math.min(maxWidth, LARGEST_PHOTO)));
            }
            if (request.getMaxHeight() > 0) {
                uri.appendQueryParameter("maxheight", String.valueOf(Math.min(request.getMaxHeight(), LARGEST_PHOTO)));
            }
            byte[] bytes = get(uri);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "the photo could not be decoded"));
            }
            return FetchPhotoResponse.newInstance(bitmap);
        });
    }

    @Override
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        return Tasks.call(EXECUTOR, () -> {
            Location location = lastKnownLocation();
            if (location == null) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "the device position is not known"));
            }
            Uri.Builder uri = endpoint("nearbysearch/json")
                    .appendQueryParameter("location", location.getLatitude() + "," + location.getLongitude())
                    .appendQueryParameter("radius", NEARBY_RADIUS_M);
            JSONObject json = getJson(uri);
            List<PlaceLikelihood> places = new ArrayList<>();
            JSONArray results = json.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                // Nearby search gives the short address as "vicinity".
                places.add(new PlaceLikelihood(toPlace(results.getJSONObject(i), request.getPlaceFields(), "vicinity")));
            }
            return FindCurrentPlaceResponse.newInstance(places);
        });
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager == null) {
            return null;
        }
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** At Google's web service, or where the system property places.url says (the test host's server replacement). */
    private Uri.Builder endpoint(String path) {
        return Uri.parse(System.getProperty("places.url", BASE) + path).buildUpon()
                .appendQueryParameter("key", apiKey)
                .appendQueryParameter("language", Locale.getDefault().getLanguage());
    }

    /** The web service's JSON answer; a status other than OK or ZERO_RESULTS fails. */
    private static JSONObject getJson(Uri.Builder uri) throws ApiException {
        JSONObject json;
        try {
            json = new JSONObject(new String(get(uri), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "unreadable answer: " + e.getMessage()));
        }
        String status = json.optString("status", "OK");
        if ("OK".equals(status) || "ZERO_RESULTS".equals(status)) {
            return json;
        }
        String message = status + (json.has("error_message") ? ": " + json.optString("error_message") : "");
        int code = "REQUEST_DENIED".equals(status) || "INVALID_REQUEST".equals(status)
                ? CommonStatusCodes.DEVELOPER_ERROR : CommonStatusCodes.ERROR;
        throw new ApiException(new Status(code, message));
    }

    private static byte[] get(Uri.Builder uri) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "HTTP " + code));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String webFields(List<Place.Field> fields) {
        List<String> names = new ArrayList<>();
        for (Place.Field field : fields) {
            switch (field) {
                case NAME:
                    names.add("name");
                    break;
                case ADDRESS:
                    names.add("formatted_address");
                    break;
                case LAT_LNG:
                    names.add("geometry/location");
                    break;
                case PHOTO_METADATAS:
                    names.add("photos");
                    break;
            }
        }
        return android.text.TextUtils.join(",", names);
    }

    /** A place with only the asked-for fields filled in. */
    private static Place toPlace(JSONObject json, List<Place.Field> fields, String addressKey) throws JSONException {
        String name = fields.contains(Place.Field.NAME) ? json.optString("name", null) : null;
        String address = fields.contains(Place.Field.ADDRESS) ? json.optString(addressKey, null) : null;
        LatLng latLng = null;
        JSONObject geometry = json.optJSONObject("geometry");
        JSONObject location = geometry == null ? null : geometry.optJSONObject("location");
        if (fields.contains(Place.Field.LAT_LNG) && location != null) {
            latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        }
        List<PhotoMetadata> photos = null;
        JSONArray photoArray = json.optJSONArray("photos");
        if (fields.contains(Place.Field.PHOTO_METADATAS) && photoArray != null) {
            photos = new ArrayList<>();
            for (int i = 0; i < photoArray.length(); i++) {
                JSONObject photo = photoArray.getJSONObject(i);
                List<String> credits = new ArrayList<>();
                JSONArray attributions = photo.optJSONArray("html_attributions");
                for (int j = 0; attributions != null && j < attributions.length(); j++) {
                    credits.add(attributions.getString(j));
                }
                photos.add(new PhotoMetadata(photo.getString("photo_reference"), android.text.TextUtils.join(", ", credits)));
            }
        }
        return new Place(name, address, latLng, photos);
    }

    private static AutocompletePrediction toPrediction(JSONObject json) throws JSONException {
        JSONObject formatting = json.optJSONObject("structured_formatting");
        if (formatting == null) {
            formatting = new JSONObject();
        }
        List<Place.Type> types = new ArrayList<>();
        JSONArray typeArray = json.optJSONArray("types");
        for (int i = 0; typeArray != null && i < typeArray.length(); i++) {
            for (Place.Type type : Place.Type.values()) {
                if (type.name().equalsIgnoreCase(typeArray.getString(i))) {
                    types.add(type);
                }
            }
        }
        return new AutocompletePrediction(
                json.getString("place_id"),
                json.optString("description", ""), matches(json.optJSONArray("matched_substrings")),
                formatting.optString("main_text", ""), matches(formatting.optJSONArray("main_text_matched_substrings")),
                formatting.optString("secondary_text", ""), matches(formatting.optJSONArray("secondary_text_matched_substrings")),
                Collections.unmodifiableList(types));
    }

    private static int[][] matches(JSONArray array) throws JSONException {
        if (array == null) {
            return new int[0][];
        }
        int[][] result = new int[array.length()][];
        for (int i = 0; i < array.length(); i++) {
            JSONObject match = array.getJSONObject(i);
            result[i] = new int[]{match.optInt("offset"), match.optInt("length")};
        }
        return result;
    }
}
