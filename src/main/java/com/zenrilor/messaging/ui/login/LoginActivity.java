/*
 * Handles phone-number sign-in. It fills in the number and country from the device, checks the
 * entry with libphonenumber and runs Firebase phone verification. It then registers the verified
 * user with the app's server and stores the returned account in the local database. Control runs
 * verify, then getTokenAndVerify on the app executor, then startPhoneNumberVerification, whose
 * callbacks in mCallbacks switch the screen to code entry and reach signInWithPhoneAuthCredential.
 * That fetches an ID token and calls callQuickSignUpAPI, and a successful reply ends in
 * onLoginSuccess and showMain. The static number and country fields carry data between these
 * steps, so validate must run before verification starts.
 */
package com.zenrilor.messaging.ui.login;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.CountryDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.models.User;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.firebase.DeleteTokenService;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.model.CContact;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.ui.adapter.CountriesListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import io.branch.referral.Branch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button serves every stage. Its click listener, background and label are replaced as the flow
 * moves from number entry to code entry to success. showProgressDialogWithMessage and
 * dismissProgressDialog shrink it into a spinner and widen it back. The screen closes through
 * showMain with RESULT_OK, both after a login and after the skip link.
 */
public class LoginActivity extends CACompatActivity {
    /**
     * Used only at the end of registration, to log SIGN_UP or LOGIN with the phone-auth method.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * These are static, so every instance shares them and they keep their values after this
     * activity is destroyed. validate, onCreate, the country-code watcher and
     * onRestoreInstanceState write them. Verification, resend and registration read them. After
     * validate parses the number, internationalPhoneNumber holds it in E.164 form.
     */
    public static String internationalPhoneNumber,
            nationalPhoneNumber,
            countryCode,
            countryIso;
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Messaging token read by getTokenAndVerify and later sent to the server by
     * callQuickSignUpAPI. Because the registration call reads this field, getTokenAndVerify must
     * have run first.
     */
    private static String fcmID;

    @BindView(R.id.login_text) CATextView _loginText;
    @BindView(R.id.login_button) FrameLayout _loginButton;
    @BindView(R.id.check_box) AppCompatCheckBox _checkBox;
    @BindView(R.id.background) View mBackground;
    @BindView(R.id.mei_logo) AppCompatImageView meiLogo;
    @BindView(R.id.phone_number_text) MAEditText _phoneNumberText;
    @BindView(R.id.country_code_symbol) CATextView countryCodeSymbol;
    @BindView(R.id.country_code_text) MAEditText countryCodeText;
    @BindView(R.id.number_input_layout) TextInputLayout numberInputLayout;
    @BindView(R.id.country_code_input_layout) TextInputLayout countryCodeInputLayout;
    @BindView(R.id.skip_link) TextView _skipLink;
    @BindView(R.id.terms_link) TextView _termsLink;
    @BindView(R.id.verification_code_input) TextInputLayout verificationCodeInput;
    @BindView(R.id.verification_code_text) MAEditText verificationCodeText;
    @BindView(R.id.resend_button) CATextView resendButton;
    @BindView(R.id.modify_number) CATextView modifyNumber;
    @BindView(R.id.progress_bar) ProgressBar progressBar;
    @BindView(R.id.country_list) AppCompatSpinner countryList;

