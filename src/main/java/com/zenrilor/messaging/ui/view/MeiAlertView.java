/*
 * Shows pending prompt messages for one contact as an in-chat alert banner with answer controls,
 * and posts the chosen answer to a server endpoint. The constructor binds views, applies theme
 * tints and loads eligible messages on the app executor, then switches to the UI thread to render
 * the first entry. Rendering pulls the next message from a shared iterator over the combined list
 * of messages stored under the plain and the hashed contact id. Answering builds request
 * parameters, deletes the message locally under both ids, posts it, removes it through the
 * iterator and renders the next one. destroy() clears the activity and listener, which the loading
 * and rendering paths check before doing work.
 */
package com.zenrilor.messaging.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.constants.CrushhConstants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.models.MeiResponse;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.adapter.PollListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.utils.TextUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Not a View subclass: it drives views that ButterKnife binds from the parent view handed to the
 * constructor.
 */
public class MeiAlertView {

    /**
     * Cast from the constructor's Context, so the caller must pass a CACompatActivity; set to null
     * by destroy().
     */
    private CACompatActivity mContext;
    private View parentView;
    public String mContactId;
    /**
     * Cleared by destroy(); most call sites check it for null before invoking a callback.
     */
    private IMeiAlertViewListener iMeiAlertViewListener;
    /**
     * The list the iterator walks. When only hashed-id messages exist, this becomes the very same
     * list object as alertsArrayListHash, so removals through the iterator show in both fields.
     */
    private ArrayList<MeiMessage> alertsArrayList = new ArrayList<>();
    /**
     * Kept separately from the combined list so areDelayedMeiMessages can compare the hashed-id
     * count on its own.
     */
    private ArrayList<MeiMessage> alertsArrayListHash = new ArrayList<>();
    /**
     * Shared cursor between rendering and answering: setNextAlertEntry advances it and
     * postResponse removes the entry it last returned. It is only replaced when a reload finds
     * messages, so an empty reload leaves the previous iterator in place.
     */
    private Iterator<MeiMessage> alertsIterator;

    @BindView(R.id.alert_layout)
    View mRootView;

    /**
     * The single annotation applies to both declared fields, so ButterKnife binds mRootBackground
     * and arrowView from the same view id.
     */
    @BindView(R.id.image_arrow)
    CardView mRootBackground, arrowView;

    @BindView(R.id.tv_alert)
    CATextView tvAlert;

    @BindView(R.id.response_option_layout)
    LinearLayout meiAlertView;

    /**
     * The entry currently on screen. Click, slider and dropdown handlers read this field when they
     * fire rather than capturing a value, so they act on whichever message is current at that
     * moment.
     */
    private MeiMessage meiMessage;
    /**
     * Recreated every time a CHOICE option is rendered; the deferred listener setup reads this
     * field, not a local copy.
     */
    private AppCompatSpinner dropDownList;

    /**
     * Reloads from the database and re-renders asynchronously rather than just advancing the
     * existing iterator.
     */
    public void setNextAlert() {
        setAlertView();
    }

    /**
     * Callbacks to the hosting screen; every call from this class happens on the UI thread except
     * none, since loading hands off to runOnUiThread before any callback.
     */
    public interface IMeiAlertViewListener {
        /**
         * Checked before the free-text answer dialog is shown; if it returns false, no dialog
         * appears and nothing is posted.
         */
        boolean isViewAlive();

        /**
         * Fired after a successful post, except for answers sent with response_status 1.
         */
        void onMeiAlertRespond();

        /**
         * Fired when an entry is requested but the iterator has nothing left.
         */
        void onPostNextAlert(String mContactId);

        /**
         * Fired just before the next entry is taken; count is the current size of the combined
         * list, which still includes the entry about to be shown and shrinks as answered entries
         * are removed.
         */
        void onShowMeiAlertEvent(String mContactId, int count);

    }

    /**
     * Showing slides the root in with target visibility 0, the value of View.VISIBLE; hiding
     * slides it out and leaves it GONE.
     */
    public void showMeiAlertView(boolean show) {
        if (show)
            AnimatorUtils.slideToBottom(mRootView, 0);
        else
            AnimatorUtils.slideToTop(mRootView, View.GONE);
    }

