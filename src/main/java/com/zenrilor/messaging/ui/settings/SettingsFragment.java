/*
 * Shows every settings screen of the messaging app: one fragment class is created per screen,
 * fills itself from the XML resource passed as its "category" argument, and listens for clicks,
 * value changes and shared-preference changes on every preference it holds. Category entries open
 * a new instance on the back stack, and action entries open dialogs, other activities or helper
 * fragments. Value changes update summaries, write app state through CAPreferences, call
 * WebService or CFirebaseMessagingService, and log events to Google Analytics, Firebase and
 * Branch. Location polling runs across several callbacks: permission and location-settings results
 * go into static flags, and onResume acts on them and then clears them.
 */
package com.zenrilor.messaging.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evernote.android.state.StateSaver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ListviewHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.common.utils.LocationUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.UpdateUserStateResponseListener;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity;
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity;
import com.zenrilor.messaging.ui.delete_account.DeleteAccountActivity;
import com.zenrilor.messaging.ui.dialog.BlockedNumberDialog;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.dialog.mms.MMSSetupFragment;
import com.zenrilor.messaging.ui.login.LoginActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MACheckBoxPreference;
import com.zenrilor.messaging.ui.view.colorpicker.ColorPickerDialog;
import com.zenrilor.messaging.ui.view.colorpicker.ColorPickerSwatch;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import io.branch.referral.util.BranchEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own listener for preference clicks, preference value changes and
 * shared-preference edits, so one set of callbacks serves whichever XML screen this instance
 * shows; most handlers first check whether a preference is present, because each screen holds only
 * some of the keys.
 */
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Argument key for the highlight id; onCreate reads it with a default of -1, and -1 turns off
     * the delayed scroll and shake in onViewCreated.
     */
    public static String ARG_POSITION_TO_HIGHLIGHT = "position_to_highlight";
    // Identifiers of preferences to highlight
    public static int HIGHLIGHT_RCS_DATA_MESSAGE = 3;
    /**
     * Each id is matched to a preference title by getTextString, and onViewCreated uses that title
     * to find the row it scrolls to and shakes; for example 4 maps to the stream list title, while
     * 5 has no case of its own and falls to the analytics title.
     */
    public static int HIGHLIGHT_STREAM = 4;
    public static int HIGHLIGHT_JUST_AI = 5;
    public static int HIGHLIGHT_JUST_POLLING = 6;
    public static int HIGHLIGHT_FOLLOW_ON_DISCUSSION = 7;
    public static int HIGHLIGHT_LOCATION_POLLING = 8;

    /**
     * Static, so every instance shares the last tracker set at the end of onCreate; the click and
     * change handlers that send events run only after onCreate has assigned it.
     */
    private static Tracker mTracker;
    /**
     * These four static flags carry results from onActivityResult and onRequestPermissionsResult
     * to onResume, which acts on each pair once and then sets both back to false.
     */
    public static boolean requestingCheckSettings;
    public static boolean resultCheckSettingsGranted;
    public static boolean requestingLocationPermission;
    public static boolean locationPermissionGranted;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The hosting activity, cast in onCreate; the fragment relies on its getPrefs, progress
     * dialog, setProgressMessage and updateTokenBalance methods.
     */
    private SettingsActivity mContext;
    private Resources mRes;
    private SharedPreferences mPrefs;
    /**
     * XML resource this instance inflates; R.xml.settings when the argument is absent.
     */
    private int mResource;
    private EditTextPreference mMmscUrl;
    private EditTextPreference mMmsProxy;
    private EditTextPreference mMmsPort;
    private EditTextPreference mSignature;
    private ListPreference mMaxMmsAttachmentSize;
    /**
     * Display labels for the attachment-size list, indexed by the position of the chosen entry
     * value.
     */
    private String[] mMaxMmsAttachmentSizes;
    private CheckBoxPreference mMeiLoginStatus;
    private CheckBoxPreference mMeiDataMessage;
    private CheckBoxPreference mMeiAssistant;
    private CheckBoxPreference mMeiOptPooling;

    private CheckBoxPreference mSmartLinks;
    private CheckBoxPreference mStreamScreen;
    private CheckBoxPreference mIsThirdPartyApis;
    private CheckBoxPreference mIsVideoCallEnabled;

    /**
     * Set in onCreate and updated by the phone-number click handler; null on screens that do not
     * hold this key.
     */
    private CheckBoxPreference mySecondPhoneNumberStatus;
    private Preference myCrushPhoneNumber;
    /**
     * Label arrays are loaded only when their ListPreference is on this screen, which is also the
     * only case in which onPreferenceChange receives their keys and indexes them.
     */
    private String[] mFontWeights;
    private String[] mFontFamilies;
    private String[] mFontSizes;
    private Preference mThemeLed;
    private RingtonePreference ringtonePreference;
    private MACheckBoxPreference mMeiOptLocationPolling;
    private CheckBoxPreference mMeiOptFollowDiscussionPolling;
    /**
     * Built in onCreate only when the LED preference exists, which is the same condition under
     * which its click case can run.
     */
    private ColorPickerDialog mLedColorPickerDialog;
    private int[] mLedColors;
    private ListView mListView;
    /**
     * Highlight id taken from the arguments, or -1 when none was given.
     */
    private int mPositionToHighlight;
    private Preference mDeleteMeiAccount;
    /**
     * Tap counter and start time of the current tap run on the version entry; see the
     * "pref_key_category_version" case.
     */
    private int count = 0;
    private long startMillis=0;
    /**
     * Stores the XML resource under "category"; onCreate calls getArguments without a null check,
     * so instances need to be made through one of these factories.
     */
    protected static SettingsFragment newInstance(int resource) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("category", resource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the single-argument factory, plus the highlight id that onViewCreated uses to scroll
     * to a row and shake it.
     */
    protected static SettingsFragment newInstance(int resource, int positionToHighlight) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("category", resource);
        args.putInt(ARG_POSITION_TO_HIGHLIGHT, positionToHighlight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Handles a click in two switch passes that use different keys, so at most one case runs: the
     * first maps category keys to a sub-screen resource, or handles the version tap run or the
     * privacy link; the second runs actions such as dialogs, activities and helper fragments. The
     * method always returns false, so the framework's own click handling, such as toggling a
     * checkbox or opening a ringtone picker, still takes place.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A switch on a null String throws NullPointerException, so keyless preferences are mapped
        // to "" and match no case.
        String prefKey = preference.getKey() != null ? preference.getKey() : "";
        int resource = 0;
        switch (prefKey) {
            case "pref_key_category_about":
                resource = R.xml.settings_about;
                break;
            case "pref_key_category_appearance":
                resource = R.xml.settings_appearance;
                break;
            case "pref_key_category_general":
                resource = R.xml.settings_general;
                break;
            case "pref_key_category_notifications":
                resource = R.xml.settings_notifications;
                break;
            case "pref_key_category_version":
                // A tap run starts at its first tap, and each later tap that comes within 3000 ms
                // of that first tap adds one. For example, taps at 0, 700, 1400, 2100 and 2800 ms
                // reach count 5; a tap at 3100 ms starts a new run at 1. The activity opens only
                // on the fifth tap, when count equals 5, so a sixth tap in the same run does
                // nothing.
                final long currentTimeMillis= System.currentTimeMillis();
                if (startMillis!=0 && (currentTimeMillis-startMillis)<=3000){
                    count++;
                }else {
                    startMillis=currentTimeMillis;
                    count=1;
                }
                // All three stored flags must be true; if any is false the fifth tap does nothing.
                if (count==5 && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                        && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                        && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {

                    Intent intent=new Intent(mContext, MeiMessagesActivity.class);
                    // The activity receives the user's own national number as its contact_id
                    // extra.
                    intent.putExtra("contact_id",CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER));
                    startActivity(intent);
                }

                break;
            case "pref_key_category_mms":
                resource = R.xml.settings_mms;
                break;
            case "pref_key_category_privacy":
                // With no app able to handle ACTION_VIEW for the link, startActivity throws
                // ActivityNotFoundException, which is caught and reported with a toast.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://messaging.example/legal/")));
                } catch (ActivityNotFoundException ex){
                    ex.printStackTrace();
                    Console.t(getString(R.string.not_browser_installed));
                }
                break;
            case "pref_key_category_crushh":
                resource = R.xml.settings_crushh;
                break;
        }
        // A nonzero resource means a category was clicked: a new instance showing that resource
        // replaces content_frame, and addToBackStack lets Back return to this screen.
        if (resource != 0) {
            Fragment fragment = SettingsFragment.newInstance(resource);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction
                    .addToBackStack(null)
                    .replace(R.id.content_frame, fragment, "settings_category_fragment_tag")
                    .commit();
        }
        switch (prefKey) {
            case "pref_key_block_future":
                // The remaining cases hand off to helpers; their results come back through those
                // helpers or through onActivityResult, not through this method.
                BlockedNumberDialog.showDialog(mContext);
                break;
            case "pref_key_bubbles":
                CADialog bubblePreferenceDialog = new BubblePreferenceDialog();
                bubblePreferenceDialog.setContext(mContext);
                bubblePreferenceDialog.show();
                break;
            case "pref_key_mei_responses":
                showQuickMeiResponseEditor();
                break;
            case "pref_key_mms_contact_support":
                MMSSetupFragment.contactSupport(getActivity());
                break;
            case "pref_key_automatically_read_phone_number":
                // If READ_PHONE_STATE is missing, the method only asks for it and returns, so the
                // user has to tap again once it is granted to read the number.
                Permissions permissions = new Permissions(getActivity());
                if (!permissions.hasPermissionsToReadPhoneState()) {
                    permissions.requestReadPhoneStatePermission();
                }else{
                    String myPhoneNumber = PhoneUtils.getMyPhoneNumber(mContext);
                    // Null, blank or "+0000000000" numbers count as a failed read; the same string
                    // is treated as the unknown value throughout this class.
                    if (myPhoneNumber != null && !myPhoneNumber.trim().isEmpty() &&
                            !PhoneNumberUtils.compare("+0000000000",myPhoneNumber)){
                        Console.t(getString(R.string.your_phone_number_was_retrieved_successfully));
                        // A number without "+" is rewritten to E.164 using the device country code
                        // before it is stored and shown as the summary.
                        if (!myPhoneNumber.contains("+")){
                            myPhoneNumber = com.zenrilor.messaging.utils.PhoneNumberUtils.formatNumberToE164(myPhoneNumber
                                    , MessagingApp.getApplication().getDeviceCountryCode());
                        }
                        CAPreferences
                                .setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, myPhoneNumber);
                        myCrushPhoneNumber.setSummary(myPhoneNumber);
                    }else {
                        Console.t(getString(R.string.the_method_to_recovery_your_phone_number_failed));
                        // On failure the summary shows the stored number, or "unknown" when the
                        // stored value is the placeholder; this check is a case-insensitive string
                        // match, not a number comparison.
                        if (CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT).equalsIgnoreCase("+0000000000")){
                            myCrushPhoneNumber.setSummary(getString(R.string.unknown));
                        }else {
                            myCrushPhoneNumber.setSummary(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
                        }
                    }
                }
                break;
            case "pref_key_automatically_configure_mms":
                // The setup fragment is added with no container view, so it runs without taking
                // space on this screen; argAskFirst false and a null dontAskAgainPref are passed
                // to it as arguments.
                Fragment fragment = new MMSSetupFragment();
                Bundle args = new Bundle();
                args.putBoolean("argAskFirst", false);
                args.putString("dontAskAgainPref", null);
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .add(fragment, "MMSSetupFragment")
                        .commit();
                break;
            case "pref_key_background_image":
                ThemeManager.showBackgroundImageDialog(mContext);
                break;
            case "pref_key_theme":
                ThemeManager.showColorPickerDialog(mContext);
                break;
            case "pref_key_theme_led":
                mLedColorPickerDialog.show(getActivity().getFragmentManager(), "colorpicker");
                break;
            case "pref_key_acquire_second_number":
                // Getting a second number requires the logged-in flag; otherwise only a long toast
                // is shown.
                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                    Intent acquireSecondNumber = new Intent(getActivity(),
                            AcquireNumberActivity.class);
                    startActivity(acquireSecondNumber);
                }else {
                    Toast.makeText(mContext,
                            getString(R.string.error_not_logged),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case "pref_key_delete_mei_account":

                // Either flag is enough to open account deletion; the result returns to
                // onActivityResult under DELETE_ACCOUNT_REQUEST_CODE, which unchecks the account
                // toggles on RESULT_OK.
                if (CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) ||
                        CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)){
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Mei Account")
                            .setAction("Attempt to Delete Account")
                            .setLabel("Settings")
                            .build());

                    Intent deleteIntent = new Intent(getActivity(), DeleteAccountActivity.class);
                    startActivityForResult(deleteIntent, Constants.DELETE_ACCOUNT_REQUEST_CODE);
                }else {
                    Toast.makeText(mContext,
                            getString(R.string.error_not_logged),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
        return false;
    }

    /**
     * Opens an editor for the stored set of quick responses. The list starts from the resource
     * defaults, is replaced by the stored set when one exists, is sorted, and is padded with blank
     * rows up to 12. For example, 9 stored responses give 3 blank rows; 15 give no padding, and
     * all 15 are shown. Save writes the adapter's responses back as a set.
     */
    private void showQuickMeiResponseEditor() {

        Set<String> responses = new HashSet<>(
                Arrays.asList(mContext.getResources().getStringArray(R.array.mei_responses)));

        // getStringSet returns the resource defaults built above when the key has never been
        // saved.
        responses = mPrefs.getStringSet("pref_key_mei_responses", responses);

        List<String> responsesList = new ArrayList<>(responses);
        // A HashSet keeps no order, so sorting gives the rows a stable order each time the editor
        // opens.
        Collections.sort(responsesList);
        // Pad the list to at least 12 entries which the user can edit
        int numToFill = 12;
        for(int i = responsesList.size(); i < numToFill; i++) {
            responsesList.add(""); // add blanks
        }

        final MEIResponseAdapter adapter =
                new MEIResponseAdapter(mContext, R.layout.list_item_qk_response, responsesList);
        final ListView list = new ListView(mContext);
        list.setDividerHeight(0);
        list.setAdapter(adapter);

        final CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setTitle(R.string.title_mei_responses);
        dialog.setCustomView(list);

        dialog.setPositiveButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store a new HashSet rather than the one returned by mPrefs
                Set<String> newResponses = new HashSet<>(adapter.getResponses());
                mPrefs.edit().putStringSet("pref_key_mei_responses", newResponses).apply();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    // Saves state if the fragment is recreated
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreInstanceState at the start of onCreate, which runs before the
        // arguments are read.
        StateSaver.saveInstanceState(this, outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StateSaver.restoreInstanceState(this, savedInstanceState);

        Bundle args = getArguments();
        setHasOptionsMenu(true);

        // The host must be a SettingsActivity, or this cast throws ClassCastException.
        mContext = (SettingsActivity) getActivity();
        mPrefs = mContext.getPrefs();
        mRes = mContext.getResources();
        mContext.setTitle(R.string.title_settings);

        mResource = args.getInt("category", R.xml.settings);
        // -1 means no highlight; onViewCreated's delayed tasks check for it.
        mPositionToHighlight = args.getInt(ARG_POSITION_TO_HIGHLIGHT, -1);
        addPreferencesFromResource(mResource);
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();

        // Top-level preferences get both listeners directly; each PreferenceCategory is then
        // walked depth-first with a stack, so categories nested at any depth are reached. For
        // example, category A holding preference x and category B, with B holding y, gives x, B
        // and y listeners. Children of a nested PreferenceScreen are not walked, because it is not
        // a PreferenceCategory.
        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
             final Preference preference = preferenceScreen.getPreference(i);
             preference.setOnPreferenceClickListener(this);
             preference.setOnPreferenceChangeListener(this);
             if (preference instanceof PreferenceCategory){
                 Stack<PreferenceCategory> categories = new Stack<PreferenceCategory>();
                 categories.push((PreferenceCategory)preference);
                 do {
                     PreferenceCategory category = categories.pop();
                     for (int j=0; j < category.getPreferenceCount(); j++) {
                          Preference preferenceInner = category.getPreference(j);
                          preferenceInner.setOnPreferenceClickListener(this);
                          preferenceInner.setOnPreferenceChangeListener(this);
                         if (preferenceInner instanceof PreferenceCategory){
                             categories.push((PreferenceCategory)preferenceInner);
                         }
                     }
                 }while (!categories.isEmpty());
             }
        }

        // Load and setup the summary and values of the customized ui elements here
        // LED PICKER PREF
        mThemeLed = findPreference("pref_key_theme_led");
        if (mThemeLed != null){
            // Six swatch colours are offered; the selected one is read from the stored decimal
            // string, with "-48060" as the default when nothing is stored.
            mLedColors = new int[] {
                    mRes.getColor(R.color.blue_light),
                    mRes.getColor(R.color.purple_light),
                    mRes.getColor(R.color.green_light),
                    mRes.getColor(R.color.yellow_light),
                    mRes.getColor(R.color.red_light),
                    mRes.getColor(R.color.white_pure)
            };
            mLedColorPickerDialog = new ColorPickerDialog();
            mLedColorPickerDialog.initialize(R.string.pref_theme_led, mLedColors, Integer.parseInt(mPrefs.getString("pref_key_theme_led", "-48060")),
                    3, 2);
            mLedColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // The colour is stored as its decimal int string, for example -65536.
                    // onPreferenceChange is then called by hand, because the picker does not go
                    // through the Preference change path; for this key that call only logs the hex
                    // form.
                    mPrefs.edit().putString(mThemeLed.getKey(), "" + color).apply();
                    onPreferenceChange(findPreference(mThemeLed.getKey()), color);
                    // From Android O the app cannot change the light settings of an existing
                    // notification channel, so the channel is deleted, a new id is stored, the
                    // channel is created again, and its system settings page is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        NotificationManager notificationManager = (NotificationManager)
                                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.deleteNotificationChannel(CAPreferences
                                    .getString(CAPreference.NOTIFICATIONS_CHANNEL_ID));
                            CAPreferences.setString(CAPreference.NOTIFICATIONS_CHANNEL_ID,
                                    com.zenrilor.messaging.transaction.NotificationManager
                                            .buildNotificationChannelId(0L, true));

                            // If creation throws IllegalArgumentException, a snackbar is shown and
                            // the settings page is still opened with the new id.
                            try {
                                com.zenrilor.messaging.transaction.NotificationManager.createNotificationChannel(mContext, 0L);
                            } catch (
                                    IllegalArgumentException e) {
                                e.printStackTrace();
                                Console.showSnackBar(mContext, getString(R.string
                                                .something_went_wrong),
                                        5, true, null, null);
                            }

                            com.zenrilor.messaging.transaction.NotificationManager.openNotificationChannelSettings(mContext,
                                    CAPreferences.getString(
                                            CAPreference.NOTIFICATIONS_CHANNEL_ID));

                        } else {
                            Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                        }
                    }
                }
            });

        }

        // FONT FAMILY PREF
        ListPreference fontFamily = (ListPreference) findPreference("pref_key_font_family");
        if (fontFamily != null) {
            mFontFamilies = mRes.getStringArray(R.array.font_families);
            String value = fontFamily.getValue();
            // The list value is an index into font_families; for example value "2" shows the third
            // label.
            fontFamily.setSummary(mFontFamilies[Integer.parseInt(value)]);
        }

        // FONT SIZE PREF
        ListPreference fontSize = (ListPreference) findPreference("pref_key_font_size");
        if (fontSize != null) {
            mFontSizes = mRes.getStringArray(R.array.font_sizes);
            String value = fontSize.getValue();
            fontSize.setSummary(mFontSizes[Integer.parseInt(value)]);
        }

        // FONT WEIGHT PREF
        ListPreference fontWeight = (ListPreference) findPreference("pref_key_font_weight");
        if (fontWeight != null) {
            mFontWeights = mRes.getStringArray(R.array.font_weights);
            String value = fontWeight.getValue();
            int index;
            // The stored weight is mapped to two labels: value 2 shows label 0, and any other
            // value shows label 1.
            if (Integer.parseInt(value) == 2) {
                index = 0;
            } else {
                index = 1;
            }
            fontWeight.setSummary(mFontWeights[index]);
        }

        // MMSC_URL TITLE PREF
        mMmscUrl = (EditTextPreference) findPreference("mmsc_url");
        // Each EditText summary shows its current text, which is null when the preference was
        // never set.
        if (mMmscUrl != null ) {
            String value = mMmscUrl.getText();
            mMmscUrl.setSummary(value);
        }

        // MMS_PROXY TITLE PREF
        mMmsProxy = (EditTextPreference) findPreference("mms_proxy");
        if (mMmsProxy != null) {
            String value = mMmsProxy.getText();
            mMmsProxy.setSummary(value);
        }

        // MMS_PORT TITLE PREF
        mMmsPort = (EditTextPreference) findPreference("mms_port");
        if (mMmsPort != null) {
            String value = mMmsPort.getText();
            mMmsPort.setSummary(value);
        }

        // Signature pref
        mSignature = (EditTextPreference) findPreference("pref_key_signature");
        if (mSignature != null) {
            String value = mSignature.getText();
            mSignature.setSummary(value);
        }

        // RINGTONE TITLE PREF
        ringtonePreference = (RingtonePreference) findPreference("pref_key_ringtone");
        if (ringtonePreference != null) {
            // The summary comes from the URI stored in CAPreferences rather than from the
            // preference's own value; when RingtoneManager cannot resolve it, "Silent" is shown.
            String value = CAPreferences.getString(CAPreference.NOTIFICATIONS_SOUND);

            Ringtone existingRingtone =
                    RingtoneManager.getRingtone(
                            mContext,
                            Uri.parse(value));

            if (existingRingtone != null){
                ringtonePreference.setSummary(existingRingtone.getTitle(mContext));
            } else {
                ringtonePreference.setSummary("Silent");
            }
        }

        mMaxMmsAttachmentSize = (ListPreference) findPreference("pref_mms_max_attachment_size");
        if (mMaxMmsAttachmentSize != null) {
            mMaxMmsAttachmentSizes = mRes.getStringArray(R.array.max_mms_attachment_sizes);
            String value = mMaxMmsAttachmentSize.getValue();
            // The current value's index among the entry values picks its label, so
            // max_mms_attachment_sizes must line up with the list's entry values.
            int indexOfMaxMmsAttachmentSizeKey = mMaxMmsAttachmentSize.findIndexOfValue(value);
            String maxMmsAttachmentSizeKey = mMaxMmsAttachmentSizes[indexOfMaxMmsAttachmentSizeKey];
            mMaxMmsAttachmentSize.setSummary(maxMmsAttachmentSizeKey);
        }

        Preference versionPref = findPreference("pref_key_version");
        if (versionPref != null) {
            // "unknown" stays as the summary if the package manager cannot find this package.
            String version = this.getString(R.string.unknown);
            try {
                version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionPref.setSummary(version);
        }

        Preference versionCrushhCategoryPref = findPreference("pref_key_category_version");
        if (versionCrushhCategoryPref != null) {
            String version = this.getString(R.string.unknown);
            try {
                version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            versionCrushhCategoryPref.setSummary(version);
        }

        myCrushPhoneNumber = findPreference("pref_key_phone_number_crushh_account");
            if (myCrushPhoneNumber != null) {
                // The stored account number is shown unless it matches the "+0000000000"
                // placeholder, in which case "unknown" is shown.
                if (PhoneNumberUtils.compare("+0000000000", CAPreferences
                        .getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT))) {
                    myCrushPhoneNumber.setSummary(getString(R.string.unknown));
                }else {
                    myCrushPhoneNumber.setSummary(CAPreferences
                            .getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
                }
        }

        mySecondPhoneNumberStatus = (CheckBoxPreference) findPreference("pref_key_is_second_number_enabled");
        if (mySecondPhoneNumberStatus != null){

            // Without a virtual subscription the summary says there is no second number; otherwise
            // it shows the stored second number.
            if (!SubscriptionUtils.hasVirtualSubscription()){
                mySecondPhoneNumberStatus.setSummary(getString(R.string.without_second_number));
            } else {
                mySecondPhoneNumberStatus.setSummary(CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER));
            }
        }

        // Any of these lookups is null on a screen that does not declare the key.
        mMeiLoginStatus = (CheckBoxPreference) findPreference("pref_key_mei_logged_in");
        mMeiAssistant = (CheckBoxPreference) findPreference("pref_key_stats_analytics_crushh_features");
        mMeiOptPooling = (CheckBoxPreference) findPreference("pref_key_opt_out_of_polling_feature");
        mSmartLinks = (CheckBoxPreference) findPreference("pref_key_is_enabled_smarts_links");
        mStreamScreen = (CheckBoxPreference) findPreference("pref_key_stream_list");
        mIsThirdPartyApis = (CheckBoxPreference) findPreference("pref_key_is_enabled_third_party_apis");
        mIsVideoCallEnabled = (CheckBoxPreference) findPreference("pref_key_is_video_call_enabled");


        mMeiOptLocationPolling = (MACheckBoxPreference) findPreference("pref_key_opt_into_location_polling");
        mMeiOptFollowDiscussionPolling = (CheckBoxPreference) findPreference("pref_key_opt_into_follow_on_discussion_polling");

        // The three advanced toggles are taken out of the advanced category on every screen that
        // has it; the location polling long-press below can put them back.
        PreferenceCategory category = (PreferenceCategory) findPreference("category_advanced_key");
        if (category != null) {
            if (mSmartLinks != null) {
                category.removePreference(mSmartLinks);
            }
            if (mIsThirdPartyApis != null) {
                category.removePreference(mIsThirdPartyApis);
            }
            if (mIsVideoCallEnabled != null) {
                category.removePreference(mIsVideoCallEnabled);
            }
        }


        // Runs only on the screen that holds category_advanced_key, and expects the four Mei
        // checkboxes and the stream checkbox to be declared there too. The four are locked, with
        // the same policy notice for both checked and unchecked states.
        if (category != null) {
            mMeiAssistant.setEnabled(false);
            mMeiOptPooling.setEnabled(false);
            mMeiOptLocationPolling.setEnabled(false);
            mMeiOptFollowDiscussionPolling.setEnabled(false);
            mMeiAssistant.setSummaryOn(getString(R.string.due_google_policy_changes));
            mMeiAssistant.setSummaryOff(getString(R.string.due_google_policy_changes));
            mMeiOptPooling.setSummaryOn(getString(R.string.due_google_policy_changes));
            mMeiOptPooling.setSummaryOff(getString(R.string.due_google_policy_changes));
            mMeiOptLocationPolling.setSummaryOn(getString(R.string.due_google_policy_changes));
            mMeiOptLocationPolling.setSummaryOff(getString(R.string.due_google_policy_changes));
            mMeiOptFollowDiscussionPolling.setSummaryOn(getString(R.string.due_google_policy_changes));
            mMeiOptFollowDiscussionPolling.setSummaryOff(getString(R.string.due_google_policy_changes));
            mStreamScreen.setEnabled(true);
        }

        // Long-pressing the location polling preference brings back the hidden advanced preferences
        if (mMeiOptLocationPolling != null) {
            // Reached through the item long-click listener set in onViewCreated, which forwards to
            // list items that implement View.OnLongClickListener; returning true marks the long
            // press as consumed.
            mMeiOptLocationPolling.setOnLongClickListener(view -> {
                if (category != null) {
                    if (mSmartLinks != null) {
                        category.addPreference(mSmartLinks);
                    }
                }

                if (category != null) {
                    if (mIsThirdPartyApis != null) {
                        category.addPreference(mIsThirdPartyApis);
                    }
                }

                if (category != null) {
                    if (mIsVideoCallEnabled != null) {
                        category.addPreference(mIsVideoCallEnabled);
                    }
                }

                return true;
            });
        }


        mMeiDataMessage = (CheckBoxPreference) findPreference("pref_key_data_message_crushh_feature");
        // Data messaging can be changed only while logged in; the delete-account entry below uses
        // the same rule.
        if (mMeiDataMessage != null)
            mMeiDataMessage.setEnabled(CAPreferences
                    .getBoolean(CAPreference.MEI_DATA_LOGGED_IN));

        mDeleteMeiAccount = findPreference("pref_key_delete_mei_account");
        if (mDeleteMeiAccount != null)
            mDeleteMeiAccount.setEnabled(CAPreferences
                    .getBoolean(CAPreference.MEI_DATA_LOGGED_IN));


        // Fetched last in onCreate; every handler that uses these clients runs after onCreate has
        // finished.
        mTracker = MessagingApp.getApplication().getDefaultTracker();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardUtils.hide(mContext, view);
        mListView = view.findViewById(android.R.id.list);
        // Registered with this fragment as owner; each BACKGROUND change reapplies the custom
        // scrollbar and the theme background colour to the root view.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            ListviewHelper.applyCustomScrollbar(mContext, mListView);
            View view1 = getView();
            if (view1 != null){
                view1.setBackgroundColor(ThemeManager.getBackgroundColor());
            }
        });
        mListView.postDelayed(() -> {
            // Both delayed tasks skip work once the activity is finishing or destroyed, or when no
            // highlight was requested.
            if (mContext != null && !mContext.isFinishing() && !mContext.isDestroyed() && mPositionToHighlight != -1)
                mListView.smoothScrollToPosition(mPositionToHighlight);
        }, 500);
        mListView.postDelayed(() -> {
            // Searches only the rows currently attached to the list. Each row is expected to be a
            // LinearLayout whose child 1 is a RelativeLayout whose child 0 is the CATextView
            // title, and the title is compared with getTextString ignoring case. If no row
            // matches, position stays 0 and the first visible row is shaken.
            if (mContext != null && !mContext.isFinishing() && !mContext.isDestroyed() && mPositionToHighlight != -1) {
                int position = 0;
                for(int i =0; i < mListView.getChildCount(); i++) {
                    Object object = mListView.getChildAt(i);
                    if (object instanceof LinearLayout){
                        LinearLayout layout = (LinearLayout) object;
                        RelativeLayout relativeViewGroup = ((RelativeLayout)layout.getChildAt(1));
                        CATextView textViewTitle = (CATextView) relativeViewGroup.getChildAt(0);
                        if (textViewTitle.getText().toString().equalsIgnoreCase(getTextString(mPositionToHighlight))){
                            position = i;
                            break;
                        }
                    }
                }
                AnimatorUtils.shakeView(mContext, mListView.getChildAt(position));
            }
        }, 1000);
        // A PreferenceFragment list does not pass long presses on to its preferences, so this
        // listener hands them to any adapter item that implements View.OnLongClickListener; other
        // items report the press as not handled.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ListView l = ((ListView) parent);
                Object object = l.getAdapter().getItem(position);
                if (object instanceof View.OnLongClickListener) {
                    return ((View.OnLongClickListener) object).onLongClick(view);
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Maps a highlight id to the title that onViewCreated searches for. For example 8 gives the
     * location polling title and 6 gives the polling title; 0, 5 and any unlisted id fall to the
     * analytics title.
     */
    public String getTextString(int positionToHighlight){
        String textTtitle;
            switch (positionToHighlight){
                case 1:
                    textTtitle = getString(R.string.pref_login_status_title);
                    break;
                case 2:
                    textTtitle = getString(R.string.pref_data_message);
                    break;
                case 3:
                    textTtitle = getString(R.string.pref_data_message_fallback);
                    break;
                case 4:
                    textTtitle = getString(R.string.pref_stream_lis_title);
                    break;
                case 6:
                    textTtitle = getString(R.string.pref_opt_pooling_title);
                    break;
                case 7:
                    textTtitle = getString(R.string.pref_opt_into_follow_on_discussion_polling_title);
                    break;
                case 8:
                    textTtitle = getString(R.string.pref_opt_into_location_polling_title);
                    break;
                case 9:
                    textTtitle = getString(R.string.pref_title_third_party_apis);
                    break;
                case 10:
                    textTtitle = getString(R.string.pref_opt_into_smart_links_title);
                    break;
                case 11:
                    textTtitle = getString(R.string.pref_video_call_title);
                    break;
                case 0:
                case 5:
                default:
                    textTtitle = getString(R.string.pref_analytic_and_stats);
                    break;

            }

        return textTtitle;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only between onStart and onStop, so edits made while the fragment is stopped do
        // not rebuild the notification channel.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Formats a colour as eight upper-case hex digits of its two's-complement int; for example
     * -65536 becomes "#FFFF0000".
     */
    public static String getColorString(int resColor){
        return String.format("#%08x", resColor).toUpperCase();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // value is used only for the log line; the LED colour is logged in hex form.
        String value = (newValue == null) ? "null" : newValue.toString();
        if (key.equals("pref_key_theme_led")){
            value = ThemeManager.getColorString(Integer.parseInt(value));
        }
        Log.d("SettingsFragment", "onPreferenceChange key:" + key + " newValue: " + value);
        switch (key) {
            case "pref_key_font_size":
                // The new list value is an index into mFontSizes, loaded in onCreate because this
                // key is on this screen.
                int safeIndex = Integer.parseInt("" + newValue);
                preference.setSummary(mFontSizes[safeIndex]);
                break;
            case "pref_key_font_weight":
                int index;
                // Same mapping as in onCreate: 2 shows label 0, and any other value shows label 1.
                if (Integer.parseInt("" + newValue) == 2) {
                    index = 0;
                } else {
                    index = 1;
                }
                preference.setSummary(mFontWeights[index]);
                break;
            case "pref_key_background":
                String background = (String) newValue;
                // Upload happens only when all three stored flags are true, and after the recreate
                // has been requested.
                ThemeManager.setTheme(ThemeManager.Theme.fromString(background));
                // The background follows through the BACKGROUND registration; the screens' text takes its
                // colours from the activity's theme, so the activity is made again in the new one.
                mContext.recreate();

                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                        && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                        && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                    WebService.uploadBackgroundData(background);
                }
                break;
            case "pref_key_status_tint":
                // Both tint toggles act only from Lollipop on; on older versions the value is
                // still saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ThemeManager.setStatusBarTintEnabled(mContext, (boolean) newValue);
                break;
            case "pref_key_navigation_tint":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ThemeManager.setNavigationBarTintEnabled(mContext, (boolean) newValue);
                break;
            case "pref_key_colour_sent":
                ThemeManager.setSentBubbleColored((boolean) newValue);
                break;
            case "pref_key_colour_received":
                ThemeManager.setReceivedBubbleColored((boolean) newValue);
                break;
            case "pref_key_font_family":
                int indexInt = Integer.parseInt("" + newValue);
                preference.setSummary(mFontFamilies[indexInt]);
                break;
            case "pref_mms_max_attachment_size":
                final ListPreference listPreference = (ListPreference) preference;
                String stringValue = (String) newValue;
                final int indexOfMaxMmsAttachmentSizeKey = listPreference.findIndexOfValue(stringValue);
                // The label comes from the entry index, while SmsHelper receives the raw entry
                // value string.
                preference.setSummary(mMaxMmsAttachmentSizes[indexOfMaxMmsAttachmentSizeKey]);

                // Change the maximum size of MMS attachments that the app will allow the
                // user to attach.
                SmsHelper.setMaxAttachmentSizeSetting(mContext,stringValue);
                break;
            case "pref_key_long_as_mms_after":
                try{
                    // The summary is rewritten through parseInt, so "05" shows as "5"; text that
                    // is not an integer shows a toast and the summary "3".
                    preference.setSummary(newValue != null ? String.valueOf(Integer.parseInt(newValue.toString()))
                            : null);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                    Console.t(getString(R.string.please_enter_an_integer_valid_value));
                    preference.setSummary("3");
                }

                break;
            case "mms_port":
            case "mmsc_url":
            case "mms_proxy":
                preference.setSummary(newValue != null ? newValue.toString() : null);
                break;
            case "pref_key_signature":
                if (mSignature != null) {
                    // A null new value keeps showing the signature's current text.
                    newValue = newValue != null ? newValue.toString() : mSignature.getText();
                    mSignature.setSummary((String) newValue);
                }
                break;
            case "pref_key_is_enabled_smarts_links":
                // The stored smart-link set is emptied and, when enabling, refilled from
                // smart_link_list; disabling therefore stores an empty set.
                Set<String> smartLinks = CAPreferences.getStringSet(CAPreference.SMART_LINKS_LIST);
                smartLinks.clear();
                if ((boolean) newValue) {
                    smartLinks.addAll(Arrays.asList(mContext.getResources()
                            .getStringArray(R.array.smart_link_list)));
                }
                CAPreferences.setStringSet(CAPreference.SMART_LINKS_LIST, smartLinks);
                break;
            case "pref_key_data_message_crushh_feature":
                enableDM((boolean) newValue);
                break;
            case "pref_key_stats_analytics_crushh_features":
                // Enabling or disabling the assistant needs the app to be the default SMS app; if
                // it is not, a snackbar offers to make it so and false keeps the checkbox as it
                // was.
                if (!Utils.isDefaultSmsApp(mContext)) {
                    askDefaultSMS();
                    return false;
                } else {
                    showConsent();
                }
                // Passes the new value as the chat flag and true as the ai flag, keeping the
                // stored polling and follow-discussion choices.
                updateUserStateAI((boolean) newValue, true,
                        CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE),
                        CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING),
                        null);
                // Snackbar.make throws IllegalArgumentException when it cannot find a suitable
                // parent for the list view; in that case the message is skipped.
                try {
                    Snackbar.make(mListView, ((boolean) newValue)
                                            ? R.string.ai_enabled_successfully
                                            : R.string.ai_disabled_successfully,
                                    (int) TimeUnit.SECONDS.toMillis(5))
                            .show();
                } catch (IllegalArgumentException ignore) {
                }
                // Enabling the assistant also clears HIDE_ALL_AI_FEATURES; disabling leaves that
                // flag as it is.
                if ((boolean) newValue) {
                    CAPreferences.setBoolean(CAPreference.HIDE_ALL_AI_FEATURES, false);
                }

                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Mei Assistant")
                    .setAction("Turned On/Off")
                    .setLabel("Assistant Switch")
                    .setValue(((boolean) newValue) ? 1L : 0L)
                    .build());

                Bundle assistantEvent = new Bundle();
                assistantEvent.putInt("value", 1);
                // The Firebase event always carries value 1; its name, not its value, tells
                // enabled from disabled.
                mFirebaseAnalytics.logEvent(
                        ((boolean) newValue) ? "Mei_Assistant_Enabled" : "Mei_Assistant_Disabled"
                        , assistantEvent);
                new BranchEvent(!((boolean)newValue) ? "Mei_Assistant_Disabled" : "Mei_Assistant_Enabled")
                        .logEvent(mContext);
                break;
            case "pref_key_opt_out_of_polling_feature":
                // Enabling while SHOW_POLLING_CONSENT is true opens the consent dialog, which
                // turns polling on or off itself. Disabling always calls turnOffPolling, and
                // enabling after consent was given calls turnOnPolling directly.
                if (CAPreferences.getBoolean(CAPreference.SHOW_POLLING_CONSENT)) {
                    if (((boolean) newValue)) {
                        showPollingConsent();
                    } else {
                        turnOffPolling();
                    }
                } else  if (((boolean) newValue)) {
                    turnOnPolling();
                }
                else {
                    turnOffPolling();
                }

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Opt Out Pooling")
                        .setAction("Turned On/Off")
                        .setLabel("Opt Out Switch")
                        .setValue(((boolean) newValue) ? 1L : 0L)
                        .build());

                Bundle pollingEvent = new Bundle();
                pollingEvent.putInt("value", ((boolean)newValue) ? 1 : 0);
                mFirebaseAnalytics.logEvent(((boolean)newValue) ? "Opt_Pooling_Enabled" : "Opt_Pooling_Disabled"
                        , pollingEvent);
                new BranchEvent(!((boolean)newValue) ? "Opt_Pooling_Disabled" : "Opt_Pooling_Enabled")
                        .logEvent(mContext);
                break;
            case "pref_key_opt_into_location_polling":
                // The progress dialog is shown first; turnPollingLocation hides it again if it has
                // to request location permission.
                mContext.setProgressMessage(
                        ((boolean) newValue)
                                ? mContext.getString(R.string.enabling_location_polling)
                                : mContext.getString(R.string.disabling_location_polling));
                mContext.showProgressDialog();
                if (((boolean) newValue)) {
                    turnPollingLocation(true);
                } else {
                    turnPollingLocation(false);
                }

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Opt Into Pooling Location")
                        .setAction("Turned On/Off")
                        .setLabel("Opt Out Switch")
                        .setValue(((boolean) newValue) ? 1L : 0L)
                        .build());

                Bundle locationPollingEvent = new Bundle();
                locationPollingEvent.putInt("value", ((boolean)newValue) ? 1 : 0);
                mFirebaseAnalytics.logEvent((boolean)newValue ? "Pooling_Location_Enabled" :
                        "Pooling_Location_Disabled",
                        locationPollingEvent);
                new BranchEvent(!((boolean)newValue) ? "Pooling_Location_Disabled" :
                        "Pooling_Location_Enabled")
                        .logEvent(mContext);
                break;
            case "pref_key_opt_into_follow_on_discussion_polling":
                mContext.setProgressMessage(
                        ((boolean) newValue)
                                ? mContext.getString(R.string.enabling_follow_discussion_polling)
                                : mContext.getString(R.string.disabling_follow_discussion_polling));
                mContext.showProgressDialog();
                // Sends chat, ai and polling as true with the new follow-discussion value; the
                // progress dialog closes on either server outcome.
                updateUserStateAI(true, true, true, (boolean) newValue, new OptPollingResponseListener() {
                    @Override
                    public void onSuccess(String result) {
                        mContext.hideProgressDialog();
                    }

                    @Override
                    public void onFailure(String result) {
                        mContext.hideProgressDialog();
                    }
                });

                Bundle followDiscussionPollingEvent = new Bundle();
                followDiscussionPollingEvent.putInt("value", ((boolean)newValue) ? 1 : 0);
                mFirebaseAnalytics.logEvent((boolean)newValue ? "Pooling_Follow_Discussion_Enabled" :
                        "Pooling_Follow_Discussion_Disabled",
                        followDiscussionPollingEvent);
                new BranchEvent(!((boolean)newValue) ? "Pooling_Follow_Discussion_Disabled" :
                        "Pooling_Follow_Discussion_Enabled")
                        .logEvent(mContext);
                break;
            case "pref_key_stream_list":
                // Enabling with a synced database uploads at once, passing whether this is the
                // default SMS app. Otherwise it requires default SMS status (returning false if
                // not) and READ_SMS before uploading with true. On success polling is turned on
                // and its checkbox checked; on failure, or without READ_SMS, MESSAGING_STREAM is
                // cleared and the stream box unchecked.
                if ((boolean) newValue) {
                    if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                        mContext.setProgressMessage(
                                mContext.getString(R.string.enabling_stream));
                        mContext.showProgressDialog();

                        UploadUtil.uploadAndInsertDummySms(mContext, new OptPollingResponseListener() {
                                    @Override
                                    public void onSuccess(String result) {
                                        mContext.hideProgressDialog();
                                        CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true);
                                        CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                                        mMeiOptPooling.setChecked(true);
                                        Console.showSnackBar(mContext, getString(R.string.stream_enabled_successfully), 5, true, null, null);
                                    }

                                    @Override
                                    public void onFailure(String result) {
                                        CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                                        CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                                        mStreamScreen.setChecked(false);
                                        mContext.hideProgressDialog();
                                        Console.showSnackBar(mContext, result, 5, true, null, null);
                                    }
                                },
                                Utils.isDefaultSmsApp(mContext));
                    } else {
                        if (!Utils.isDefaultSmsApp(mContext)) {
                            askDefaultSMS();
                            return false;
                        }
                        mContext.setProgressMessage(
                                mContext.getString(R.string.enabling_stream));
                        mContext.showProgressDialog();
                        if (ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.READ_SMS)
                                == PackageManager.PERMISSION_GRANTED) {
                            UploadUtil.uploadAndInsertDummySms(mContext, new OptPollingResponseListener() {
                                        @Override
                                        public void onSuccess(String result) {
                                            mContext.hideProgressDialog();
                                            CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true);
                                            CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                                            mMeiOptPooling.setChecked(true);
                                            Console.showSnackBar(mContext, getString(R.string.stream_enabled_successfully), 5, true, null, null);
                                        }

                                        @Override
                                        public void onFailure(String result) {
                                            CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                                            CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                                            mStreamScreen.setChecked(false);
                                            mContext.hideProgressDialog();
                                            Console.showSnackBar(mContext, result, 5, true, null, null);
                                        }
                                    },
                                    true);
                        } else {
                            mContext.hideProgressDialog();
                            CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                            CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                            mStreamScreen.setChecked(false);
                            Console.showSnackBar(mContext, getString(R.string.read_sms_permission), 5, true, null, null);
                        }
                    }
                } else {
                    // Disabling only sets SHOW_STREAM_PRE_SHOWCASE back to true and confirms with
                    // a snackbar.
                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                    Console.showSnackBar(mContext, getString(R.string.stream_disabled_successfully), 5, true, null, null);
                }
                break;
            case "pref_key_is_second_number_enabled":
                // Without a virtual subscription the box cannot be checked: acquisition opens, and
                // false keeps it unchecked.
                if (!SubscriptionUtils.hasVirtualSubscription()) {
                    Intent acquireSecondNumber = new Intent(getActivity(),
                            AcquireNumberActivity.class);
                    startActivity(acquireSecondNumber);
                    return false;
                }
                break;
            case "pref_key_mei_logged_in":
                boolean isMeiLoggedIn = ((boolean) newValue);
                // Checking the box sends the user to log in; launchLoginActivity finishes this
                // activity, and false leaves the box unchecked until a login happens.
                if (isMeiLoggedIn) {
                    launchLoginActivity();
                    return false;
                }
                CADialog dialog = new CADialog();
                dialog.setContext(mContext);
                dialog.setTitle(R.string.title_logout_dialog);
                dialog.setMessage(R.string.logout_message);
                dialog.setCancelable(true);
                // Cancelling keeps the user logged in by restoring the flag and the checkbox,
                // which the framework unchecks once this method returns true.
                dialog.setNegativeButton(R.string.cancel, view -> {
                    CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
                    mMeiLoginStatus.setChecked(true);
                    dialog.dismiss();
                });
                dialog.setPositiveButton(R.string.logout, view -> {
                    mContext.setProgressMessage(
                            mContext.getString(R.string.logging_out));
                    mContext.showProgressDialog();
                    CUser activeUser = new ContactsDatabase(mContext).getMyActiveUserInfo();
                    // A user id of 0 needs no data-message state update, so local logout runs at
                    // once. For other users the account is first marked inactive with data
                    // messages off and status 0; logout follows only if that update succeeds, and
                    // failure restores the logged-in flag and checkbox.
                    if (activeUser.getUserID() == 0) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Mei Account")
                                .setAction("Mei Account Logout")
                                .setLabel("Settings")
                                .build());
                        updateUserStateAI(false, false, false, false, null);
                        UploadUtil.logout(mContext, "UpdateUserState in SettingsFragment");
                        mContext.hideProgressDialog();
                        Snackbar.make(mListView, R.string.logout_success,
                                (int) TimeUnit.SECONDS.toMillis(5)).show();
                    } else {
                        activeUser.setActiveUser(0);
                        activeUser.setDMEnabled(false);
                        activeUser.setStatus(0);
                        CFirebaseMessagingService.updateUserStateDM(activeUser, new UpdateUserStateResponseListener() {
                            @Override
                            public void onSuccess() {

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Mei Account")
                                        .setAction("Mei Account Logout")
                                        .setLabel("Settings")
                                        .build());
                                updateUserStateAI(false, false, false, false, null);
                                UploadUtil.logout(mContext, "UpdateUserState in SettingsFragment");
                                mContext.hideProgressDialog();
                                Snackbar.make(mListView, R.string.logout_success,
                                        (int) TimeUnit.SECONDS.toMillis(5)).show();
                            }

                            @Override
                            public void onFailure() {
                                CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
                                mMeiLoginStatus.setChecked(true);
                                mContext.hideProgressDialog();
                                Snackbar.make(mListView, R.string.logout_failed,
                                        (int) TimeUnit.SECONDS.toMillis(5)).show();
                            }
                        });
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case "pref_key_ringtone":
                // Stores the chosen URI, refreshes the summary ("Silent" when it cannot be
                // resolved), and on Android O and later rebuilds the notification channel, because
                // a channel's sound is fixed once the channel is created.
                CAPreferences.setString(CAPreference.NOTIFICATIONS_SOUND, (String) newValue);
                Ringtone existingRingtone =
                        RingtoneManager.getRingtone(
                                mContext,
                                Uri.parse((String) newValue));
                if (ringtonePreference != null) {
                    if (existingRingtone != null) {
                        ringtonePreference.setSummary(existingRingtone.getTitle(mContext));
                    } else {
                        ringtonePreference.setSummary("Silent");
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager)
                            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.deleteNotificationChannel(CAPreferences
                                .getString(CAPreference.NOTIFICATIONS_CHANNEL_ID));
                        CAPreferences.setString(CAPreference.NOTIFICATIONS_CHANNEL_ID,
                                com.zenrilor.messaging.transaction.NotificationManager
                                        .buildNotificationChannelId(0L, true));

                        try {
                            com.zenrilor.messaging.transaction.NotificationManager.createNotificationChannel(mContext, 0L);
                        } catch (
                                IllegalArgumentException e) {
                            e.printStackTrace();
                            Console.showSnackBar(mContext, getString(R.string
                                            .something_went_wrong),
                                    5, true, null, null);
                        }

                        com.zenrilor.messaging.transaction.NotificationManager.openNotificationChannelSettings(mContext,
                                CAPreferences.getString(
                                        CAPreference.NOTIFICATIONS_CHANNEL_ID));

                    } else {
                        Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * The checkbox is set to the requested state before the server call, and the failure callback
     * sets it back. The local user record is sent as active with status 1 and the data-message
     * flag applied.
     */
    private void enableDM(boolean enable) {
        if (mMeiDataMessage != null) {
            mMeiDataMessage.setChecked(enable);
        }
        mContext.setProgressMessage(
                enable
                        ? mContext.getString(R.string.enabling_data_message)
                        : mContext.getString(R.string.disabling_data_message));
        mContext.showProgressDialog();
        CUser activeUser = new ContactsDatabase(mContext).getMyActiveUserInfo();
        activeUser.setActiveUser(1);
        activeUser.setDMEnabled(enable);
        activeUser.setStatus(1);
        CFirebaseMessagingService.updateUserStateDM(activeUser, new UpdateUserStateResponseListener() {
            @Override
            public void onSuccess() {
                mContext.hideProgressDialog();
                Snackbar.make(mListView,
                        enable ? R.string.mei_messages_enabled_success : R.string.mei_messages_disabled_success,
                        (int) TimeUnit.SECONDS.toMillis(5)).show();
            }

            @Override
            public void onFailure() {
                mContext.hideProgressDialog();
                if (mMeiDataMessage != null) {
                    mMeiDataMessage.setChecked(!enable);
                }
                Snackbar.make(mListView,
                        R.string.something_went_wrong,
                        (int) TimeUnit.SECONDS.toMillis(5)).show();
            }
        });
    }

    /**
     * Only clears PRIVACY_POLICY_ACCEPTED; it opens no dialog itself.
     */
    private void showConsent() {
                CAPreferences.setBoolean(CAPreference.PRIVACY_POLICY_ACCEPTED, false);
    }
    /**
     * Asks for polling consent. The cancel button and the dialog's cancel callback both leave
     * consent pending, clear the opt-out flag, uncheck the box and turn polling off. A dismissal
     * does the same only while consent is still pending and the box is checked, so after "Got it"
     * has cleared SHOW_POLLING_CONSENT a dismissal changes nothing. "Got it" records consent and
     * turns polling on.
     */
    private void showPollingConsent(){
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setTitle(R.string.title_mei_polling);
        dialog.setMessage(getText(R.string.consent_polling_details));
        dialog.setCancelable(true);

        dialog.setNegativeButton(R.string.cancel, view -> {

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Opt Out Pooling")
                    .setAction("Consent Canceled")
                    .setLabel("Consent Dialog")
                    .build());

            CAPreferences.setBoolean(CAPreference.SHOW_POLLING_CONSENT, true);
            CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false);
            if (mMeiOptPooling != null) {
                mMeiOptPooling.setChecked(false);
            }
            turnOffPolling();

        });
        dialog.setOnDialogCancelListener(new CADialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Opt Out Pooling")
                        .setAction("Consent Canceled")
                        .setLabel("Consent Dialog")
                        .build());

                CAPreferences.setBoolean(CAPreference.SHOW_POLLING_CONSENT, true);
                CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false);
                if (mMeiOptPooling != null) {
                    mMeiOptPooling.setChecked(false);
                }
                turnOffPolling();
            }

            @Override
            public void onDismissed() {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Opt Out Pooling")
                        .setAction("Consent Dismissed")
                        .setLabel("Consent Dialog")
                        .build());

                if (CAPreferences.getBoolean(CAPreference.SHOW_POLLING_CONSENT) &&
                        mMeiOptPooling != null && mMeiOptPooling.isChecked()) {
                    CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, false);
                    if (mMeiOptPooling != null) {
                        mMeiOptPooling.setChecked(false);
                    }
                    turnOffPolling();
                }
            }
        });
        dialog.setPositiveButton(R.string.got_it, view -> {

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Opt Out Pooling")
                    .setAction("Consent Approved")
                    .setLabel("Consent Dialog")
                    .build());

            CAPreferences.setBoolean(CAPreference.SHOW_POLLING_CONSENT, false);
            turnOnPolling();
        });
        dialog.show();
    }

    public void turnOffPolling(){
            // Only reports the server outcome; neither the checkbox nor the stored flags change
            // here, even on failure.
            WebService.optIntoPolling(mContext, false, new OptPollingResponseListener() {
                @Override
                public void onSuccess(String result) {
                    Snackbar.make(mListView,
                            R.string.polling_canceled_successfully,
                            (int) TimeUnit.SECONDS.toMillis(5))
                            .show();
                }

                @Override
                public void onFailure(String result) {
                    Snackbar.make(mListView, result, (int) TimeUnit.SECONDS.toMillis(5)).show();
                }
            });
    }
    public void turnOnPolling(){
        WebService.optIntoPolling(mContext, true, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String result) {
                // A successful opt-in refreshes the token balance shown by the activity before the
                // confirmation appears.
                mContext.updateTokenBalance();
                try {
                    Snackbar.make(mListView,
                            R.string.accredited_for_polling,
                            (int) TimeUnit.SECONDS.toMillis(5))
                            .show();
                } catch (IllegalArgumentException ignore) {
                    // Fall back to a regular toast when the snackbar can't be shown.
                    Console.t(getString(R.string.accredited_for_polling));
                }
            }

            @Override
            public void onFailure(String result) {
                try {
                    Snackbar.make(mListView, result, (int) TimeUnit.SECONDS.toMillis(5))
                            .show();
                } catch (IllegalArgumentException ignore) {
                    // Fall back to a regular toast when the snackbar can't be shown.
                    Console.t(result);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // This request code records the outcome only; onResume turns the flags into enabling
            // or rolling back. Permission counts as granted only when the first two results are
            // both granted.
            case 1147:
                requestingLocationPermission = true;
                boolean permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                locationPermissionGranted = permissionGranted;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    /**
     * Permission granted after the request: go through turnPollingLocation again, which now passes
     * its permission check and starts the location request.
     */
    private void onPermissionsGranted() {
        turnPollingLocation(true);
    }

    /**
     * Offers a link to this app's system details page, then unchecks location polling and calls
     * turnPollingLocation(false), which clears the cached location and tells the server polling is
     * off.
     */
    private void onPermissionsDenied() {
        Snackbar snackbarPer = Snackbar.make(mListView, getString(R.string.opt_polling_location_permission), (int) TimeUnit.SECONDS.toMillis(5));
        snackbarPer.setAction(getString(R.string.lbl_enable), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts(
                        "package",
                        mContext.getPackageName(),
                        null
                );
                intent.setData(uri);
                startActivity(intent);
                Console.toastThemed(
                        getString(R.string.msg_permission_setting),
                        true,
                        (int) TimeUnit.SECONDS.toMillis(5));
            }
        });
        snackbarPer.setActionTextColor(ContextCompat.getColor(mContext, R.color.colorLightRed));
        snackbarPer.show();
        if (mMeiOptLocationPolling != null) {
            mMeiOptLocationPolling.setChecked(false);
        }
        turnPollingLocation(false);
    }

    /**
     * Turning on without location permission hides the progress dialog, requests permission and
     * sets the flag that makes the next onResume handle the result. With permission it starts the
     * location request; turning off clears the stored location and reports it.
     */
    public void turnPollingLocation(boolean turnOn){
        Permissions permissions = new Permissions(mContext);
        if (turnOn && !permissions.hasPermissionsForLocation(mContext)) {
            mContext.hideProgressDialog();
            permissions.requestLocationMultiPermission(mContext);
            requestingLocationPermission = true;
        } else {
            if (turnOn) {
                createLocationRequest();
            } else {
                clearLastLocation();
            }
        }
    }

    /**
     * Sends the opt-in or opt-out to the server with its own progress dialog. Success refreshes
     * the token balance and confirms, falling back to a themed toast when no snackbar can be made.
     * Failure sets the checkbox back to the opposite of the requested state.
     */
    private void makeCallLocation(boolean ischeck) {
        mContext.setProgressMessage(
                ischeck
                        ? mContext.getString(R.string.enabling_location_polling)
                        : mContext.getString(R.string.disabling_location_polling));
        mContext.showProgressDialog();
        WebService.optIntoPollingLocation(mContext, ischeck, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String result) {
                mContext.hideProgressDialog();
                mContext.updateTokenBalance();
                if (ischeck) {
                    try {
                        Snackbar.make(mListView,
                                R.string.location_based_polling_enabled,
                                (int) TimeUnit.SECONDS.toMillis(5))
                                .show();
                    }catch (IllegalArgumentException | NullPointerException ex){
                        Console.toastThemed(getString(R.string.location_based_polling_enabled), true, (int) TimeUnit.SECONDS.toMillis(5));
                    }

                } else {
                    try {
                        Snackbar.make(mListView, R.string.location_based_polling_disabled,
                                (int) TimeUnit.SECONDS.toMillis(5))
                                .show();
                    }catch (IllegalArgumentException | NullPointerException ex){
                        Console.toastThemed(getString(R.string.location_based_polling_disabled), true, (int) TimeUnit.SECONDS.toMillis(5));
                    }
                }
            }

            @Override
            public void onFailure(String result) {
                mContext.hideProgressDialog();
                try {
                    Snackbar.make(mListView, result, (int) TimeUnit.SECONDS.toMillis(5)).show();
                }catch (IllegalArgumentException  ex){
                    Console.toastThemed(result, true, (int) TimeUnit.SECONDS.toMillis(5));
                }
                if (mMeiOptLocationPolling != null) {
                    mMeiOptLocationPolling.setChecked(!ischeck);
                }
            }
        });
    }

    /**
     * Resets the cached location to "0.000000" coordinates and empty address fields before
     * reporting the opt-out.
     */
    private void clearLastLocation() {
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_LONGITUDE, "0.000000");
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_LATITUDE, "0.000000");
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_ADDRESS, "");
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_CITY, "");
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_COUNTRY, "");
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_POSTAL_CODE, "");
        CAPreferences.setString(
                CAPreference.USER_LAST_LOCATION_LATITUDE, "0.000000");
        makeCallLocation(false);
    }

    /**
     * Thin wrapper over WebService.updateUserState. Note the argument order: polling is passed
     * before ai, unlike this method's own parameters. A null listener is allowed, and the result
     * is then dropped.
     */
    public void updateUserStateAI(boolean chat, boolean ai, final boolean optedIntoPolling, final boolean optedIntoAutoAccredit, final OptPollingResponseListener optPollingResponseListener){
        WebService.updateUserState(mContext, chat, optedIntoPolling, ai, optedIntoAutoAccredit,    new OptPollingResponseListener() {
            @Override
            public void onSuccess(String result) {
                if (optPollingResponseListener != null){
                    optPollingResponseListener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String result) {
                if (optPollingResponseListener != null){
                    optPollingResponseListener.onFailure(result);
                }
            }
        });
    }

    /**
     * Finishes the settings activity after starting login, so Back from login does not return
     * here; the fade replaces the default transition.
     */
    private void launchLoginActivity() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
        mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mContext.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A confirmed deletion unchecks the account toggles and disables the delete entry; any
        // other result leaves the screen as it was.
        if (requestCode == Constants.DELETE_ACCOUNT_REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK){
                if (mMeiLoginStatus != null) {
                    mMeiLoginStatus.setChecked(false);
                }
                if (mMeiDataMessage != null) {
                    mMeiDataMessage.setChecked(false);
                }
                if (mMeiAssistant != null) {
                    mMeiAssistant.setChecked(false);
                }
                if (mMeiOptPooling != null) {
                    mMeiOptPooling.setChecked(false);
                }
                if (mDeleteMeiAccount != null)
                    mDeleteMeiAccount.setEnabled(false);
            }
        }else if (requestCode == 476 && resultCode
                == Activity.RESULT_OK) {
            ThemeManager.onBackgroundResult(data);
        }else if (requestCode == 2354) {
            if (Utils.isDefaultSmsApp(mContext)) {
                showConsent();
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            requestingCheckSettings = true;
            resultCheckSettingsGranted = (resultCode == Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows a 5-second snackbar whose action starts the default SMS app request.
     */
    public void askDefaultSMS(){
        Snackbar snackbar = Snackbar.make(mListView, R.string.need_default_to_enable_ai, (int) TimeUnit.SECONDS.toMillis(5));
        snackbar.setAction(mContext.getString(R.string.set_default), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDefaultSmsApp();
            }
        });
        snackbar.show();
    }

    private void setDefaultSmsApp() {
        // From Android Q the SMS role is requested through RoleManager, and if the role is already
        // held only a log line is written; older versions use ACTION_CHANGE_DEFAULT naming this
        // package. Both paths use request code 2354.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = mContext.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Log.d("SettingsFragment", "role");
                } else {
                    Intent smsRoleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    mContext.startActivityForResult(smsRoleIntent, 2354);
                }
            }
        } else {
            final Intent changeDefault =
                    new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            changeDefault.putExtra(
                    Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            startActivityForResult(changeDefault, 2354);
        }
    }


    @Override
    public void onPause() {
        // Removes pending location updates so the callback does not fire while the fragment is
        // paused.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Handles results that arrived while the fragment was not resumed. For example, declining
        // the location settings dialog gives RESULT_CANCELED, onActivityResult stores false, and
        // this block unchecks location polling and explains why. Both flag pairs are reset so each
        // result is handled once.
        if (requestingCheckSettings) {
            if (resultCheckSettingsGranted) {
                createLocationRequest();
            } else {
                if (mMeiOptLocationPolling != null)
                    mMeiOptLocationPolling.setChecked(false);

                try {
                    Snackbar.make(mListView, "Location settings are "+
                            "not satisfied so we can not enable location based polling", (int) TimeUnit.SECONDS.toMillis(5)).show();
                }catch (IllegalArgumentException  ex){
                    Console.toastThemed("Location settings are "+
                            "not satisfied so we can not enable location based polling", true, (int) TimeUnit.SECONDS.toMillis(5));
                }
            }
            requestingCheckSettings = false;
            resultCheckSettingsGranted = false;
        }

        if (requestingLocationPermission) {
            if (locationPermissionGranted) {
                onPermissionsGranted();
            } else {
                onPermissionsDenied();
            }
            requestingLocationPermission = false;
            locationPermissionGranted = false;
        }
        super.onResume();
    }
    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {

        // Location flow: check the device location settings for a high-accuracy request. On
        // success, with fine or coarse permission, the last known location is used if there is
        // one; otherwise updates start. Each location found is cached and reported to the server.
        // Settings that can be resolved open the system dialog; other failures uncheck the
        // preference.
        mContext.setProgressMessage(
                mContext.getString(R.string.enabling_location_polling));
        mContext.showProgressDialog();

        locationRequest = LocationRequest.create();
        // Updates are wanted every 10000 ms and accepted no more often than every 5000 ms.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                // Each delivered location is cached and reported, and updates are then removed so
                // no further batches arrive.
                for (Location location : locationResult.getLocations()) {
                    LocationUtils.cacheLocation(mContext, location);
                    makeCallLocation(true);
                    stopLocationUpdates();
                }
            }
        };

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(mContext).checkLocationSettings(builder.build());

        // Listeners added with the activity are removed when that activity stops, so no callback
        // runs on a stopped screen.
        task.addOnSuccessListener(mContext, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(mContext, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    if (location != null) {
                                        LocationUtils.cacheLocation(mContext, location);
                                        makeCallLocation(true);
                                    } else {
                                        startLocationUpdates();
                                    }
                                }
                            });
                }
            }
        });

        task.addOnFailureListener(mContext, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A ResolvableApiException opens the system dialog, whose answer returns through
                // onActivityResult under REQUEST_CHECK_SETTINGS; a SendIntentException is ignored.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mContext, REQUEST_CHECK_SETTINGS);
                        requestingCheckSettings = true;
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }  else {
                    if (mMeiOptLocationPolling != null) {
                        mMeiOptLocationPolling.setChecked(false);
                    }

                    try {
                        Snackbar.make(mListView, "Location services connection failed, " +
                                "reason: " + e.getLocalizedMessage(), (int) TimeUnit.SECONDS.toMillis(5)).show();
                    }catch (IllegalArgumentException  ex){
                        Console.toastThemed( "Location services connection failed, " +
                                "reason: " + e.getLocalizedMessage(), true, (int) TimeUnit.SECONDS.toMillis(5));
                    }
                }

                // Every failure path ends here, logging the exception and hiding the progress
                // dialog.
                Log.e("SettingsFragment", "LocationServices Connection addOnFailureListener", e);
                mContext.hideProgressDialog();
            }
        });
    }

    /**
     * The location client, callback and request stay null until createLocationRequest runs;
     * stopLocationUpdates checks the client because onPause can come first.
     */
    private int REQUEST_CHECK_SETTINGS = 2525;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    /**
     * With a null Looper the callback is delivered on the calling thread's looper; here that is
     * the main thread, because this runs from an activity-bound success listener.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    null /* Looper */);
        }
    }

    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A change to any of the three notification toggles rebuilds the channel on Android O and
        // later, because sound, light and vibration are fixed once a channel exists; the channel's
        // system page is then opened.
        if (key.equals(CAPreference.NOTIFICATIONS.getKey())||
                key.equals(CAPreference.NOTIFICATIONS_LED.getKey())||
                key.equals(CAPreference.NOTIFICATIONS_VIBRATION.getKey())){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)
                        mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.deleteNotificationChannel(CAPreferences
                            .getString(CAPreference.NOTIFICATIONS_CHANNEL_ID));
                    CAPreferences.setString(CAPreference.NOTIFICATIONS_CHANNEL_ID,
                            com.zenrilor.messaging.transaction.NotificationManager
                                    .buildNotificationChannelId(0L, true));

                    try {
                        com.zenrilor.messaging.transaction.NotificationManager.createNotificationChannel(mContext, 0L);
                    } catch (
                            IllegalArgumentException e) {
                        e.printStackTrace();
                        Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                    }

                    com.zenrilor.messaging.transaction.NotificationManager.openNotificationChannelSettings(mContext,
                            CAPreferences.getString(
                                    CAPreference.NOTIFICATIONS_CHANNEL_ID));

                } else {
                    Console.showSnackBar(mContext, getString(R.string.something_went_wrong), 5, true, null, null);
                }
            }
        }
    }
}
