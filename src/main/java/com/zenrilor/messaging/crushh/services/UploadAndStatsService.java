/*
 * Runs queued background work that decides whether a contact number should trigger a CSV upload
 * and a stats write. Callers queue intents through enqueueWork, and the job framework later
 * delivers each one to onHandleWork on a worker thread. The contact id extra is checked against
 * login state, four stored flags and the default-SMS-app status. Only then is the number
 * normalised and passed to UploadUtil, along with whether either import extra was set.
 */
package com.zenrilor.messaging.crushh.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Utils;

public class UploadAndStatsService extends SafeJobIntentService {

    public static String TAG = UploadAndStatsService.class.getSimpleName();

    public UploadAndStatsService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    public static void enqueueWork(Context context, Intent work) {
        // Every request for this service uses job id 1, because the job framework expects one
        // fixed id per service class.
        enqueueWork(context, UploadAndStatsService.class, 1, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        boolean isContactSavedInDb = false;
        String recipient = intent.getStringExtra("EXTRA_CONTACT_ID");
        // Either import flag marks the contact as already saved; a missing extra counts as false.
        if(intent.getBooleanExtra("EXTRA_WHATSAPP_IMPORTED", false) || intent.getBooleanExtra("EXTRA_LINE_IMPORTED",false))
            isContactSavedInDb = true;
        // The conditions are checked in order and stop at the first false one, so a null or empty
        // recipient is rejected before any preference is read.
        if (CrushhUtils.isPossibleNumber(recipient)
                && CrushhUtils.getLoggedInUser(this) != null
                && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                && Utils.isDefaultSmsApp(this)){
            String formattedNumber = CrushhUtils.getFormattedNumber(recipient);
            UploadUtil uploadUtil = new UploadUtil();
            Log.d(TAG, "onHandleIntent method called in UploadAndStatsService class");
            // The upload receives the normalised number, not the raw extra, so stored stats are
            // keyed by the formatted form.
            uploadUtil.uploadCsvFileAndDumpStatsInDB(this, formattedNumber, isContactSavedInDb);
        }
    }

}
