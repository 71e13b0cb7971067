package com.zenrilor.messaging.ui.dialog.mms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.klinker.android.send_message.ApnUtils;
import com.zenrilor.messages.improved.R;

/**
 * A fragment without a view that configures MMS. It fills the MMS access point settings (mmsc_url,
 * mms_proxy, mms_port) from the carrier list of android-smsmms, letting the user pick when the
 * carrier has several, and removes itself when done. With the "argAskFirst" argument the user is
 * asked first; "dontAskAgainPref" names a boolean preference set when the user declines for good.
 * When no access point is found, the user is offered to write to support.
 */
public class MMSSetupFragment extends Fragment {

    private static final String ARG_ASK_FIRST = "argAskFirst";
    private static final String ARG_DONT_ASK_AGAIN_PREF = "dontAskAgainPref";
    private static final String PREF_MMSC = "mmsc_url";
    private static final String PREF_MMS_PROXY = "mms_proxy";
    private static final String PREF_MMS_PORT = "mms_port";

    private boolean mAskFirst;
    private String mDontAskAgainPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored by the system has already asked or run; it only removes itself.
        if (savedInstanceState != null) {
            removeSelf();
            return;
        }
        Bundle args = getArguments();
        if (args != null) {
            mAskFirst = args.getBoolean(ARG_ASK_FIRST, false);
            mDontAskAgainPref = args.getString(ARG_DONT_ASK_AGAIN_PREF);
        }
        if (mAskFirst) {
            askFirst();
        } else {
            startSetup();
        }
    }

    private void askFirst() {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.mms_setup_title)
                .setMessage(R.string.mms_setup_question)
                .setPositiveButton(R.string.yes, (dialog, which) -> startSetup())
                .setNegativeButton(R.string.no, (dialog, which) -> removeSelf())
                .setOnCancelListener(dialog -> removeSelf());
        if (mDontAskAgainPref != null) {
            builder.setNeutralButton(R.string.dont_ask_again, (dialog, which) -> {
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean(mDontAskAgainPref, true).apply();
                removeSelf();
            });
        }
        builder.show();
    }

    private void startSetup() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            removeSelf();
            return;
        }
        ApnUtils.initDefaultApns(activity, () -> onApnsFinished(activity));
    }

    private void onApnsFinished(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            removeSelf();
            return;
        }
        if (hasMmsSettings(activity)) {
            Toast.makeText(activity, R.string.mms_setup_success, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.mms_setup_title)
                    .setMessage(R.string.mms_setup_failed)
                    .setPositiveButton(R.string.contact_support, (dialog, which) -> contactSupport(activity))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        removeSelf();
    }

    private static boolean hasMmsSettings(Context context) {
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_MMSC, ""));
    }

    private void removeSelf() {
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Opens an e-mail to support about MMS setup, filled with what support needs to find the
     * access point: the device, the Android version, the carrier and the current MMS settings.
     */
    public static void contactSupport(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephony != null ? telephony.getNetworkOperatorName() : "";
        String simOperator = telephony != null ? telephony.getSimOperator() : "";

        String body = "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Carrier: " + carrier + " (" + simOperator + ")\n"
                + "MMSC: " + prefs.getString(PREF_MMSC, "") + "\n"
                + "Proxy: " + prefs.getString(PREF_MMS_PROXY, "") + "\n"
                + "Port: " + prefs.getString(PREF_MMS_PORT, "") + "\n\n";

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mms_support_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_support)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }
}
