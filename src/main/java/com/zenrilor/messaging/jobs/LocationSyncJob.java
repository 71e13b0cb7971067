/*
 * Periodic job that caches one device location when the user has opted into location polling and
 * holds fine or coarse location permission. onRunJob starts a worker thread that checks location
 * settings and then requests fused-provider updates. The job thread blocks on a one-shot latch
 * until the worker releases it, then removes updates and returns the outcome kept in an
 * AtomicBoolean. The location fields are written on the worker thread and read by the callbacks,
 * stopLocationUpdates and onCancel, so stopLocationUpdates must handle a client that was never
 * created.
 */
package com.zenrilor.messaging.jobs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.LocationUtils;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationSyncJob extends Job {
    /**
     * Stays null when polling is off or permission is missing, which is why stopLocationUpdates
     * checks it.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Count of 1, so the first countDown releases onRunJob. Later calls, such as the one from
     * onCancel, have no further effect.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {

        // Atomic holder so the anonymous classes can write the result across threads. It starts true, so a
        // run with polling off reports success.
        final AtomicBoolean success = new AtomicBoolean(true);

        // the job thread waits on the latch until the worker thread has finished
        new Thread() {
            @Override
            public void run() {
                // With polling off, the worker only sleeps and releases the latch, and success
                // stays true.
                if (CAPreferences.getBoolean(CAPreference.OPT_INTO_LOCATION_POLLING)) {
                    // Both permissions denied: the opt-in is switched off so later runs skip this
                    // block. The latch is released at once without the sleep, and success is still
                    // true, so the job reports SUCCESS.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, false);
                        countDownLatch.countDown();
                        return;
                    }

                    locationRequest = LocationRequest.create();
                    // 5 × 60 × 1000 = 300,000 ms between updates, with batching delayed by at most
                    // 30 × 60 × 1000 = 1,800,000 ms.
                    locationRequest.setInterval(5 * 60 * 1000L);
                    locationRequest.setMaxWaitTime(30 * 60 * 1000L);
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

                    // A null result marks failure. Otherwise only the first location in the list
                    // is cached, and updates are removed right away. An empty list leaves success
                    // true with nothing cached.
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                success.set(false);
                                return;
                            }
                            for (Location location : locationResult.getLocations()) {
                                LocationUtils.cacheLocation(getContext(), location);
                                stopLocationUpdates();
                                break;
                            }
                            success.set(true);
                        }
                    };

                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    builder.addLocationRequest(locationRequest);
                    SettingsClient client = LocationServices.getSettingsClient(getContext());
                    // The settings check is asynchronous, so its listeners run later, on the
                    // thread the Task delivers to, while the worker thread continues to the sleep.
                    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
                    task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                            // Permission is checked again because it can change between the
                            // earlier check and this callback. Either fine or coarse permission is
                            // enough.
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                startLocationUpdates();
                            } else {
                                success.set(false);
                            }
                        }
                    });

                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (e instanceof ResolvableApiException) {
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                            }
                            // Any settings failure, resolvable or not, marks the run as failed.
                            // Updates are never requested in that case.
                            success.set(false);
                        }
                    });
                }
                // The 3,000 ms sleep is the only time allowed for the settings check and a first
                // fix. After the latch opens, onRunJob removes updates, so a location arriving
                // later is not cached.
                SystemClock.sleep(3000);
                countDownLatch.countDown();
            }

        }.start();


        try {
            // An interrupt is swallowed, and the job goes on to remove updates and report whatever
            // result is set so far.
            countDownLatch.await();
        } catch (InterruptedException e) {

        }
        stopLocationUpdates();


        // Failure comes only from a null location result, a failed settings check or permission
        // lost before updates start.
        return success.get() ? Result.SUCCESS : Result.FAILURE;
    }

    @Override
    protected void onCancel() {
        // Sleeps the same 3,000 ms, then releases the latch so a blocked onRunJob can return, and
        // removes any active updates.
        SystemClock.sleep(3000);
        countDownLatch.countDown();
        stopLocationUpdates();

        super.onCancel();
    }

    /**
     * No-op when a request with this tag already exists. Otherwise it runs every 6 h (21,600,000
     * ms) with a 3 h (10,800,000 ms) flex window, only when the battery is not low, and with the
     * requirements enforced.
     */
    public static void scheduleLocationJob() {
        Set<JobRequest> scheduledJobs = JobManager.instance().getAllJobRequestsForTag("job_location_sync");
        if (!scheduledJobs.isEmpty()) {
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder("job_location_sync")
                .setPeriodic(TimeUnit.HOURS.toMillis(6L), TimeUnit.HOURS.toMillis(3L))
                .setUpdateCurrent(true)
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                .setRequirementsEnforced(true);


        builder.build().schedule();
    }


    /**
     * Guarded by the same either-permission rule as the callers. Passing a null Looper delivers
     * callbacks on the calling thread's looper, which is the thread running the settings success
     * listener.
     */
    private void startLocationUpdates() {


        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }


    /**
     * Called from the location callback, after the latch opens and from onCancel, so it may run
     * more than once per job.
     */
    private void stopLocationUpdates() {

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }


    }

}
