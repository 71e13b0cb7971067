/*
 * Boots the messaging app's process-wide services when the process starts and hands out lazily
 * built shared helpers afterwards. onCreate spreads the work over a fixed thread pool, a few
 * one-off threads and the AsyncTask pool, and keeps only some of the steps on the main thread, so
 * the steps on other threads may finish in any order after onCreate returns. The instance is also
 * published in a static field for code without a Context. Later, activities and services reach the
 * cached managers, the analytics tracker and the survey and poll JSON through the getters.
 */
package com.zenrilor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.drm.DrmManagerClient;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;

import com.android.mms.util.DownloadManager;
import com.android.mms.util.RateController;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.libraries.places.api.Places;
import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LifecycleHandler;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.TypefaceManager;
import com.zenrilor.messaging.common.google.PduLoaderManager;
import com.zenrilor.messaging.common.google.ThumbnailManager;
import com.zenrilor.messaging.common.utils.DualSimUtils;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.transaction.SyncContactDetails;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.jobs.MeiJobCreator;
import com.zenrilor.messaging.jobs.OutlierLevelSyncJob;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.mms.layout.LayoutManager;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.InitializerHelper;
import com.zenrilor.messaging.utils.ReferrerUtils;
import com.zenrilor.messaging.utils.Utils;

import dagger.hilt.android.HiltAndroidApp;
import io.branch.referral.Branch;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@SuppressWarnings("Convert2Lambda")
@HiltAndroidApp
public class MessagingApp extends Hilt_MessagingApp {

    private static final String TAG = MessagingApp.class.getSimpleName();

    /**
     * Read once when the instance is constructed and used to size the pool in onCreate; for
     * example, 4 reported processors give 8 pool threads.
     */
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    public Executor mExecutor;

    /**
     * Names each thread it creates after the tag plus a counter starting at 1, for example
     * "Initializer All-1", then "Initializer All-2", and drops every one to the lowest priority so
     * startup work yields to the UI thread.
     */
    private static class BackgroundLoaderThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        private final String mTag;