    private AppCompatActivity mContext;
    /**
     * Plain SharedPreferences file from which getTokenAndVerify reads the "fcm_token" entry. An
     * empty string there means no token has been stored yet.
     */
    private String PREFS_NAME = "crushh-data-messaging-pref";
    /**
     * Time of the last accepted login-button click. Clicks within 1000 ms of it are dropped. The
     * keyboard Done handlers reset it to 0 so that a submit from the keyboard is never swallowed.
     */
    private long  mLastClick;
    /**
     * Stays false until the first onUserInteraction. This stops the spinner selections that
     * onCreate makes in code from writing a country code back into the text field.
     */
    private boolean userIsInteracting = false;
    /**
     * Set by startPhoneNumberVerification and cleared by the completed and failed callbacks. It is
     * saved with the instance state so that onStart can restart verification after the activity is
     * recreated.
     */
    private boolean mVerificationInProgress = false;
    Permissions permission;
    /**
     * Guards showProgressDialogWithMessage. Repeated calls while the spinner is up do not replay
     * the shrink and fade animations.
     */
    private boolean isShowingProgressBar = false;
    /**
     * Width of the login button measured just before it shrinks. animateButtonWidthBack returns
     * the button to this width.
     */
    private int originalWidth = 0;

    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Set by onCodeSent or onCodeAutoRetrievalTimeOut. The typed code is combined with it in
     * verifyPhoneNumberWithCode.
     */
    private String mVerificationId;
    /**
     * Saved from onCodeSent and passed to resendVerificationCode so that a resend can be forced
     * for the same number.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // The framework calls onRestoreInstanceState only after onStart. Calling it here makes the
        // saved flag available when onStart runs. The restored number may still be replaced below
        // by the number read from the device.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // requireNonNull throws if the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Set the desired background color
        mBackground.setBackgroundColor(ThemeManager.getColor());

        mContext = this;
        permission = new Permissions(this);

        // Set the desired ripple color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _loginButton.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
            resendButton.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        } else {
            _loginButton.setBackground(ThemeManager.getPressedColorShapeDrawableButton(_loginButton.getWidth(), _loginButton.getHeight()));
            resendButton.setBackground(ThemeManager.getPressedColorShapeDrawableButton(resendButton.getWidth(), resendButton.getHeight()));
        }

        meiLogo.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        _loginText.setTextColor(ThemeManager.getTextOnColorPrimary());
        _loginText.setText(R.string.log_in);

        // Number-entry handler. It drops taps that come within a second of the last one, then runs
        // the whole verify chain.
        _loginButton.setOnClickListener((final View v) -> {
            if (System.currentTimeMillis() - mLastClick < 1000) {
                return;
            }
            mLastClick = System.currentTimeMillis();
            verify();
        });

        _skipLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// Disable crushh account setting to false
                CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, false);
                CrushhUtils.clearPreference(mContext, "SP_LOGGED_IN_USER");
                if (CAPreferences.getBoolean(CAPreference.LOGIN_DONT_SHOW_AGAIN)) {
                    CADialog mDialog = new CADialog();
                    mDialog.setContext(LoginActivity.this);
                    mDialog.setTitle(R.string.login_skip_title);
                    mDialog.setMessage(R.string.login_skip_info);
                    mDialog.setPositiveButton(R.string.okay, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMain();
                        }
                    });
                    mDialog.setCancelable(false);
                    mDialog.show();
                } else {
                    showMain();
                }
            }
        });

        // Login screen background color or text color depend on Theme
        _skipLink.setTextColor(ThemeManager.getTextOnColorPrimary());
        modifyNumber.setTextColor(ThemeManager.getTextOnColorPrimary());

        // The check box starts from the stored preference, and its listener writes every change
        // straight back to that preference.
        _checkBox.setChecked(CAPreferences.getBoolean(CAPreference.LOGIN_DONT_SHOW_AGAIN));

        _checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CAPreferences.setBoolean(CAPreference.LOGIN_DONT_SHOW_AGAIN, isChecked);
            }
        });

        _checkBox.setTextColor(ThemeManager.getTextOnColorPrimary());
        _checkBox.setTypeface(FontManager.getFont(mContext));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One empty state set matches every state, so the check box gets a single tint color
            // whatever its state.
            int states[][] = {{}};
            int colors[] = {ThemeManager.getTextOnColorPrimary()};
            ColorStateList myList = new ColorStateList(states, colors);
            _checkBox.setButtonTintList(myList);
        }
        progressBar.getIndeterminateDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_IN);

        // Opens the terms page in a browser. If no app can handle ACTION_VIEW,
        // ActivityNotFoundException is caught and a toast explains that no browser is installed.
        _termsLink.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal/")));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Console.t(getString(R.string.not_browser_installed));
            }
        });

        _termsLink.setLinksClickable(true);
        _termsLink.setTextColor(ThemeManager.getTextOnColorPrimary());
        _phoneNumberText.setTextColor(ThemeManager.getTextOnColorPrimary());

        // callOnClick runs whichever listener the button holds at the moment. In number mode this
        // starts verify, and after the callbacks swap the listener it submits the code. Resetting
        // mLastClick to 0 gets past the one-second guard.
        _phoneNumberText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                mLastClick = 0;
                _loginButton.callOnClick();
                return true;
            }
            return false;
        });

        verificationCodeText.setTextColor(ThemeManager.getTextOnColorPrimary());

        // Same keyboard handling for the verification-code field. Done or an unspecified action
        // presses the current button action.
        verificationCodeText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                mLastClick = 0;
                _loginButton.callOnClick();
                return true;
            }
            return false;
        });
        // When the THEME preference changes, only the background is repainted. Text and control
        // colors set in this method stay as they were.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            mBackground.setBackgroundColor(ThemeManager.getColor());
        });

        // Asks at start-up to make the app the default SMS app. verify repeats this check and
        // stops until it passes.
        if (!Utils.isDefaultSmsApp(this)) {
            askDefaultSMS();
        }

        // Reading the device number can throw SecurityException when the phone-state permission is
        // missing. In that case the permission is requested and the static field keeps whatever
        // value it already had.
        try {
            internationalPhoneNumber = PhoneUtils.getMyPhoneNumber(this);
        } catch (SecurityException e) {
            e.printStackTrace();
            if (!permission.hasPermissionsToReadPhoneState()) {
                permission.requestReadPhoneStatePermission();
            }
        }

        // With no device number, the national number saved by an earlier successful sign-in is
        // used. A stored value that is empty or equal to the all-zero string is ignored.
        if (internationalPhoneNumber == null || internationalPhoneNumber.isEmpty()) {
            String strNumber = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
            if (!strNumber.isEmpty() && !strNumber.equalsIgnoreCase("0000000000")) {
                nationalPhoneNumber = strNumber;
                _phoneNumberText.setText(strNumber);
            }
        } else {
            // Only numbers containing "+" are converted to national form with the device country.
            // Otherwise nationalPhoneNumber keeps its previous value, which may be null, and that
            // value is shown.
            if (internationalPhoneNumber.contains("+")) {
                nationalPhoneNumber =
                        CrushhUtils.formatNumberToNational(internationalPhoneNumber, MessagingApp.getApplication().getDeviceCountryCode());
            }
            _phoneNumberText.setText(nationalPhoneNumber);
        }

        // Each CountryCodes entry is split on ",": index 0 goes into the dial-code field and index
        // 1 is used as the ISO code. Every entry except the last two is labelled with
        // Utils.GetCountryZipCode of its ISO part. The last two use their ISO part as the label
        // unchanged, so the array needs at least two entries.
        final String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        String[] countryShortCodes = new String[countryCodes.length];
        for (int i = 0; i < countryCodes.length - 2; i++)
            countryShortCodes[i] = Utils.GetCountryZipCode(countryCodes[i].split(",")[1]);
        countryShortCodes[countryCodes.length - 1] = countryCodes[countryCodes.length - 1].split(",")[1];
        countryShortCodes[countryCodes.length - 2] = countryCodes[countryCodes.length - 2].split(",")[1];
        final CountriesListAdapter adapter = new CountriesListAdapter(this, countryShortCodes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryList.setAdapter(adapter);
        countryList.setMinimumHeight(50);
        // Selections made in code before any user interaction are ignored. The values getCount()
        // and getCount()+1 are what the country-code watcher selects for an empty field and an
        // unknown code, and this handler leaves the text alone for both.
        countryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (userIsInteracting) {
                    if (pos != adapter.getCount() && pos != adapter.getCount() + 1) {
                        String[] countryCode = countryCodes[pos].split(",");
                        // A non-null tag marks the change as made in code. The watcher then does
                        // not search the list again and instead moves the cursor and focus to the
                        // phone field.
                        countryCodeText.setTag("arbitrary value");
                        countryCodeText.setText(countryCode[0]);
                        countryCodeText.setTag(null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        /********************************
         *        Preselect the user's country from the detected country ISO code
         ********************************/
        final String deviceCountryCode = Utils.getDeviceISOCountryCode(mContext);
        // On M and later the CountryDetector system service is tried first, matched on the ISO
        // field with exact, case-sensitive equals. In this branch countryIso is not preset, so
        // with no match it keeps its previous value. The spinner then shows the getCount()
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CountryDetector countryDetector = mContext.getSystemService(CountryDetector.class);
            if (countryDetector != null && countryDetector.detectCountry() != null) {
                int countryPos = getCountryCodePosition(countryDetector.detectCountry().getCountryIso(), countryCodes, false);
                if (countryPos != -1) {
                    countryCode = countryCodes[countryPos].split(",")[0];
                    countryIso = countryCodes[countryPos].split(",")[1];
                    countryCodeText.setText(countryCode);
                    countryList.setSelection(countryPos);
                } else {
                    countryList.setSelection(adapter.getCount());
                }
            } else {
                // No detector or no detected country: the ISO from Utils is stored first so it
                // stays set even if the list has no match. A match then replaces both the code and
                // the ISO with the list entry's values.
                countryIso = deviceCountryCode;
                int countryPos = getCountryCodePosition(deviceCountryCode, countryCodes, false);
                if (countryPos != -1) {
                    countryCode = countryCodes[countryPos].split(",")[0];
                    countryIso = countryCodes[countryPos].split(",")[1];
                    countryCodeText.setText(countryCode);
                    countryList.setSelection(countryPos);
                } else {
                    countryList.setSelection(adapter.getCount());
                }
            }
        } else {
            // Before M only the Utils ISO is available. The lookup and fallback are the same as in
            // the branch above.
            countryIso = deviceCountryCode;
            int countryPos = getCountryCodePosition(deviceCountryCode, countryCodes, false);
            if (countryPos != -1) {
                countryCode = countryCodes[countryPos].split(",")[0];
                countryIso = countryCodes[countryPos].split(",")[1];
                countryCodeText.setText(countryCode);
                countryList.setSelection(countryPos);
            } else {
                countryList.setSelection(adapter.getCount());
            }
        }

        // Set countryCodeText/countryCodeSymbol fields colors depending on theme
        countryCodeText.setTextColor(ThemeManager.getTextOnColorPrimary());
        countryCodeText.setHintTextColor(ThemeManager.getTextOnColorPrimary());
        countryCodeSymbol.setTextColor(ThemeManager.getTextOnColorPrimary());
        countryCodeSymbol.setHintTextColor(ThemeManager.getTextOnColorPrimary());

        countryCodeText.addTextChangedListener(new TextWatcher() {
                                                   @Override
                                                   public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                   }

                                                   @Override
                                                   public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                   }

                                                   @Override
                                                   public void afterTextChanged(Editable s) {
                                                       // A null tag means the user typed the code. For
                                                       // example, typing "1" selects the first entry whose
                                                       // index-0 field equals "1", because
                                                       // getCountryCodePosition returns the first match,
                                                       // and that entry's ISO becomes countryIso. An
                                                       // unknown code selects getCount()+1, and an empty
                                                       // field selects getCount().
                                                       if (countryCodeText.getTag() == null) {
                                                           String countryCode = s.toString();
                                                           if (!countryCode.isEmpty()) {
                                                               int countryPos = getCountryCodePosition(countryCode, countryCodes, true);
                                                               if (countryPos != -1) {
                                                                   countryList.setSelection(countryPos);
                                                                   countryIso = countryCodes[countryPos].split(",")[1];
                                                               } else {
                                                                   countryList.setSelection(adapter.getCount() + 1);
                                                               }
                                                               // The local variable shadows the static field, so
                                                               // the class name is needed to store the typed code.
                                                               // An unknown code is stored as well, and validate
                                                               // later uses it to build the number.
                                                               LoginActivity.countryCode = countryCode;
                                                           } else {
                                                               countryList.setSelection(adapter.getCount());
                                                           }
                                                       } else {
                                                           // Code-set text: the cursor is placed at the end and
                                                           // focus moves to the phone field after a 50 ms
                                                           // delay.
                                                           countryCodeText.setSelection(countryCodeText.length());
                                                           new Handler().postDelayed(() -> KeyboardUtils.showAndFocus(mContext, _phoneNumberText), 50);
                                                       }
                                                   }
                                               }
        );

        // focus on the phone field
        new Handler().postDelayed(() -> KeyboardUtils.showAndFocus(mContext, _phoneNumberText), 50);
        mAuth = FirebaseAuth.getInstance();
        // Firebase reports each verification outcome here. The callbacks move the screen between
        // number entry and code entry and replace the button's listener.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {        // Callback called upon response from PhoneAuthProvider.verifyPhoneNumber()
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);
                mVerificationInProgress = false;
                showProgressDialogWithMessage(getResources().getString(R.string.status_verification_succeeded));
                disableViews(verificationCodeInput);
                if (credential.getSmsCode() != null)
                    verificationCodeText.setText(credential.getSmsCode());
                else
                    verificationCodeText.setText(R.string.instant_validation);
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                Log.d(TAG, "onCodeAutoRetrievalTimeOut: " + verificationId);
                // An empty verification id is treated as a server failure. Otherwise the screen
                // switches to code entry without a resend button, and the button gets a submit
                // listener with the one-second guard.
                if (verificationId.isEmpty())
                    onLoginFailed(getString(R.string.failed_connect_google_server_error));
                else {
                    mVerificationId = verificationId;
                    dismissProgressDialog();
                    hideViews(numberInputLayout, countryCodeInputLayout, countryCodeSymbol, _termsLink, _skipLink, _checkBox);
                    showViews(verificationCodeInput, modifyNumber);
                    enableViews(_loginButton);
                    setButtonAction(_loginButton);
                    _loginText.setTextColor(ThemeManager.getTextOnColorPrimary());
                    _loginText.setText(R.string.verify_action);
                    _loginButton.setOnClickListener((final View v) -> {
                        if (System.currentTimeMillis() - mLastClick < 1000) {
                            return;
                        }
                        mLastClick = System.currentTimeMillis();
                        KeyboardUtils.hide(mContext, _loginButton);
                        String code = Objects.requireNonNull(verificationCodeText.getText()).toString();
                        if (TextUtils.isEmpty(code)) {
                            verificationCodeText.setError(getString(R.string.cannot_be_empty));
                            return;
                        }
                        showProgressDialogWithMessage(getResources().getString(R.string.verification_code_progress));
                        verifyPhoneNumberWithCode(mVerificationId, code);
                    });
                }
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                mVerificationInProgress = false;
                String message;
                // Each known exception type maps to its own message, and invalid credentials also
                // flag the phone field. Other exception types show the exception's localized
                // message. The show call just before the dismiss does nothing while the spinner is
                // already up. The isDestroyed check keeps a finished activity's views untouched.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    message = getString(R.string.invalid_phone_number_check);
                    _phoneNumberText.setError(getString(R.string.invalid_phone_number));
                    String errorCode = ((FirebaseAuthInvalidCredentialsException) e).getErrorCode();
                    errorCode = e.getMessage();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    message = getString(R.string.exceeded_number_tries);
                    FirebaseCrashlytics.getInstance().recordException(e);
                } else if (e instanceof FirebaseNetworkException) {
                    message = getString(R.string.network_connection_broken);
                    FirebaseCrashlytics.getInstance().recordException(e);
                } else if (e instanceof FirebaseAuthException) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    message = e.getLocalizedMessage();
                } else {
                    message = e.getLocalizedMessage();
                }
                showProgressDialogWithMessage(getResources().getString(R.string.status_verification_failed));
                FirebaseCrashlytics.getInstance().recordException(e);
                if (isDestroyed())
                    return;
                dismissProgressDialog();
                onLoginFailed(message);
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                mVerificationId = verificationId;
                mResendToken = token;
                setButtonStatus(_loginButton);
                _loginText.setTextColor(getResources().getColor(R.color.colorHoloBlue));
                _loginText.setText(R.string.verification_code_sent);
                dismissProgressDialog();
                hideViews(numberInputLayout, countryCodeInputLayout, countryCodeSymbol, _termsLink, _skipLink, _checkBox);
                showViews(verificationCodeInput, resendButton, modifyNumber);
                enableViews(_loginButton, resendButton, modifyNumber);
                new Handler().postDelayed(() -> _loginText.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setButtonAction(_loginButton);
                        _loginText.setTextColor(ThemeManager.getTextOnColorPrimary());
                        _loginText.setText(R.string.verify_action);
                        _loginText.animate().alpha(1).setDuration(250).start();
                    }
                }).start(), 2500);
                // Resend uses the current internationalPhoneNumber and the token from this
                // callback. It does not set mVerificationInProgress or show the spinner.
                resendButton.setOnClickListener(v -> {
                    KeyboardUtils.hide(mContext, resendButton);
                    resendVerificationCode(internationalPhoneNumber, mResendToken);
                });
                // Goes back to number entry. It restores the hidden views and hides the code
                // controls. It also puts back the guarded verify listener, so the next press
                // starts the whole flow again.
                modifyNumber.setOnClickListener(v -> {
                    KeyboardUtils.hide(mContext, modifyNumber);
                    showViews(numberInputLayout, countryCodeInputLayout, countryCodeSymbol, _termsLink, _skipLink, _checkBox);
                    hideViews(verificationCodeInput, resendButton, modifyNumber);
                    enableViews(_loginButton);
                    setButtonAction(_loginButton);
                    _loginText.setTextColor(ThemeManager.getTextOnColorPrimary());
                    _loginText.setText(R.string.log_in);
                    _loginButton.setOnClickListener((final View v1) -> {
                        if (System.currentTimeMillis() - mLastClick < 1000) {
                            return;
                        }
                        mLastClick = System.currentTimeMillis();
                        verify();
                    });
                });
                // Code submit listener installed once a code is sent. Unlike the one set on
                // timeout, it has no one-second guard. An empty code only flags the field and
                // sends nothing.
                _loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hide(mContext, _loginButton);
                        String code = Objects.requireNonNull(verificationCodeText.getText()).toString();
                        if (TextUtils.isEmpty(code)) {
                            verificationCodeText.setError(getString(R.string.cannot_be_empty));
                            return;
                        }
                        showProgressDialogWithMessage(getResources().getString(R.string.verification_code_progress));
                        verifyPhoneNumberWithCode(mVerificationId, code);
                    }
                });
            }
        };
    }

    /**
     * Pairs the stored verification id with the typed code and signs in with the result. This is
     * the manual path, while onVerificationCompleted passes its own credential directly.
     */
    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void disableViews(View... views) {
        for (View view : views) {
            view.setEnabled(false);
        }
    }

    private void enableViews(View... views) {
        for (View view : views) {
            view.setEnabled(true);
        }
    }

    /**
     * GONE also removes the views from the layout, so the controls that stay visible shift into
     * the freed space.
     */
    private void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    private void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the in-progress flag and the number are saved, not the verification id or the
        // resend token. After recreation, onStart sends a new verification request.
        outState.putBoolean("mVerificationInProgress", mVerificationInProgress);
        outState.putString("internationalPhoneNumber", internationalPhoneNumber);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mVerificationInProgress = savedInstanceState.getBoolean("mVerificationInProgress");
        internationalPhoneNumber = savedInstanceState.getString("internationalPhoneNumber");
    }

    @Override
    protected void onStart() {
        // Restarts verification when the saved flag says a request was in flight and a number is
        // known. Firebase then sends a new code.
        if (mVerificationInProgress && internationalPhoneNumber != null && !internationalPhoneNumber.isEmpty()) {
            startPhoneNumberVerification(internationalPhoneNumber);
        }
        super.onStart();
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // After Firebase sign-in, getIdToken(true) forces a fresh ID token. On success the number
        // and its national form are stored, and registration runs with the token and the fcmID
        // read earlier. Every failure branch checks isDestroyed before dismissing the spinner and
        // showing the message.
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull final Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInWithCredential:success");
                    FirebaseUser user = task.getResult().getUser();
                    if (user != null) {
                        user.getIdToken(true)
                                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                                        if (task.isSuccessful()) {
                                            String idToken = task.getResult().getToken();
                                            showProgressDialogWithMessage(getResources().getString(R.string.auth_signing_success));
                                            CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, internationalPhoneNumber);
                                            CAPreferences.setString(CAPreference.MY_NATIONAL_PHONE_NUMBER, CrushhUtils.formatNumberToNational(internationalPhoneNumber));
                                            callQuickSignUpAPI(fcmID, idToken);
                                        } else {
                                            String error = "Exception: " + task.getException();
                                            if (isDestroyed())
                                                return;
                                            dismissProgressDialog();
                                            onLoginFailed(error);
                                        }
                                    }
                                });
                    } else {
                        String error = "Exception: " + "not user id, user null";
                        if (isDestroyed())
                            return;
                        dismissProgressDialog();
                        onLoginFailed(error);
                    }
                } else {
                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                    String error;
                    // A wrong code flags the code field. A network failure gets its own message,
                    // and any other exception is shown as its text.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        verificationCodeText.setError(getString(R.string.invalid_code));
                        error = getString(R.string.invalid_code);
                    } else if (task.getException() instanceof FirebaseNetworkException)
                        error = getString(R.string.network_connection_broken);
                    else
                        error = "Exception: " + task.getException();
                    if (isDestroyed())
                        return;
                    dismissProgressDialog();
                    onLoginFailed(error);
                }
            }
        });
    }

    /**
     * Linear scan that splits each entry and compares field 0 (dial code) or field 1 (ISO) with
     * exact equals. It returns the first matching index, or -1. For example, with entries "1,US"
     * and "1,CA", the value "1" gives 0.
     */
    private int getCountryCodePosition(String value, String[] countryCodes, boolean isCountryCode) {
        for (int i = 0; i < countryCodes.length; i++)
            if (countryCodes[i].split(",")[isCountryCode ? 0 : 1].equals(value))
                return i;
        return -1;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The flag is set on the first key or touch event and never cleared. From then on, spinner
        // selections write the dial code.
        userIsInteracting = true;
    }

    /**
     * Checks three gates in order: default SMS app, login permissions and a valid number. A
     * failing gate shows its prompt and returns before anything changes. After that the ISO is
     * stored and the button disabled, and the token wait runs on the executor. onLoginFailed or
     * onLoginSuccess enables the button again.
     */
    public void verify() {
        Log.d(TAG, "Login");
        if (!Utils.isDefaultSmsApp(this)) {
            askDefaultSMS();
            return;
        }
        if (!permission.hasAllPermissionsForLogin(this)) {
            askGrantSMSPermissions();
            return;
        }
        if (!validate()) {
            return;
        }
        KeyboardUtils.hide(mContext, _loginButton);
        CAPreferences.setString(CAPreference.ISO_COUNTRY_CODE, countryIso);
        _loginButton.setEnabled(false);
        progressBar.setIndeterminate(true);
        showProgressDialogWithMessage(getString(R.string.verification_progress));
        MessagingApp.getApplication().mExecutor.execute(this::getTokenAndVerify);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // A RESULT_OK for request code 0 closes this screen.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            // Result of the default-SMS request made by setDefaultSmsApp; resultCode is not
            // checked. The number is read again. Then either the permission prompt appears, or the
            // contacts database builds its threads on a new background thread.
            case 2354:
                readAndSetPhoneNumber();
                if (!permission.hasAllPermissionsForLogin(this)) {
                    askGrantSMSPermissions();
                } else {
                    new Thread(() -> {
                        ContactsDatabase database = new ContactsDatabase(getApplicationContext());
                        database.establishThreads();
                    }).start();
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setDefaultSmsApp() {
        // On Q and later the SMS role is requested through RoleManager. A role already held only
        // logs, and an unavailable role does nothing. Older versions use ACTION_CHANGE_DEFAULT
        // with this package's name. Both use request code 2354, so onActivityResult handles
        // either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = mContext.getSystemService(RoleManager.class);
            if (roleManager != null) {
                if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                        Log.d(TAG, "role");
                    } else {
                        Intent roleSmsIntent = roleManager
                                .createRequestRoleIntent(RoleManager.ROLE_SMS);
                        mContext.startActivityForResult(roleSmsIntent, 2354);
                    }
                }
            }
        } else {
            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            mContext.startActivityForResult(intent, 2354);
        }
    }

    /**
     * Turns on the logged-in and data-message flags and reports the state to the server. It shows
     * the success label, then re-registers the messaging token, fetches custom tags and, off the
     * UI thread, may upload messages. showMain closes the screen after a second whatever that
     * background work does.
     */
    public void onLoginSuccess() {
        // Enable default application settings based on mei user
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
        CAPreferences.setBoolean(CAPreference.CRUSHH_DATA_MESSAGE_FEATURE, true);
        updateUserState(false, true, false);
        try {
            // Sets the Branch identity from HASHED_USER_ID, which callQuickSignUpAPI stores before
            // calling this method. Any exception is printed and ignored.
            Branch branch = Branch.getInstance();
            branch.setIdentity(CAPreferences.getString(CAPreference.HASHED_USER_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideViews(resendButton, modifyNumber);
        setButtonStatus(_loginButton);
        _loginText.setTextColor(getResources().getColor(R.color.colorHoloBlue));
        _loginText.setText(R.string.login_success);
        _loginButton.setEnabled(true);
        // Reads the active user that the registration handler adds on the same executor. The
        // executor's queue order decides whether that write has landed.
        MessagingApp.messagingApp.mExecutor.execute(() -> {
            ContactsDatabase database = new ContactsDatabase(mContext);
            CUser newUser = database.getMyActiveUserInfo();
            CFirebaseMessagingService.sendRegistrationToServer(newUser.getFCMID(), newUser);
        });
        // The labels the user gave contacts, kept at the server, come back as labels here.
        UploadUtil.fetchCustomTags(mContext);
        // Runs only when MESSAGING_STREAM is on. With READ_SMS granted it uploads with the final
        // flag true; without it, it uploads only if IS_DATABASE_SYNCED, with the flag false.
        // Success enables opt-out polling and hides the stream pre-showcase, while failure turns
        // the stream off and shows the pre-showcase.
        new Thread(() -> {
            if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
                if (ContextCompat
                        .checkSelfPermission(mContext, Manifest.permission.READ_SMS)
                        == PackageManager.PERMISSION_GRANTED) {
                    UploadUtil.uploadAndInsertDummySms(mContext,
                            new OptPollingResponseListener() {
                                @Override
                                public void onSuccess(String string) {
                                    CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true);
                                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                                }

                                @Override
                                public void onFailure(String string) {
                                    CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                                }
                            }, true);

                } else if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    UploadUtil.uploadAndInsertDummySms(mContext,
                            new OptPollingResponseListener() {
                                @Override
                                public void onSuccess(String string) {
                                    CAPreferences.setBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE, true);
                                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                                }

                                @Override
                                public void onFailure(String string) {
                                    CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false);
                                    CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                                }
                            }, false);
                }
            }
        }).start();
        showMain();
    }

    public void updateUserState(boolean messaging_stream, boolean isDM_enable, boolean showshreddertutorial) {
        // WebService takes the flags in a different order from this method's parameters: stream,
        // tutorial, then DM. Both listener methods are empty, so the result is ignored.
        WebService.updateUserState(mContext, messaging_stream, showshreddertutorial, isDM_enable, false,
                new OptPollingResponseListener() {
                    @Override
                    public void onFailure(String failureMessage) {

                    }

                    @Override
                    public void onSuccess(String shreddertext) {

                    }
                }
        );
    }

    public void showMain() {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one, such as the UI thread. After 1000 ms the result is set to RESULT_OK and
        // the screen finishes with a fade.
        new Handler().postDelayed(() -> {
            setResult(RESULT_OK, null);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }, 1000);
    }

    public void onLoginFailed(String msg) {
        // The work is posted to the UI thread, so background callers such as getTokenAndVerify can
        // use it. The snackbar stays until tapped. Only the button is enabled again, so number or
        // code mode stays as it was.
        mContext.runOnUiThread(() -> {
            dismissProgressDialog();
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setOnClickListener(v -> snackbar.dismiss());
            snackbar.show();
            _loginButton.setEnabled(true);
        });
    }

    /**
     * Builds "+" + code + number, for example code "1" and number "2025550143" give
     * "+12025550143", and reformats it to E.164 in the static field. The region argument is the
     * ISO of the entry at the spinner's selected position. Because the text starts with "+",
     * libphonenumber relies mainly on the number itself.
     */
    public boolean validate() {
        boolean valid = true;
        countryCode = Objects.requireNonNull(countryCodeText.getText()).toString();
        nationalPhoneNumber = Objects.requireNonNull(_phoneNumberText.getText()).toString();
        internationalPhoneNumber = "+" + countryCode + nationalPhoneNumber;
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        String[] countryCode = countryCodes[countryList.getSelectedItemPosition()].split(",");
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(internationalPhoneNumber, countryCode[1]);
            internationalPhoneNumber = phoneUtil.format(phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.E164);
            if (phoneUtil.isValidNumber(phoneNumber)) {
                _phoneNumberText.setError(null);
            } else {
                // A number that parses but is invalid shows a toast and flags the phone field. A
                // parse failure does the same and adds the exception text to the toast.
                Toast.makeText(getApplicationContext(), this.getString(R.string.type_valid_phone_number), Toast.LENGTH_LONG).show();
                _phoneNumberText.setError(getString(R.string.enter_valid_phone_number));
                valid = false;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), this.getString(R.string.type_valid_phone_number_exception) + e.toString(),
                    Toast.LENGTH_LONG).show();
            _phoneNumberText.setError(getString(R.string.enter_valid_phone_number));
            valid = false;
        }
        return valid;
    }

    /**
     * Runs on the executor. An empty token is checked again on the main looper 3000 ms later
     * before failing. Each failure raises TOKEN_NOT_GENERATED_COUNTER: counts 0, 1 and 2 are
     * raised by one, and a count of 3 or more starts DeleteTokenService and resets to 0. So every
     * fourth failure in a row starts the service.
     */
    public void getTokenAndVerify() {
        SharedPreferences mEncryptedSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        fcmID = mEncryptedSharedPreferences.getString("fcm_token", "");
        if (fcmID != null) {
            if (fcmID.isEmpty()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    fcmID = mEncryptedSharedPreferences.getString("fcm_token", "");
                    if (fcmID != null && fcmID.isEmpty()) {
                        onLoginFailed(getString(R.string.having_trouble_generate_token));
                        if (CAPreferences.getInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER) >= 3) {
                            Intent service = new Intent(mContext, DeleteTokenService.class);
                            mContext.startService(service);
                            CAPreferences.setInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER, 0);
                        } else {
                            CAPreferences.setInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER,
                                    CAPreferences.getInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER) + 1);
                        }
                    } else startPhoneNumberVerification(internationalPhoneNumber);
                }, 3000);
            } else startPhoneNumberVerification(internationalPhoneNumber);
        } else {
            onLoginFailed(getString(R.string.having_trouble_generate_token));
            if (CAPreferences.getInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER) >= 3) {
                Intent service = new Intent(mContext, DeleteTokenService.class);
                mContext.startService(service);
                CAPreferences.setInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER, 0);
            } else {
                CAPreferences.setInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER,
                        CAPreferences.getInt(CAPreference.TOKEN_NOT_GENERATED_COUNTER) + 1);
            }
        }
    }

    /**
     * Makes sure a local logged-in User exists, with the national number as its id. Then it posts
     * the number, the SIM and network country ISOs, the time zone id, the tokens and the public
     * key to the register URL. The JSON reply holds state, message, data and errorCode, and a
     * missing key ends in the "Error code 4" failure.
     */
    public void callQuickSignUpAPI(String fCMID, String idToken) {
        if (CrushhUtils.getLoggedInUser(this) == null) {
            User crushhUser = new User();
            crushhUser.setId(
                    CrushhUtils.formatNumberToNational(internationalPhoneNumber, MessagingApp.getApplication().getDeviceCountryCode())
            );
            CrushhUtils.setLoggedInUser(this, crushhUser);
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = tm.getSimCountryIso();
        String networkCountryIso = tm.getNetworkCountryIso();
        Log.d(TAG, "sendRegistrationToServer s: " + internationalPhoneNumber + " ** " + simCountryIso);
        TimeZone tz = TimeZone.getDefault();
        String zone = tz.getID();

        RequestParams params = new RequestParams();
        params.put("name", internationalPhoneNumber);
        params.put("number", internationalPhoneNumber);
        // Both ISO values are uppercased. Either can be an empty string when there is no SIM or
        // network.
        params.put("numberCountryISO", simCountryIso.toUpperCase());
        params.put("currentCountryISO", networkCountryIso.toUpperCase());
        params.put("fcmID", fCMID);
        params.put("idToken", idToken);
        params.put("utc", zone);
        WebService.addVersionToParamsWithPeriods(params);
        params.put("platform", "Android");
        params.put("isDMEnabled", true);

        try {
            // If the keyset cannot be read, the exception is recorded and the request is sent
            // without a publicKey.
            params.put("publicKey", EncryptUtils.getMyPublicKeysetHandle(this));
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        params.put("firebase_project", "mei");

        // Posted to the UI thread because this method can also run from inside the response
        // handler when it is called again for errorCode 20.
        runOnUiThread(() -> showProgressDialogWithMessage(getString(R.string.mei_signing)));
        CACompatActivity.getAsyncHttpClient2().post(QuickCommonAPIs.getRegisterUrl(),
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String response = new String(responseBody, StandardCharsets.UTF_8);
                            JSONObject jObject = new JSONObject(response);
                            String state = jObject.getString("state");
                            String msg = jObject.getString("message");
                            String data = jObject.getString("data");
                            int errorCode = jObject.getInt("errorCode");
                            // For a Success state, errorCode 1 stores a full user plus a contact
                            // and logs SIGN_UP. errorCode 2 stores only the user and logs LOGIN.
                            // Any other code shows a failure. FIREBASE_TOKEN_ID is saved for every
                            // Success reply, including those that fail.
                            if (state.equals("Success")) {
                                if (errorCode == 1) {
                                    Log.d(TAG, "Firebase Login Sucess:  " + internationalPhoneNumber);
                                    JSONObject jdata = new JSONObject(data);
                                    JSONObject user = jdata.getJSONObject("user");
                                    CUser cUser = new CUser();
                                    cUser.setUserID(user.getInt("userID"));
                                    cUser.setName(internationalPhoneNumber);
                                    cUser.setContactID(user.getLong("contactID"));
                                    cUser.setCountry(user.getString("country"));
                                    cUser.setFCMID(user.getString("fcmID"));
                                    cUser.setApiKey(user.getString("apiKey"));
                                    cUser.setUTC(user.getString("utc"));
                                    cUser.setStatus(user.getInt("status"));
                                    cUser.setCreatedAt(user.getString("createdAt"));
                                    cUser.setUpdatedAt(user.getString("updatedAt"));
                                    cUser.setPublicKey(user.getString("publicKey"));
                                    cUser.setActiveUser(1);
                                    cUser.setEncryptedHash(user.getString("encryptedHash"));
                                    cUser.setDMEnabled(true);
                                    cUser.setUserIdHash(user.getString("userIdHash"));
                                    cUser.setAppPlatform(user.getString("appPlatform"));
                                    cUser.setAppVersion(user.getString("appVersion"));
                                    cUser.setPremium(user.getBoolean("isPremium"));
                                    CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED, cUser.isPremium());
                                    CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, cUser.getEncryptedHash());
                                    JSONObject contact = jdata.getJSONObject("contact");
                                    CContact mContact = new CContact();
                                    mContact.setContactID(contact.getLong("contactID"));
                                    mContact.setNumber(contact.getString("number"));
                                    mContact.setContactType(contact.getInt("contactType"));
                                    mContact.setIsSync(contact.getInt("isSync"));
                                    mContact.setCreatedAt(contact.getString("createdAt"));
                                    mContact.setUpdatedAt(contact.getString("updatedAt"));
                                    // The database writes run on the executor. The user is marked
                                    // active after being added, and only then is a full contact
                                    // sync queued on the UI thread.
                                    MessagingApp.getApplication().mExecutor.execute(() -> {
                                        ContactsDatabase database =
                                                new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
                                        database.addUser(cUser);
                                        database.addContact(mContact);
                                        try {
                                            database.setUserToActive(user.getInt("userID"));
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                        runOnUiThread(() -> {
                                            Intent contactsIntent = new Intent(mContext, SyncContactsService.class);
                                            contactsIntent.putExtra("EXTRA_FULL_CONTACT_SYNC", true);
                                            SyncContactsService.enqueueWork(mContext, contactsIntent);
                                        });
                                    });
                                    CAPreferences.setString(CAPreference.WATER_KEY_VALUE_STRING, jdata.getString("config"));
                                    // If the reply has no boolean rcs_user key, the JSONException
                                    // is caught and IS_RCS_USER is set to true.
                                    try {
                                        CAPreferences.setBoolean(CAPreference.IS_RCS_USER, jdata.getBoolean("rcs_user"));
                                    } catch (final JSONException e) {
                                        // set as true if the response did not recieve any key
                                        CAPreferences.setBoolean(CAPreference.IS_RCS_USER, true);
                                    }
                                    // The national number is hashed and stored before
                                    // onLoginSuccess, which reads HASHED_USER_ID for the Branch
                                    // identity. This order must be kept.
                                    CAPreferences.setString(
                                            CAPreference.HASHED_USER_ID,
                                            EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(internationalPhoneNumber))
                                    );
                                    // Subscribes the device to the messaging topic built from the
                                    // returned userID.
                                    FirebaseMessaging.getInstance().subscribeToTopic(QuickCommonAPIs.getUserTopicID(user.getInt("userID")));
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.METHOD, "firebase_phone_auth");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                                    dismissProgressDialog();
                                    onLoginSuccess();
                                } else if (errorCode == 2) {
                                    // This branch reads fewer user fields than errorCode 1: it
                                    // takes no contactID, country or createdAt, and it adds no
                                    // contact row.
                                    Log.d(TAG, "Firebase Login Sucess:  " + internationalPhoneNumber);
                                    JSONObject jdata = new JSONObject(data);
                                    JSONObject user = jdata.getJSONObject("user");
                                    CUser cUser = new CUser();
                                    cUser.setUserID(user.getInt("userID"));
                                    cUser.setName(internationalPhoneNumber);
                                    cUser.setFCMID(user.getString("fcmID"));
                                    cUser.setApiKey(user.getString("apiKey"));
                                    cUser.setUTC(user.getString("utc"));
                                    cUser.setStatus(user.getInt("status"));
                                    cUser.setUpdatedAt(user.getString("updatedAt"));
                                    cUser.setPublicKey(user.getString("publicKey"));
                                    cUser.setEncryptedHash(user.getString("encryptedHash"));
                                    cUser.setActiveUser(1);
                                    cUser.setDMEnabled(true);
                                    cUser.setUserIdHash(user.getString("userIdHash"));
                                    cUser.setAppPlatform(user.getString("appPlatform"));
                                    cUser.setAppVersion(user.getString("appVersion"));
                                    cUser.setPremium(user.getBoolean("isPremium"));
                                    CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED, cUser.isPremium());
                                    CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, cUser.getEncryptedHash());
                                    MessagingApp.getApplication().mExecutor.execute(() -> {
                                        ContactsDatabase database = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
                                        database.addUser(cUser);
                                        try {
                                            database.setUserToActive(user.getInt("userID"));
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                        runOnUiThread(() -> {
                                            Intent contactsIntent = new Intent(mContext, SyncContactsService.class);
                                            contactsIntent.putExtra("EXTRA_FULL_CONTACT_SYNC", true);
                                            SyncContactsService.enqueueWork(mContext, contactsIntent);
                                            Log.d(TAG, "User_Database_Added");
                                        });
                                    });
                                    CAPreferences.setString(CAPreference.WATER_KEY_VALUE_STRING, jdata.getString("config"));
                                    CAPreferences.setString(
                                            CAPreference.HASHED_USER_ID,
                                            EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(internationalPhoneNumber))
                                    );
                                    CAPreferences.setString(CAPreference.WATER_KEY_VALUE_STRING, jdata.getString("config"));
                                    try {
                                        CAPreferences.setBoolean(CAPreference.IS_RCS_USER, jdata.getBoolean("rcs_user"));
                                    } catch (final JSONException e) {
                                        // set as true if the response did not recieve any key
                                        CAPreferences.setBoolean(CAPreference.IS_RCS_USER, true);
                                    }
                                    FirebaseMessaging.getInstance().subscribeToTopic(QuickCommonAPIs.getUserTopicID(user.getInt("userID")));
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.METHOD, "firebase_phone_auth");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                                    dismissProgressDialog();
                                    onLoginSuccess();
                                } else {
                                    onLoginFailed(getString(R.string.authentication_error_code_seven));
                                }
                                CAPreferences.setString(CAPreference.FIREBASE_TOKEN_ID, idToken);
                            } else if (state.equals("Fail")) {
                                Log.d(TAG, "Login Fail:  " + internationalPhoneNumber);
                                // errorCode 20 clears IS_AWS_USER and repeats the same request
                                // with the same tokens. Each further 20 reply triggers another
                                // call. Codes 9 and 10 show the server-connection message, and the
                                // rest show the generic error.
                                if (errorCode == 20) {
                                    CAPreferences.setBoolean(CAPreference.IS_AWS_USER, false);
                                    callQuickSignUpAPI(fCMID, idToken);
                                } else if (errorCode == 9 || errorCode == 10)
                                    onLoginFailed(getString(R.string.failed_connect_server_error));
                                else
                                    onLoginFailed(getString(R.string.authentication_error_code_seven));
                            } else {
                                onLoginFailed(getString(R.string.authentication_error_code_seven));
                            }
                        } catch ( JSONException e) {
                            e.printStackTrace();
                            onLoginFailed("Error code 4");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.d(TAG, "Firebase Login Fail:  " + internationalPhoneNumber);
                        String errorMsg = new ApiErrorUtils().getErrorMessage(error, statusCode);
                        onLoginFailed(errorMsg);
                    }
                });
    }

    /**
     * Requests an SMS code with a 60-second timeout. The callbacks are bound to this activity, so
     * they stop when it is destroyed. The flag is set so that recreation restarts the request. The
     * spinner is posted to the UI thread because getTokenAndVerify may call this from the
     * executor.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks);
        mVerificationInProgress = true;
        runOnUiThread(() ->
                showProgressDialogWithMessage(getResources().getString(R.string.verification_progress)));
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void dismissProgressDialog() {
        isShowingProgressBar = false;
        animateButtonWidthBack();
        fadeInTextAndHideProgressDialog();
    }

    /**
     * The message is only logged, never displayed. The first call after a dismiss starts the
     * shrink and fade. Calls on a destroyed activity return at once.
     */
    void showProgressDialogWithMessage(String message) {
        if (isDestroyed())
            return;
        if (!isShowingProgressBar) {
            isShowingProgressBar = true;
            animateButtonWidth();
            fadeOutTextAndSetProgressDialog();
        }
        Log.d(TAG, message);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // On a grant for 1141, verify runs again and the contacts database builds its threads
            // in the background. A denial does nothing. A grant for 1136 falls through to read the
            // phone number again, and other codes are ignored.
            case 1141:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    verify();
                    new Thread(() -> {
                        ContactsDatabase database = new ContactsDatabase(getApplicationContext());
                        database.establishThreads();
                    }).start();
                }
                return;
            case 1136:
                break;
            default:
                return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readAndSetPhoneNumber();
        }
    }

    /**
     * The snackbar's action calls setDefaultSmsApp. Its result comes back through onActivityResult
     * with request code 2354.
     */
    public void askDefaultSMS() {
        Console.showSnackBar(this, getString(R.string.needed_login_default_permissions),
                5, false, mContext.getString(R.string.set_default), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setDefaultSmsApp();
                    }
                });
    }

    /**
     * Snackbar duration is TimeUnit's conversion of 5 seconds, 5000 ms. Its action asks
     * Permissions to request the login set, and the answer arrives in onRequestPermissionsResult.
     */
    public void askGrantSMSPermissions() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                R.string.needed_login_permissions,
                (int) TimeUnit.SECONDS.toMillis(5));
        snackbar.setAction(mContext.getString(R.string.mGrantPermissions), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permission.requestLoginPermission(mContext);
            }
        });
        snackbar.show();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Same read as in onCreate but without the stored-number fallback. The field is set even when
     * nothing new was read, so it shows the previous national number, or nothing if that is null.
     */
    public void readAndSetPhoneNumber() {
        try {
            internationalPhoneNumber = PhoneUtils.getMyPhoneNumber(this);
        } catch (SecurityException e) {
            e.printStackTrace();
            if (!permission.hasPermissionsToReadPhoneState()) {
                permission.requestReadPhoneStatePermission();
            }
        }
        if (internationalPhoneNumber != null && !internationalPhoneNumber.isEmpty()) {
            if (internationalPhoneNumber.contains("+")) {
                nationalPhoneNumber = CrushhUtils.formatNumberToNational(
                        internationalPhoneNumber,
                        MessagingApp.getApplication().getDeviceCountryCode());
            }
        }
        _phoneNumberText.setText(nationalPhoneNumber);
        new Handler().postDelayed(() -> KeyboardUtils.showAndFocus(mContext, _phoneNumberText), 50);
    }

    /**
     * Passing the token from onCodeSent forces a new SMS for the same number. The replies go to
     * the same mCallbacks.
     */
    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * Saves the measured width, then animates the layout width to the get_width dimension over 250
     * ms. Each frame calls requestLayout so that the new width takes effect.
     */
    private void animateButtonWidth() {
        originalWidth = _loginButton.getMeasuredWidth();
        ValueAnimator anim = ValueAnimator.ofInt(_loginButton.getMeasuredWidth(), getFinalWidth());
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = _loginButton.getLayoutParams();
            layoutParams.width = val;
            _loginButton.requestLayout();
        });
        anim.setDuration(250);
        anim.start();
    }

    private void animateButtonWidthBack() {
        // Animates from the get_width dimension back to the width saved by the last shrink. It
        // starts from the dimension even if the button was never shrunk.
        ValueAnimator anim = ValueAnimator.ofInt(getFinalWidth(), originalWidth);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = _loginButton.getLayoutParams();
            layoutParams.width = val;
            _loginButton.requestLayout();
        });
        anim.setDuration(250);
        anim.start();
    }

    private void fadeInTextAndHideProgressDialog() {
        // The progress bar starts hiding only after the label has faded back in.
        _loginText.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hideProgressBar();
            }
        }).start();
    }

    private void fadeOutTextAndSetProgressDialog() {
        // The progress bar is shown only after the label has faded out, so the two do not overlap.
        _loginText.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                showProgressBar();
            }
        }).start();
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate().alpha(1f).setDuration(250).start();
    }

    private void hideProgressBar() {
        // Only the alpha goes to 0. The bar stays VISIBLE but transparent, and showProgressBar
        // fades it in again.
        progressBar.animate().alpha(0f).setDuration(250).start();
    }

    /**
     * getDimension gives pixels for the current display, and the cast drops any fraction.
     */
    private int getFinalWidth() {
        Resources r = getResources();
        return (int) r.getDimension(R.dimen.get_width);
    }

    /**
     * A transparent background removes the ripple, so the button shows a status label instead of
     * an action. setButtonAction restores the themed background.
     */
    private void setButtonStatus(View view) {
        view.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Restores the themed ripple on Lollipop and later, or the pressed-state shape sized from the
     * view's current width and height on older versions.
     */
    private void setButtonAction(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        else
            view.setBackground(ThemeManager.getPressedColorShapeDrawableButton(view.getWidth(), view.getHeight()));
    }
}