    public boolean isVisible() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Binding runs synchronously, but the first entry appears later because setAlertView loads on
     * a background executor.
     */
    public MeiAlertView(Context context, View parentView, final String mContactId, IMeiAlertViewListener iMeiAlertViewListener) {
        this.mContext = (CACompatActivity) context;
        this.parentView = parentView;
        this.mContactId = mContactId;
        this.iMeiAlertViewListener = iMeiAlertViewListener;
        init();
        setAlertView();
    }

    /**
     * Returns early without binding when parentView is null, leaving every bound field null.
     */
    private void init() {

        if (parentView == null) {
            return;
        }

        // Must run before any use of the bound fields below.
        ButterKnife.bind(this, parentView);

        mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
        tvAlert.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tvAlert.setShadowLayer(4.0f, 0.0f, 0.0f, ColorUtils.lighten(ThemeManager.getTextOnBackgroundPrimary()));
        arrowView.setBackground(ThemeManager.getArrowDipBackground());

        // Re-tint the alert backgrounds whenever the background preference changes
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key ->
        {
            // ENHANCED darkens both backgrounds with the theme colour, BALANCED lightens them with
            // a darkened theme colour; any other theme sets the base backgrounds again instead of
            // filtering them.
            if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
                mRootBackground.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
                arrowView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
            } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
                mRootBackground.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
                arrowView.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
            } else {
                mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
                arrowView.setBackground(ThemeManager.getArrowDipBackground());
            }

        });

    }

    public static final String TAG = "MeiAlertView";

    /**
     * Does nothing without a contact id. The database reads and field assignments happen on the
     * executor thread; only rendering is posted back to the UI thread.
     */
    private void setAlertView() {

        if (mContactId == null) {
            return;
        }

        MessagingApp.getApplication().mExecutor.execute(() -> {

            // Reads the field once so a concurrent destroy() cannot null it between the checks;
            // skips all work if the activity is gone.
            Activity activity = mContext;

            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            // Queried twice because messages may be stored under either form of the contact id.
            alertsArrayList = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(mContactId);

            alertsArrayListHash = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));

            // Messages may be stored under the plain or the hashed contact id; combine both
            if (alertsArrayList != null && alertsArrayList.size() > 0 && alertsArrayListHash != null && alertsArrayListHash.size() > 0) {
                // Example: 2 plain-id messages and 1 hashed-id message give a list of 3, plain
                // ones first. With 0 plain and 2 hashed, the combined list becomes the hashed list
                // itself.
                alertsArrayList.addAll(alertsArrayListHash);
            } else if (alertsArrayListHash != null && alertsArrayListHash.size() > 0) {
                alertsArrayList = alertsArrayListHash;
            }

            // When both lookups are empty the old iterator (null on first load) is kept, so
            // rendering either shows nothing or reports onPostNextAlert if the old one is
            // exhausted.
            if (alertsArrayList != null && alertsArrayList.size() > 0) {
                alertsIterator = alertsArrayList.iterator();
            }

            // Re-read after the database work, since destroy() may have cleared the field in the
            // meantime.
            Activity currentActivity = mContext;
            if (currentActivity != null && !currentActivity.isFinishing()) {
                currentActivity.runOnUiThread(this::setNextAlertEntry);
            }

        });

    }

    /**
     * Renders one entry in one of three ways: a slider with side labels, a row of buttons and
     * optional dropdown, or nothing. Returns immediately after destroy() or once the activity is
     * finishing.
     */
    private void setNextAlertEntry() {

        if (mContext == null || mContext.isFinishing()) {
            return;
        }

        if (alertsIterator != null && alertsIterator.hasNext()) {

            if (iMeiAlertViewListener != null) {
                iMeiAlertViewListener.onShowMeiAlertEvent(mContactId, alertsArrayList.size());
            }

            meiMessage = alertsIterator.next();

            // Clears the previous entry's controls before building new ones; the message text view
            // is reused.
            meiAlertView.removeAllViews();

            // Any options string containing SLIDER anywhere selects the slider layout.
            if (meiMessage != null && meiMessage.getResponseOptions() != null && meiMessage.getResponseOptions().contains("SLIDER")) {

                tvAlert.setText(meiMessage.getMeiMessageText());

                SeekBar seekBar = new SeekBar(mContext, null);
                // Progress is set before the max, but the default max is already 100, so the thumb
                // starts at the midpoint.
                seekBar.setProgress(50);
                seekBar.setMax(100);
                seekBar.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.MULTIPLY);
                seekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seek_thumb));

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Only the release is reported, so dragging posts a single answer with the
                        // final 0 to 100 value.
                        onAlertAction(meiMessage, null, CrushhConstants.RESPONSE_TYPE.SLIDER, seekBar.getProgress());
                    }
                });

                // Needs an id because the label constraints below refer to the seek bar by id.
                seekBar.setId(SeekBar.generateViewId());

                String responseOptions = meiMessage.getResponseOptions();

                // Example: "SLIDER_Hate_Love" splits into [SLIDER, Hate, Love] and the swap makes
                // it [Hate, SLIDER, Love]. The swap needs at least two parts.
                ArrayList<String> responseOptionList = new ArrayList<>(Arrays.asList(responseOptions.split("_")));

                // Put the slider entry in the middle, between the left and right labels
                Collections.swap(responseOptionList, 0, 1);

                int paddingHalf = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                // Indexed by list position; slot 1 gets a text view with a listener but it is
                // never added to the layout, since position 1 places the seek bar instead.
                CATextView[] textViews = new CATextView[responseOptionList.size()];
                ConstraintLayout layout = new ConstraintLayout(mContext);

                layout.setId(ViewGroup.generateViewId());

                int textViewPositionIndex = 0;

                LinearLayout.LayoutParams sliderLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

                sliderLayout.gravity = Gravity.CENTER;

                meiAlertView.addView(layout, sliderLayout);

                for (String responseOption : responseOptionList) {
                    // indexOf returns the first match, so two equal options resolve to the same
                    // slot and the later one overwrites the earlier view.
                    textViewPositionIndex = responseOptionList.indexOf(responseOption);
                    textViews[textViewPositionIndex] = new CATextView(mContext);
                    String response = responseOption;
                    response = translateResponse(response);

                    if (responseOption.equals(response)) {

                        // translateResponse returns unmapped text unchanged, which the equals
                        // check detects; such text is then shown with only its first letter upper
                        // case, e.g. "hATE" becomes "Hate".
                        textViews[textViewPositionIndex].setText(String.format("%s%s", responseOption.substring(0, 1).toUpperCase(), responseOption.substring(1).toLowerCase()));

                    } else {

                        textViews[textViewPositionIndex].setText(response);

                    }

                    final String responseOptionHolder = responseOption;

                    textViews[textViewPositionIndex].setType(2);
                    textViews[textViewPositionIndex].setGravity(Gravity.CENTER);
                    textViews[textViewPositionIndex].setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);
                    textViews[textViewPositionIndex].setFocusable(true);
                    textViews[textViewPositionIndex].setClickable(true);
                    textViews[textViewPositionIndex].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textViews[textViewPositionIndex].setId(TextView.generateViewId());
                    // Tapping the left label posts 0 and the right label posts 100, the seek bar's
                    // two ends.
                    if (responseOptionList.indexOf(responseOption) == 0) {
                        textViews[textViewPositionIndex].setOnClickListener(v -> {
                            onAlertAction(meiMessage, null, CrushhConstants.RESPONSE_TYPE.LEFT_SLIDER, 0);
                        });
                    } else if (responseOptionList.indexOf(responseOption) == 2) {
                        textViews[textViewPositionIndex].setOnClickListener(v -> {
                            onAlertAction(meiMessage, null, CrushhConstants.RESPONSE_TYPE.RIGHT_SLIDER, 100);
                        });
                    } else {
                        // Any option past the third gets a normal response type, e.g. "SKIP" maps
                        // to SKIP.
                        CrushhConstants.RESPONSE_TYPE responseType = getResponseType(responseOptionHolder);
                        textViews[textViewPositionIndex].setOnClickListener(v -> {
                            onAlertAction(meiMessage, responseType);
                        });
                    }

                    // Position 0 sits below the seek bar aligned to its start, position 1 is the
                    // seek bar itself, position 2 sits below it aligned to its end, and later
                    // positions are placed after the position-2 label.
                    if (responseOptionList.indexOf(responseOption) == 0) {
                        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        constraintLayoutParams.topToBottom = seekBar.getId();
                        constraintLayoutParams.bottomToBottom = 0;
                        constraintLayoutParams.startToStart = seekBar.getId();
                        // Plain layout-param margins, so 8 is in pixels, not dp.
                        constraintLayoutParams.bottomMargin = 8;
                        constraintLayoutParams.topMargin = 8;
                        layout.addView(textViews[responseOptionList.indexOf(responseOption)], constraintLayoutParams);
                    } else if (responseOptionList.indexOf(responseOption) == 1) {
                        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        constraintLayoutParams.topToTop = 0;
                        constraintLayoutParams.bottomToBottom = 0;
                        constraintLayoutParams.startToStart = 0;
                        constraintLayoutParams.endToEnd = 0;
                        // Width 0 lets the constraints size the bar at 75 percent of the row; the
                        // biases push it up and slightly left of centre.
                        constraintLayoutParams.matchConstraintPercentWidth = 0.75f;
                        constraintLayoutParams.verticalBias = 0.25f;
                        constraintLayoutParams.horizontalBias = 0.4f;
                        seekBar.setLayoutParams(constraintLayoutParams);
                        layout.addView(seekBar);
                    } else if (responseOptionList.indexOf(responseOption) == 2) {
                        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        constraintLayoutParams.topToBottom = seekBar.getId();
                        constraintLayoutParams.bottomToBottom = 0;
                        constraintLayoutParams.endToEnd = seekBar.getId();
                        constraintLayoutParams.bottomMargin = 8;
                        constraintLayoutParams.topMargin = 8;
                        layout.addView(textViews[responseOptionList.indexOf(responseOption)], constraintLayoutParams);
                    } else {
                        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        constraintLayoutParams.topToBottom = seekBar.getId();
                        constraintLayoutParams.bottomToBottom = 0;
                        constraintLayoutParams.endToEnd = 0;
                        // Relies on textViews[2] already existing, which holds because positions
                        // are visited in list order.
                        constraintLayoutParams.startToEnd = textViews[2].getId();
                        constraintLayoutParams.bottomMargin = 8;
                        constraintLayoutParams.topMargin = 8;
                        layout.addView(textViews[responseOptionList.indexOf(responseOption)], constraintLayoutParams);
                    }
                }
            } else if (meiMessage != null && meiMessage.getResponseOptions() != null && !meiMessage.getResponseOptions().isEmpty()) {

                // Only a lone "OK" option, compared case-insensitively, gets its message text
                // unescaped before display.
                if (meiMessage.getResponseOptions().equalsIgnoreCase("OK")) {
                    tvAlert.setText(TextUtils.unescape_perl_string(meiMessage.getMeiMessageText()));
                } else {
                    tvAlert.setText(meiMessage.getMeiMessageText());
                }

                ArrayList<Choices> multipleChoices;
                ArrayList<Choices> capitalizedChoices = new ArrayList<>();
                if (meiMessage.getResponseChoices() != null) {
                    multipleChoices = meiMessage.getResponseChoices();
                    for (Choices choice : multipleChoices) {
                        // Each choice text is reformatted in place to a leading capital and
                        // lower-case rest, e.g. "RED wine" becomes "Red wine", and collected for
                        // the dropdown.
                        choice.setChoiceText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1).toLowerCase()));
                        capitalizedChoices.add(choice);
                    }
                }

                ArrayList<String> responseOptionList = new ArrayList<>();
                String responseOptions = meiMessage.getResponseOptions();
                // Without an underscore the whole string is a single option.
                if (responseOptions.contains("_")) {
                    responseOptionList.addAll(Arrays.asList(responseOptions.split("_")));
                } else {
                    responseOptionList.add(responseOptions);
                }

                // Slots for CHOICE options stay null because that branch continues before a view
                // would be added.
                CATextView[] textViews = new CATextView[responseOptionList.size()];

                int paddingHalf = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                int textViewPositionIndex;

                for (String responseOption : responseOptionList) {
                    textViewPositionIndex = responseOptionList.indexOf(responseOption);
                    // Stops building the remaining options if the activity starts finishing
                    // mid-loop.
                    if (mContext != null && !mContext.isFinishing()) {

                        textViews[textViewPositionIndex] = new CATextView(mContext);

                        String response = responseOption;
                        // TELL options show the translated label as-is, without the capitalisation
                        // applied to plain options.
                        if (responseOption.contains("TELL")) {
                            response = translateResponse(response);
                            textViews[textViewPositionIndex].setText(response);
                        } else if (responseOption.contains("CHOICE")) {
                            response = translateResponse(response);
                            final CrushhConstants.RESPONSE_TYPE responseType = getResponseType(responseOption);

                            dropDownList = new AppCompatSpinner(mContext);
                            // Placeholder first entry showing the prompt
                            final Choices choice = new Choices();
                            // Id -1 marks the prompt entry so it cannot be confused with the
                            // message's own choices.
                            choice.setChoiceId(-1L);
                            choice.setChoiceText(response);
                            choice.setEndPoll(false);
                            ArrayList<Choices> choices = new ArrayList<>();
                            choices.add(choice);
                            choices.addAll(capitalizedChoices);

                            ArrayAdapter<Choices> spinnerArrayAdapter = new PollListAdapter(mContext, choices);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            dropDownList = new AppCompatSpinner(mContext);
                            dropDownList.setAdapter(spinnerArrayAdapter);
                            // Selects the prompt entry without animation so the dropdown opens on
                            // it.
                            dropDownList.setSelection(0, false);

                            dropDownList.setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);

                            // Attach the listener after layout so the initial selection is not reported
                            dropDownList.post(new Runnable() {
                                @Override
                                public void run() {
                                    dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(final AdapterView<?> adapterView, View view, final int position, long id) {

                                            // Waits 600 ms on a main-thread Handler, then sends
                                            // the selected Choices object, whose id becomes
                                            // response_choice_id.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Choices choice = (Choices) adapterView.getItemAtPosition(position);
                                                    onAlertAction(meiMessage, choice, responseType);
                                                }
                                            }, 600);
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parentView) {
                                        }
                                    });
                                }
                            });

                            // Weight 2 against the buttons' weight 1, so the dropdown takes twice
                            // a button's width.
                            LinearLayout.LayoutParams onChoiceLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);

                            onChoiceLayout.gravity = Gravity.CENTER;

                            meiAlertView.addView(dropDownList, onChoiceLayout);
                            // Skips the button setup below, so a CHOICE option adds only the
                            // dropdown.
                            continue;

                        } else {
                            response = translateResponse(response);
                            // Example: "YES" becomes the localized yes string with a capital first
                            // letter; "MAYBE" stays "Maybe" and maps to NEUTRAL.
                            textViews[textViewPositionIndex].setText(String.format("%s%s", response.substring(0, 1).toUpperCase(), response.substring(1).toLowerCase()));
                        }

                        textViews[textViewPositionIndex].setType(2);
                        textViews[textViewPositionIndex].setGravity(Gravity.CENTER);
                        textViews[textViewPositionIndex].setPadding(paddingHalf, paddingHalf, paddingHalf, paddingHalf);
                        textViews[textViewPositionIndex].setFocusable(true);
                        textViews[textViewPositionIndex].setClickable(true);
                        textViews[textViewPositionIndex].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        // The response type comes from the raw option, not the translated label.
                        final CrushhConstants.RESPONSE_TYPE responseType = getResponseType(responseOption);
                        textViews[textViewPositionIndex].setOnClickListener(v -> {
                            onAlertAction(meiMessage, responseType);
                        });

                        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        textLayout.gravity = Gravity.CENTER;
                        meiAlertView.addView(textViews[textViewPositionIndex], textLayout);
                    } else {
                        return;
                    }
                }
            } else if (alertsIterator != null && !alertsIterator.hasNext()) {
                if (iMeiAlertViewListener != null) {
                    iMeiAlertViewListener.onPostNextAlert(mContactId);
                }
            }

        } else if (alertsIterator != null && !alertsIterator.hasNext()) {
            if (iMeiAlertViewListener != null) {
                iMeiAlertViewListener.onPostNextAlert(mContactId);
            }
        }

    }

    /**
     * Maps option codes to localized labels. TELL and CHOICE variants share the same strings;
     * anything unmapped is returned unchanged, which callers rely on to choose their own
     * formatting.
     */
    private String translateResponse(String response) {

        if (response.contains("TELL")) {
            // Matched with contains, so any option containing NO-TELL lands here; the other TELL
            // variants need an exact, case-insensitive match or fall through to the generic label,
            // e.g. "MAYBE-TELL".
            if (response.contains("NO-TELL")) {
                response = mContext.getString(R.string.no_i_will_tell_you);
            } else if (response.equalsIgnoreCase("YES-TELL")) {
                response = mContext.getString(R.string.yes_i_will_tell_you);
            } else if (response.equalsIgnoreCase("AGREE-TELL")) {
                response = mContext.getString(R.string.agree_i_will_tell_you);
            } else if (response.equalsIgnoreCase("DISAGREE-TELL")) {
                response = mContext.getString(R.string.disagree_i_will_tell_you);
            } else {
                response = mContext.getString(R.string.i_will_tell_you);
            }
        } else if (response.contains("CHOICE")) {
            // CHOICE prompts reuse the TELL strings, so the dropdown prompt reads like a free-text
            // answer label.
            if (response.contains("NO-CHOICE")) {
                response = mContext.getString(R.string.no_i_will_tell_you);
            } else if (response.equalsIgnoreCase("YES-CHOICE")) {
                response = mContext.getString(R.string.yes_i_will_tell_you);
            } else if (response.equalsIgnoreCase("AGREE-CHOICE")) {
                response = mContext.getString(R.string.agree_i_will_tell_you);
            } else if (response.equalsIgnoreCase("DISAGREE-CHOICE")) {
                response = mContext.getString(R.string.disagree_i_will_tell_you);
            } else {
                response = mContext.getString(R.string.i_will_tell_you);
            }
        } else if (response.equalsIgnoreCase("YES")) {
            response = mContext.getString(R.string.yes);
        } else if (response.equalsIgnoreCase("AGREE")) {
            response = mContext.getString(R.string.agree);
        } else if (response.equalsIgnoreCase("NO")) {
            response = mContext.getString(R.string.no);
        } else if (response.equalsIgnoreCase("DISAGREE")) {
            response = mContext.getString(R.string.disagree);
        } else if (response.equalsIgnoreCase("SKIP")) {
            response = mContext.getString(R.string.skip);
        } else if (response.equalsIgnoreCase("OK")) {
            response = mContext.getString(R.string.ok);
        }

        return response;
    }

    /**
     * Percentage -1 marks that no slider value applies.
     */
    private void onAlertAction(MeiMessage meiMessage, Choices choice, CrushhConstants.RESPONSE_TYPE responseType) {
        onAlertAction(meiMessage, choice, responseType, -1);
    }

    private void onAlertAction(MeiMessage meiMessage, CrushhConstants.RESPONSE_TYPE responseType) {
        onAlertAction(meiMessage, null, responseType, -1);
    }

    /**
     * Exact, case-insensitive matching; anything unknown, including "SLIDER" and "MAYBE-TELL",
     * falls back to NEUTRAL. SKIP is the only type returned here that reaches the default branch
     * of onAlertAction.
     */
    public CrushhConstants.RESPONSE_TYPE getResponseType(String responseOption) {

        CrushhConstants.RESPONSE_TYPE responseType = CrushhConstants.RESPONSE_TYPE.NEUTRAL;

        if (responseOption.equalsIgnoreCase("YES") || responseOption.equalsIgnoreCase("AGREE")) {
            responseType = CrushhConstants.RESPONSE_TYPE.POSITIVE;
        } else if (responseOption.equalsIgnoreCase("NO") || responseOption.equalsIgnoreCase("DISAGREE")) {
            responseType = CrushhConstants.RESPONSE_TYPE.NEGATIVE;
        } else if (responseOption.equalsIgnoreCase("NO-TELL") || responseOption.equalsIgnoreCase("DISAGREE-TELL")) {
            responseType = CrushhConstants.RESPONSE_TYPE.NEGATIVE_CUSTOM;
        } else if (responseOption.equalsIgnoreCase("TELL") || responseOption.equalsIgnoreCase("AGREE-TELL") || responseOption.equalsIgnoreCase("YES-TELL")) {
            responseType = CrushhConstants.RESPONSE_TYPE.POSITIVE_CUSTOM;
        } else if (responseOption.equalsIgnoreCase("SKIP")) {
            responseType = CrushhConstants.RESPONSE_TYPE.SKIP;
        } else if (responseOption.equalsIgnoreCase("OK")) {
            responseType = CrushhConstants.RESPONSE_TYPE.NEUTRAL;
        } else if (responseOption.equalsIgnoreCase("CHOICE")) {
            responseType = CrushhConstants.RESPONSE_TYPE.CHOICE;
        } else if (responseOption.equalsIgnoreCase("YES-CHOICE") || responseOption.equalsIgnoreCase("AGREE-CHOICE")) {
            responseType = CrushhConstants.RESPONSE_TYPE.POSITIVE_CHOICE;
        } else if (responseOption.equalsIgnoreCase("NO-CHOICE") || responseOption.equalsIgnoreCase("DISAGREE-CHOICE")) {
            responseType = CrushhConstants.RESPONSE_TYPE.NEGATIVE_CHOICE;
        }

        return responseType;

    }

    /**
     * Adds the common fields, then the answer fields per type. Answered types send response_status
     * 2; anything else sends 1. Choice types need a non-null choices argument, and the custom
     * types post only after the user submits text.
     */
    private void onAlertAction(MeiMessage meiMessage, Choices choices, CrushhConstants.RESPONSE_TYPE responseType, int percentage) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("mei_message_id", meiMessage.getMeiMessageId());
        // Client time in epoch milliseconds.
        requestParams.put("response_timestamp", System.currentTimeMillis());
        requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        switch (responseType) {

            case POSITIVE:
            case NEUTRAL:
                requestParams.put("response_boolean", "True");
                requestParams.put("response_status", 2);
                postResponse(requestParams, meiMessage);
                break;
            case NEGATIVE:
                requestParams.put("response_boolean", "False");
                requestParams.put("response_status", 2);
                postResponse(requestParams, meiMessage);
                break;
            case CHOICE:
            case POSITIVE_CHOICE:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "True");
                requestParams.put("response_choice_id", choices.getChoiceId());
                postResponse(requestParams, meiMessage);
                break;
            case NEGATIVE_CHOICE:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "False");
                requestParams.put("response_choice_id", choices.getChoiceId());
                postResponse(requestParams, meiMessage);
                break;
            case POSITIVE_CUSTOM:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "True");
                takeCustomResponse(requestParams, meiMessage);
                break;
            case NEGATIVE_CUSTOM:
                requestParams.put("response_status", 2);
                requestParams.put("response_boolean", "False");
                takeCustomResponse(requestParams, meiMessage);
                break;
            case SLIDER:
            // Slider types send response_number in 0 to 100 and no response_boolean.
            case LEFT_SLIDER:
            case RIGHT_SLIDER:
                requestParams.put("response_status", 2);
                requestParams.put("response_number", percentage);
                postResponse(requestParams, meiMessage);
                break;
            // Reached by SKIP; status 1 later suppresses the onMeiAlertRespond callback.
            default:
                requestParams.put("response_status", 1);
                postResponse(requestParams, meiMessage);
                break;
        }
    }

    /**
     * Collects free text before posting. The dialog cannot be cancelled by back or outside taps;
     * its cancel button only hides the keyboard, so nothing is posted or removed and the entry
     * stays on screen.
     */
    private void takeCustomResponse(RequestParams requestParams, final MeiMessage meiMessage) {
        final CADialog caDialog = new CADialog();
        caDialog.setContext(mContext);
        final View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null);
        final MAEmojiEditText editText = contentView.findViewById(R.id.edit_text);
        caDialog.setTitle(mContext.getString(R.string.we_guess_wrong));
        caDialog.setCustomView(contentView);
        caDialog.setCancelable(false);
        caDialog.setNegativeButton(R.string.cancel, v -> {
            KeyboardUtils.hide(mContext, editText);
        });
        caDialog.setPositiveButton(R.string.lbl_submit, v -> {
            // Trimmed input; an empty or all-space answer shows an error and keeps the dialog open
            // without posting.
            String response = editText.getText().toString().trim();
            if (!android.text.TextUtils.isEmpty(response)) {
                KeyboardUtils.hide(mContext, editText);
                // Adds to the same params built by onAlertAction, so the posted request carries
                // the status and boolean set there.
                requestParams.put("response_text", response);
                postResponse(requestParams, meiMessage);
                caDialog.dismiss();
            } else {
                CrushhUtils.showError(mContext, v, mContext.getString(R.string.enter_valid_response));
            }
        });
        if (iMeiAlertViewListener.isViewAlive()) {
            caDialog.show();
        }
    }

    /**
     * Deletes the message locally under both id forms before the request, so a failed post leaves
     * nothing stored to retry. On success, a non-zero display timestamp from the server re-adds it
     * under the plain id for later.
     */
    private void postResponse(RequestParams requestParams, final MeiMessage meiMessage) {

        MeiMessagesDBHelper.getInstance(mContext).remove(mContactId, meiMessage.getMeiMessageId());
        MeiMessagesDBHelper.getInstance(mContext).remove(EncryptUtils.hashThis(mContactId), meiMessage.getMeiMessageId());

        CACompatActivity.getAsyncHttpClient().post(APIConstants.MEI_MESSAGE_RESPONSE_URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response != null) {

                    Log.d(TAG, response.toString());

                    MeiResponse meiResponse = new Gson().fromJson(response.toString(), MeiResponse.class);
                    // The server may reschedule the message for a later display time
                    if (meiResponse.getDisplayTimestamp() != 0) {
                        meiMessage.setDisplayTimestamp(meiResponse.getDisplayTimestamp());
                        MeiMessagesDBHelper.getInstance(mContext).add(mContactId, meiMessage);
                    }
                }

                // Matches the key=value text of the params, so only answers sent with status 1
                // skip this callback.
                if (iMeiAlertViewListener != null && (!requestParams.toString().contains("response_status=1")))
                    iMeiAlertViewListener.onMeiAlertRespond();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });

        // Shown at once, before the server replies; the 5000 ms value is passed as a custom
        // duration. parentView must be non-null here.
        Snackbar.make(Objects.requireNonNull(parentView), mContext.getString(R.string.response_recorded), (int) TimeUnit.SECONDS.toMillis(5)).show();

        try {
            // Removes the entry last returned by next() from the combined list, then renders the
            // next one.
            alertsIterator.remove();
            setNextAlertEntry();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();

            setNextAlertEntry();

            if (alertsIterator != null) {
                try {
                    alertsIterator.remove();
                } catch (IllegalStateException ise2) {
                    ise2.printStackTrace();
                }
            }
        }

    }

    /**
     * Ignores events for other contacts, matching the event id against the plain or hashed contact
     * id, case-insensitively. Unlike setAlertView, it reloads and renders on the calling thread,
     * so it must be called on the main thread because rendering touches views.
     */
    public void onMeiMessageReceived(MEIMessagesReceivedEvent meiMessagesReceivedEvent) {

        if (!mContactId.equalsIgnoreCase(meiMessagesReceivedEvent.getContactId()) && !Objects.requireNonNull(EncryptUtils.hashThis(mContactId)).equalsIgnoreCase(meiMessagesReceivedEvent.getContactId())) {
            return;
        }

        alertsArrayList = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(mContactId);
        alertsArrayListHash = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));

        if (alertsArrayList != null && alertsArrayList.size() > 0 && alertsArrayListHash != null && alertsArrayListHash.size() > 0) {
            alertsArrayList.addAll(alertsArrayListHash);
        } else if (alertsArrayListHash != null && alertsArrayListHash.size() > 0) {
            alertsArrayList = alertsArrayListHash;
        }

        if (alertsArrayList != null && alertsArrayList.size() > 0) {
            // A fresh iterator restarts from the first eligible entry, so the next render begins
            // at the top of the reloaded list.
            alertsIterator = alertsArrayList.iterator();
        }

        setNextAlertEntry();

    }

    /**
     * Afterwards rendering and background loading return early, and null-checked callbacks are
     * skipped.
     */
    public void destroy() {
        mContext = null;
        iMeiAlertViewListener = null;
    }

    /**
     * Compares the loaded eligible counts with the database's delayed lists. The plain id is
     * checked first; the hashed id is queried only when the plain lookup returns null. Example: 2
     * loaded eligible entries and a plain delayed list of 3 gives true. A non-null plain list that
     * is not larger gives false without checking the hashed one.
     */
    public boolean areDelayedMeiMessages() {

        if (mContactId == null) {
            return false;
        }

        int eligibleUnencryptedContactIdMessagesCount = 0;
        int eligibleEncryptedContactIdMessagesCount = 0;

        if (alertsArrayList != null) {
            // This is the combined list size, so it can include hashed-id entries too.
            eligibleUnencryptedContactIdMessagesCount = alertsArrayList.size();
        }

        if (alertsArrayListHash != null) {
            eligibleEncryptedContactIdMessagesCount = alertsArrayListHash.size();
        }

        ArrayList<MeiMessage> delayedUnencryptedContactIdMessagesArrayList = MeiMessagesDBHelper.getInstance(mContext).getOneDelayedMeiMessagesArrayList(mContactId);
        if (delayedUnencryptedContactIdMessagesArrayList != null) {
            if (delayedUnencryptedContactIdMessagesArrayList.size() > eligibleUnencryptedContactIdMessagesCount) {
                return true;
            }
        } else {
            ArrayList<MeiMessage> delayedEncryptedContactIdMessagesArrayList = MeiMessagesDBHelper.getInstance(mContext).getOneDelayedMeiMessagesArrayList(EncryptUtils.hashThis(mContactId));
            if (delayedEncryptedContactIdMessagesArrayList != null) {
                if (delayedEncryptedContactIdMessagesArrayList.size() > eligibleEncryptedContactIdMessagesCount) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    public int getUnreadMeiMessagesCount() {
        // Size of the combined list, which shrinks as answered entries are removed through the
        // iterator.
        return alertsArrayList != null ? alertsArrayList.size() : 0;
    }

}