        public BackgroundLoaderThreadFactory(String tag) {
            mTag = tag;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, mTag + "-" + mCount.getAndIncrement());
            if (thread.getPriority() != Thread.MIN_PRIORITY) {
                thread.setPriority(Thread.MIN_PRIORITY);
            }
            return thread;
        }
    }

    public static MessagingApp messagingApp = null;
    private TelephonyManager mTelephonyManager;
    private ThumbnailManager mThumbnailManager;
    private PduLoaderManager mPduLoaderManager;
    private DrmManagerClient mDrmManagerClient;
    private MainActivity mainActivity;

    private JSONObject appSurveyData;
    private JSONObject appPollResultData;

    public HybridDecrypt hybridDecrypt;

    private static Tracker sTracker;
    private static GoogleAnalytics sAnalytics;

    /**
     * Set when the instance is constructed, so the final log in onCreate reports the time elapsed
     * since then, not just the time spent in onCreate.
     */
    long time = DateFormatter.now();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "MessagingApp Started");


        BlockingQueue<Runnable> deQue = new LinkedBlockingQueue<>();
        ThreadFactory factory = new BackgroundLoaderThreadFactory("Initializer All");
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past NUMBER_OF_CORES * 2 threads; extra tasks wait in the queue. The 5-second keep-alive
        // has no effect because core threads are not allowed to time out.
        mExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 5L,
                TimeUnit.SECONDS, deQue, factory);

        // Register the Life Cycle Handler
        registerActivityLifecycleCallbacks(new LifecycleHandler());


        // Published before any background task starts, so getApplication() returns this instance
        // to code that runs from those tasks.
        messagingApp = this;

        final Context app = this;

        // The job library numbers its jobs from 100 on, clear of the fixed ids that the app's
        // JobIntentServices enqueue with (UploadAndStatsService's 1, the others' up to 16), which
        // would otherwise replace its jobs in the system's scheduler and be replaced by them.
        JobConfig.setJobIdOffset(100);

        // A dedicated thread instead of the pool; the job creator is registered with the job
        // manager before the outlier job is scheduled, so the library can build that job when it
        // runs.
        Thread thread = new Thread(() -> {
            DualSimUtils.INSTANCE.init(app);
            CAPreferences.init(app);
            sAnalytics = GoogleAnalytics.getInstance(app);

            JobManager.create(app).addJobCreator(new MeiJobCreator());
            OutlierLevelSyncJob.scheduleOutlierLevelJob();
        });
        thread.setName("Ggl_Analytic_&_Job_Scheduler");
        thread.start();

        mExecutor.execute(() -> {
            loadDefaultPreferenceValues();

            // Default preference values are written before the initializer helper and the
            // first-launch check below run on this same pool thread.
            new InitializerHelper(app).initializerAll(app);

            Branch.getAutoInstance(getApplicationContext());

            // The referrer is fetched only while FIRST_LAUNCH is true, and the flag is cleared
            // even when that fetch throws SecurityException, so later launches never retry it.
            if (CAPreferences.getBoolean(CAPreference.FIRST_LAUNCH)) {
                try {
                    ReferrerUtils.getReferrer(app);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                CAPreferences.setBoolean(CAPreference.FIRST_LAUNCH, false);
            }
        });

        // Once Looper.loop() starts, this task does not return and so keeps its pool thread,
        // leaving the other pool threads for the remaining tasks.
        mExecutor.execute(() -> {
            // This pool thread runs its own looper once setup is done
            try {
                Looper.prepare();
            } catch (Exception ignore) {
            }

            ThemeManager.init(getApplicationContext());

            try {
                // Tink needs the hybrid primitives registered before getPrimitive can return a
                // HybridDecrypt. If any of the caught errors occurs, hybridDecrypt stays null and
                // the error is only reported to Crashlytics.
                HybridConfig.register();
                hybridDecrypt = EncryptUtils.getOrGenerateNewKeysetHandle(getApplicationContext()).getPrimitive(HybridDecrypt.class);
            } catch (GeneralSecurityException | IllegalAccessError | IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            Branch.enableLogging();

            Places.initialize(getApplicationContext(), getString(R.string.google_api_key));


            LiveViewManager.init(getApplicationContext());

            try {
                Looper.loop();
            } catch (Exception ignore) {
            }
        });


        // Contact and conversation repair runs only when READ_SMS is already granted; without it
        // this whole block is skipped for this launch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            new Thread(() -> {
                // The republishes below build their HTTP answer handlers on this thread, which
                // the HTTP library allows only on a looper thread; the sync client answers them here.
                Looper.prepare();
                ContactsDatabase contactsDb = new ContactsDatabase(app);
                try {
                    // A locked database is reported and the thread carries on with the sync checks
                    // rather than stopping.
                    contactsDb.establishThreads();
                } catch (SQLiteDatabaseLockedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                SyncContactDetails syncContactDetails = new SyncContactDetails(this);

                // Each check is paired with its own repair, and the three pairs run independently,
                // so any number of them may run in one launch.
                if (syncContactDetails.checkSyncNeeded()) {
                    syncContactDetails.fixFailedSync();
                }

                if (syncContactDetails.checkSyncTimestampNeeded()) {
                    syncContactDetails.fixTimestampFailedSync();
                }

                if (syncContactDetails.checkCustomTagsSyncNeeded()) {
                    syncContactDetails.fixFailedCustomTagsSync();
                }

                // Conversation labels are refreshed only once the database has been marked as
                // synced.
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    DataSource.INSTANCE.updateAllConversationsLabels(this);
                }
            }).start();
        }

        // MmsConfig, RateController and LayoutManager are set up synchronously on the main thread
        // before onCreate returns, while DownloadManager is set up later on the pool.
        MmsConfig.init(this);
        mExecutor.execute(() -> {
            DownloadManager.init(this);
        });

        RateController.init(this);

        LayoutManager.init(this);

        TypefaceManager.overrideFont(getApplicationContext(), "SERIF", "fonts/proxima-nova-regular.ttf");

        // Use bundled version
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
        EmojiCompat.init(config);

        // Both objects start empty, so their getters return non-null values after onCreate unless
        // setAppSurveyData is later given null.
        appSurveyData = new JSONObject();
        appPollResultData = new JSONObject();

        // Runs on the AsyncTask pool, not mExecutor. When Play services is missing, unavailable or
        // the lookup fails, adInfo stays null and a null ADVERTISING_ID is stored, which
        // overwrites any earlier value.
        AsyncTask.execute(() -> {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            String adId = null;
            if (adInfo != null)
                try {
                    adId = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            CAPreferences.setString(CAPreference.ADVERTISING_ID, adId);
        });


        mExecutor.execute(() -> {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    // Logs one line for each adapter in the status map and skips entries whose
                    // status is null.
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        if (status != null)
                            Log.d(TAG, String.format(
                                    "Adapter name: %s, Description: %s, Latency: %d",
                                    adapterClass, status.getDescription(), status.getLatency()));
                    }
                }
            });

            RequestConfiguration.Builder configurationBuilder = new RequestConfiguration.Builder();
            // Marks the two listed device ids as test devices for all later ad requests.
            configurationBuilder.setTestDeviceIds(Arrays.asList("089B73421DEF6FFDFF3608AC1FD53E46", "88A386098BB0952897186F26AC1C81CC"));
            MobileAds.setRequestConfiguration(configurationBuilder.build());
        });


        Log.v(TAG, "onCreate Finished (since last event: " + (DateFormatter.now() - time));
    }

    /**
     * Calling the getters here builds a PDU loader or thumbnail manager if none exists yet, before
     * passing the low-memory signal to it.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();   
        getPduLoaderManager().onLowMemory();
        getThumbnailManager().onLowMemory();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Returns null when called before onCreate has assigned the instance.
     */
    public static synchronized MessagingApp getApplication() {
        return messagingApp;
    }

    public String getDeviceCountryCode() {
        return Utils.getDeviceISOCountryCode(getApplicationContext());
    }

    /**
     * Built on first use with the application context and reused afterwards; the same pattern
     * holds for the PDU loader, DRM client and telephony getters below.
     */
    public ThumbnailManager getThumbnailManager() {
        if (mThumbnailManager == null) {
            mThumbnailManager = new ThumbnailManager(getApplicationContext());
        }
        return mThumbnailManager;
    }

    public PduLoaderManager getPduLoaderManager() {
        if (mPduLoaderManager == null) {
            mPduLoaderManager = new PduLoaderManager(getApplicationContext());
        }
        return mPduLoaderManager;
    }

    public DrmManagerClient getDrmManagerClient() {
        if (mDrmManagerClient == null) {
            mDrmManagerClient = new DrmManagerClient(getApplicationContext());
        }
        return mDrmManagerClient;
    }

    /**
     * Caches the system telephony service on first call, so later calls return the same object.
     */
    public TelephonyManager getTelephonyManager() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager)
                    getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager;
    }

    /**
     * With readAgain set to false, the defaults from R.xml.settings are applied only if they have
     * not been applied before, and values already stored are not overwritten.
     */
    @SuppressLint("CommitPrefEdits")
    private void loadDefaultPreferenceValues() {
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    /**
     * Synchronized so that at most one tracker is created from the shared static analytics
     * instance. That instance is reused if the startup thread has already created it, and created
     * here otherwise.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {

            if (sAnalytics == null) {
                sAnalytics = GoogleAnalytics.getInstance(this);
            }
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }

        return sTracker;
    }

    public JSONObject getAppSurveyData() {
        return appSurveyData;
    }

    public void setAppSurveyData(JSONObject appSurveyData) {
        this.appSurveyData = appSurveyData;
    }

    public JSONObject getAppPollResultData() {
        return appPollResultData;
    }
}
