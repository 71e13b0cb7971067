package com.zenrilor.host;

import android.app.Service;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.MobileAdsInitProvider;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's Play services, as far as the app asks them (robolectric.properties installs these
 * shadows): whether the phone has them, the push token that the push service gives the app, joining
 * and leaving push topics (the host's pushes go to the token), the advertising id, the ads service
 * and, where the phone has them, the fused location from its GPS.
 */
public class PlayServices {

    private static String token;
    private static final String AD_ID = UUID.randomUUID().toString();
    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    /**
     * Gives the app a new push token through its push service's onNewToken, as Firebase's would
     * (on the main thread: a lookup from a worker thread gets the token at once, the service after).
     */
    public static synchronized String issueToken() {
        String issued = token = "host-" + UUID.randomUUID();
        Runnable deliver = () -> {
            try {
                Class<?> type = Class.forName("com.zenrilor.messaging.firebase.CFirebaseMessagingService");
                Object service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                type.getMethod("onNewToken", String.class).invoke(service, issued);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run();
        else new Handler(Looper.getMainLooper()).post(deliver);
        return issued;
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowInstanceId {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            String current;
            synchronized (PlayServices.class) {
                current = token != null ? token : issueToken();
            }
            return Tasks.forResult(new InstanceIdResult() {
                @Override public String getId() { return INSTANCE_ID; }
                @Override public String getToken() { return current; }
            });
        }

        @Implementation
        protected String getToken() {
            return token;
        }

        @Implementation
        protected void deleteInstanceId() {
            synchronized (PlayServices.class) {
                token = null;
            }
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class ShadowMessaging {
        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> unsubscribeFromTopic(String topic) {
            return Tasks.forResult(null);
        }
    }

    /** Whether the phone has Google Play services (the `playservices` step); it has none unless told. */
    static boolean installed;

    /** Play services' availability: what the phone has when the `playservices` step installed them, else the library's own answer. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowApiAvailability {
        @RealObject
        private GoogleApiAvailability real;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return installed ? ConnectionResult.SUCCESS : reflector(Availability.class, real).isGooglePlayServicesAvailable(context);
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
            return installed ? ConnectionResult.SUCCESS : reflector(Availability.class, real).isGooglePlayServicesAvailable(context, minimumVersion);
        }
    }

    @ForType(GoogleApiAvailability.class)
    interface Availability {
        @Direct
        int isGooglePlayServicesAvailable(Context context);

        @Direct
        int isGooglePlayServicesAvailable(Context context, int minimumVersion);
    }

    /**
     * The fused location, where the phone has Play services: it follows the phone's GPS (the `location` step),
     * its latest fix first, on the looper asked for (or the caller's). Without them, the library's own answer.
     */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocation {
        private static final Map<LocationCallback, LocationListener> requests = new HashMap<>();
        @RealObject
        private FusedLocationProviderClient real;

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            if (!installed) return reflector(Fused.class, real).requestLocationUpdates(request, callback, looper);
            LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(List.of(fix)));
            Looper on = looper != null ? looper : Looper.myLooper();
            synchronized (requests) {
                requests.put(callback, listener);
            }
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, on);
            Location last = gps.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                new Handler(on).post(() -> {
                    synchronized (requests) {
                        if (requests.get(callback) != listener) return;
                    }
                    listener.onLocationChanged(last);
                });
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            if (!installed) return reflector(Fused.class, real).removeLocationUpdates(callback);
            LocationListener listener;
            synchronized (requests) {
                listener = requests.remove(callback);
            }
            if (listener != null) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class).removeUpdates(listener);
            return Tasks.forResult(null);
        }
    }

    @ForType(FusedLocationProviderClient.class)
    interface Fused {
        @Direct
        Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper);

        @Direct
        Task<Void> removeLocationUpdates(LocationCallback callback);
    }

    /** The location settings check, where the phone has Play services: met while the phone's location is on. */
    @Implements(SettingsClient.class)
    public static class ShadowLocationSettings {
        @RealObject
        private SettingsClient real;

        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            if (!installed) return reflector(Settings.class, real).checkLocationSettings(request);
            LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            if (!manager.isLocationEnabled()) return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, new LocationSettingsStates(gps, network, false, gps, network, false)));
            return Tasks.forResult(response);
        }
    }

    @ForType(SettingsClient.class)
    interface Settings {
        @Direct
        Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request);
    }

    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }

    /**
     * The ads service: with no ad server to reach, starting reports no adapters and every rewarded
     * ad fails to load with no fill, on the main thread as the SDK answers.
     */
    @Implements(MobileAds.class)
    public static class ShadowMobileAds {
        @Implementation
        protected static void initialize(Context context, OnInitializationCompleteListener listener) {
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
            }
        }

        @Implementation
        protected static void setRequestConfiguration(RequestConfiguration configuration) {
        }
    }

    /** The SDK's init provider would start its measurement module at the process start. */
    @Implements(MobileAdsInitProvider.class)
    public static class ShadowMobileAdsInitProvider {
        @Implementation
        protected void attachInfo(Context context, ProviderInfo info) {
        }
    }

    @Implements(RewardedAd.class)
    public static class ShadowRewardedAd {
        @Implementation
        protected void __constructor__(Context context, String adUnitId) {
        }

        @Implementation
        protected void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }

        @Implementation
        protected boolean isLoaded() {
            return false;
        }
    }
}
