/*
 * Builds the audience step of the survey creator. In one mode the user picks a participant count
 * and a per-response credit price. When the saved process type is not 0, the user instead picks a
 * total credit budget, which is split between a participant pool and an optional winner share.
 * Earlier answers are restored from the application's shared survey JSON in onCreateView, and
 * saveData writes new ones there before asking SurveyCreatorActivity to advance, jump to the last
 * step or go back. The budget picker, the bid type radio group and the winner slider each
 * recompute the same pool fields and the participant maximum. When the stored token balance cannot
 * cover the cost, a dialog offers a rewarded video ad, whose reward is credited through
 * WebService, or the credit purchase screen.
 */
package com.zenrilor.surveyui.fragments;

import static com.zenrilor.surveyui.common.Constants.BID_TYPE;
import static com.zenrilor.surveyui.common.Constants.PARTICIPANT_COUNT;
import static com.zenrilor.surveyui.common.Constants.POLL_PROCESS_TYPE;
import static com.zenrilor.surveyui.common.Constants.QUESTION_COUNT;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.dialog.MADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.personality.WebService;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;
import com.shawnlin.numberpicker.NumberPicker;

import io.apptik.widget.MultiSlider;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Keeps the mode, the bid type and the budget split in fields. The picker, radio group and slider
 * listeners each recompute part of that state, and saveData persists it, so all of them read the
 * same numbers. The view fields are bound by ButterKnife in onCreateView and released in
 * onDestroyView.
 */
public class SelectAudienceFragment extends CAFragment {

    private static final String TAG = SelectAudienceFragment.class.getSimpleName();
    /**
     * Holds a wheel item index from 1 to 41, not a head count. The formatter set in onCreateView
     * shows it as a count, and getPickerParticipantsRealValue converts it back, so item 10 means
     * 50 participants.
     */
    @BindView(R.id.numberPicker)
    NumberPicker numberParticipantsPicker;
    /**
     * Used only in process type 0. Its value is the number of credits paid per response, from 1 to
     * 100, and it is used as is with no index mapping.
     */
    @BindView(R.id.numberPicker1)
    NumberPicker numberPickerCredit;
    @BindView(R.id.textViewPollType)
    CATextView textViewPollType;
    @BindView(R.id.text_poll_type_winner_slider_title)
    CATextView textPollTypeWinnerSliderTitle;
    @BindView(R.id.textView)
    CATextView textView;
    @BindView(R.id.textView4)
    CATextView textView4;
    @BindView(R.id.textView5)
    CATextView textView5;
    @BindView(R.id.participants_explainer)
    CATextView partipantExplainer;
    /**
     * 0 means the whole budget goes to participants; 1 means a winner share is taken out first.
     * getBidTypeId and getBidTypeIndex translate between this value and the radio button ids.
     */
    int bidType = 0;
    /**
     * 0 selects the participant and credit pickers; any other value selects the budget, bid type
     * and slider views. It is read from the survey data in onCreateView and onResume, and this
     * class never writes it back.
     */
    int pollProcessType = 0;
    /**
     * Divisor for every per-participant calculation. It stays 1 unless QUESTION_COUNT is present
     * in the survey data.
     */
    int numberOfQuestions = 1;
    /**
     * Equals floor(participant_pool / numberOfQuestions). It is recomputed after every budget, bid
     * type or winner percentage change and becomes the upper bound of the possible participants
     * slider.
     */
    int maxNumberParticipants = 50;
    /**
     * Credits left for participants: the real budget minus winner_pool.
     */
    private int participant_pool;
    /**
     * Credits reserved for the winner. It is 0 in general mode; otherwise it is the real budget
     * times the winner slider percentage, truncated to an int.
     */
    private int winner_pool;
    /**
     * Five credits per question, set in onCreateView when QUESTION_COUNT is present. It is the
     * picker's lowest budget, and it is the share that must stay with participants when the winner
     * ceiling is derived.
     */
    private int defaultMinBudget;
    /**
     * Budget times maxPercentageWinnerGets. If it is not above defaultMinBudget, the winner bid
     * type is refused and the radio group falls back to general.
     */
    private int maxCreditsWinnerCouldGet;
    /**
     * Share of the budget above the minimum, as a truncated percentage. It decides which fixed
     * ceiling, from 20 to 90, the winner slider gets.
     */
    private int maxPercentageWinnerGets;
    /**
     * Holds a wheel item index from its minimum up to 50, not credits. getBudgetRealValue turns
     * the index into credits: item 42 is 2000 and item 50 is 10000.
     */
    @BindView(R.id.numberPickerBudget)
    NumberPicker numberPickerBudget;
    /**
     * Thumb 0 holds the winner percentage. Its maximum is one of the bucketed ceilings set by the
     * budget logic.
     */
    @BindView(R.id.slider_winner_gets)
    MultiSlider sliderWinnerGets;
    @BindView(R.id.pollTypeGeneral)
    AppCompatRadioButton pollTypeGeneral;
    @BindView(R.id.pollTypeWinner)
    AppCompatRadioButton pollTypeWinner;
    /**
     * Thumb 0 holds the real participant count, bounded by maxNumberParticipants. saveData reads
     * it in every process type other than 0.
     */
    @BindView(R.id.slider_possible_participants)
    MultiSlider sliderPossibleParticipants;
    @BindView(R.id.tv_value_winner_gets)
    CATextView tvValueWinnerGets;
    @BindView(R.id.right_max_winner_value)
    CATextView rightMaxWinnerValue;
    @BindView(R.id.left_min_winner_value)
    CATextView leftMinWinnerValue;
    @BindView(R.id.text_poll_type_winner_title)
    CATextView textPollWinnerTypeTitle;
    @BindView(R.id.text_poll_type_winner_summary)
    CATextView textPollWinnerTypeSummary;
    @BindView(R.id.text_poll_type_general_title)
    CATextView textPollGeneralTypeTitle;
    @BindView(R.id.text_poll_type_general_summary)
    CATextView textPollGeneralTypeSummary;
    @BindView(R.id.right_max_possible_participants_value)
    CATextView rightMaxParticipantsValue;
    @BindView(R.id.left_min_possible_participants_value)
    CATextView leftMinParticipantsValue;
    @BindView(R.id.tv_value_possible_participants)
    CATextView tvValuePossibleParticipants;
    @BindView(R.id.text_possible_participants_title)
    CATextView textPossibleParticipantsTitle;
    @BindView(R.id.textViewMaxBudget)
    CATextView textViewMaxBudget;
    @BindView(R.id.separator)
    LinearLayout separator;
    @BindView(R.id.separator_2)
    LinearLayout separator2;
    @BindView(R.id.separator_3)
    LinearLayout separator3;
    /**
     * Despite its id, this group selects the bid type (general or winner), not the process type.
     */
    @BindView(R.id.pollProcessTypeRadioGroup)
    RadioGroup bidTypeRadioGroup;
    /**
     * Set when the user asks to watch an ad before it has loaded, so that the load callback shows
     * the ad; cleared when an ad closes.
     */
    private boolean showWhenLoaded = false;


    /**
     * Passes an empty argument bundle, since all state comes from the shared survey data.
     */
    public static SelectAudienceFragment newInstance() {
        SelectAudienceFragment fragment = new SelectAudienceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Moves the guidance item into the overflow menu. Menu callbacks arrive only because
     * onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        MenuItem item = menu.findItem(R.id.guidance);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each navigation item runs saveData with its own flags. The token balance display is
     * refreshed only when saveData reports that it navigated; a refused step leaves the user on
     * this page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.next:
                // next=true: save, then advance to the following step.
                if (saveData(true, false)) {
                    showTokenBalance(false, false);
                }
                return true;
            case R.id.fastforward:
                // last=true: save, then jump to the final step of the creator.
                if (saveData(false, true)) {
                    showTokenBalance(false, false);
                }
                return true;
            case R.id.prev:
                // Both flags false counts as going back, which saveData lets through even without
                // enough credits.
                if (saveData(false, false)) {
                    showTokenBalance(false, false);
                }
                return true;
            case R.id.guidance:
                CADialog infoDialog = new CADialog();
                infoDialog.setContext(mContext);
                // Ad campaigns get the stream card help texts; every other poll type gets the
                // polling guidance texts.
                infoDialog.setTitle(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                infoDialog.setMessage(getText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                infoDialog.setCancelable(true);
                infoDialog.setPositiveButton(R.string.got_it, view -> infoDialog.dismiss());
                infoDialog.show();
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Read from the survey data in onCreate and again in onResume. Any JSONException falls back to
     * AD_CAMPAIGN, which changes the labels in showOldAudienceViews and the guidance dialog.
     */
    private Constants.PollType pollType;

    /**
     * Loads the poll type before any view exists, because both the menu and showOldAudienceViews
     * compare against it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }
    }

    /**
     * Validates and persists this step, then navigates: last jumps to the final step, next
     * advances, and neither goes back. Returns true when it navigated. Returns false when it
     * stayed put, either because the participant count is zero or because the token balance is too
     * low; in the low-balance case the free credits dialog is shown. The two process types compute
     * the cost differently and store different keys.
     */
    private boolean saveData(boolean next, boolean last) {
        if (pollProcessType == 0) {
            //num of participants
            int participant_number = getPickerParticipantsRealValue(numberParticipantsPicker.getValue());
            //questions count
            int questions_count = 1;
            try {
                // Falls back to 1 question when the key is missing or not an int.
                questions_count = MessagingApp.getApplication().getAppSurveyData().getInt(QUESTION_COUNT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Credits per response are the picker value itself, 1 to 100.
            int credits_per_response = numberPickerCredit.getValue();
            int mTokenBalance = 0;
            // A balance of "-" means it is not known yet. A refresh is requested and this attempt
            // uses 0, so any positive cost is refused until the balance arrives.
            if (CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).equalsIgnoreCase("-")) {
                mContext.updateTokenBalance();
            } else {
                // Only the part before the first dot is parsed, so "120.75" gives 120.
                mTokenBalance = Integer.parseInt(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).split("\\.")[0]);
            }
            // Total cost is questions × participants × credits per response. For example, 3
            // questions, 50 participants and 2 credits cost 300, so a balance of 299 is refused.
            if (mTokenBalance >= questions_count * participant_number * credits_per_response) {
                try {
                    // The survey data gets the real head count, not the picker index. onCreateView
                    // maps it back to an index on the next visit.
                    MessagingApp.getApplication().getAppSurveyData().put(PARTICIPANT_COUNT, participant_number);
                    MessagingApp.getApplication().getAppSurveyData().put("credits_per_response", credits_per_response);

                    // The same choices are mirrored into preferences under the saved poll keys,
                    // next to the survey data.
                    CAPreferences.setInt(CAPreference.SAVED_POLL_CREDITS_PER_RESPONSE, credits_per_response);
                    CAPreferences.setInt(CAPreference.SAVED_POLL_QTY_RESPONSES_REQUIRED, participant_number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Navigation runs only after the writes. It still runs if a write threw a
                // JSONException, which is only printed.
                if (last) {
                    ((SurveyCreatorActivity) requireActivity()).goLast(false);
                } else if (next) {
                    ((SurveyCreatorActivity) requireActivity()).next();
                } else {
                    requireActivity().onBackPressed();
                }
                return true;
            } else if (!next && !last) {
                // Going back spends nothing, so it leaves without saving, as the system back does.
                requireActivity().onBackPressed();
                return true;
            } else {
                // A forward move without enough credits stops here and offers free credits by
                // video or by purchase. The method then returns false.
                showInsufficientDialog();
            }
        } else {
            //num of participants
            int participant_number = sliderPossibleParticipants.getThumb(0).getValue();
            // No participants would make the credits per response non-finite, which the survey
            // data refuses.
            if (participant_number == 0 && (next || last)) {
                // Going back with a count of 0 is not caught here; it reaches the back branch
                // below instead.
                Snackbar.make(sliderPossibleParticipants, R.string.please_enter_valid_value_for_option, Snackbar.LENGTH_SHORT).show();
                return false;
            }
            //credits per response
            double credits_per_response = participant_pool / (double) (numberOfQuestions * participant_number);

            int mTokenBalance = 0;
            if (CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).equalsIgnoreCase("-")) {
                mContext.updateTokenBalance();
            } else {
                mTokenBalance = Integer.parseInt(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).split("\\.")[0]);
            }
            // Affordability compares the balance with the whole budget rather than a per-response
            // cost, since the budget is the sum of the participant and winner pools. The
            // participant_number > 0 test keeps a zero count from being saved when going back.
            if (participant_number > 0 && mTokenBalance >= getBudgetRealValue(numberPickerBudget.getValue())) {
                try {

                    MessagingApp.getApplication().getAppSurveyData().put(PARTICIPANT_COUNT, participant_number);
                    // Here credits_per_response is a double. For example, a pool of 100 credits, 2
                    // questions and 10 participants give 100 / 20 = 5.0; process type 0 stores an
                    // int under the same key.
                    MessagingApp.getApplication().getAppSurveyData().put("credits_per_response", credits_per_response);
                    MessagingApp.getApplication().getAppSurveyData().put("winner_pool", winner_pool);
                    MessagingApp.getApplication().getAppSurveyData().put(BID_TYPE, bidType);
                    // Stores the budget picker item index, not credits. The restore block in
                    // onCreateView feeds it straight back into setValue and maps it with the same
                    // tiers.
                    MessagingApp.getApplication().getAppSurveyData().put("poll_credit_budget", numberPickerBudget.getValue());
                    // The winner percentage is stored even in general mode, where it does not
                    // affect the pools.
                    MessagingApp.getApplication().getAppSurveyData().put("poll_percentage_winner_get", sliderWinnerGets.getThumb(0).getValue());

                    CAPreferences.setInt(CAPreference.SAVED_POLL_QTY_RESPONSES_REQUIRED, participant_number);
                    CAPreferences.setInt(CAPreference.SAVED_POLL_BID_TYPE, bidType);
                    CAPreferences.setInt(CAPreference.SAVED_POLL_CREDITS_BUDGET, numberPickerBudget.getValue());
                    CAPreferences.setInt(CAPreference.SAVED_POLL_PERCENTAGE_WINNER_GET, sliderWinnerGets.getThumb(0).getValue());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (last) {
                    ((SurveyCreatorActivity) requireActivity()).goLast(false);
                } else if (next) {
                    ((SurveyCreatorActivity) requireActivity()).next();
                } else {
                    requireActivity().onBackPressed();
                }
                return true;
            } else if (!next && !last) {
                // Going back spends nothing, so it leaves without saving, as the system back does.
                requireActivity().onBackPressed();
                return true;
            } else {
                showInsufficientDialog();
            }
        }
        return false;
    }

    /**
     * Re-reads the poll type, process type and bid type from the survey data and toggles the view
     * groups to match. This lets values written while the fragment stayed created show up when it
     * becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the fragment is not the visible page. setUserVisibleHint calls onResume
        // again once it becomes visible.
        if (!getUserVisibleHint()) {
            return;
        }
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        // When the key is missing, the previous pollProcessType value is kept.
        if (MessagingApp.getApplication().getAppSurveyData().has(POLL_PROCESS_TYPE)) {
            try {
                pollProcessType = MessagingApp.getApplication().getAppSurveyData().getInt(POLL_PROCESS_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Same toggle as in onCreateView, now based on the freshly read process type.
        if (pollProcessType == 0) {
            showOldAudienceViews();
            hideNewAudienceViews();
        } else {
            hideOldAudienceViews();
            showNewAudienceViews();
            // The bid type is read from the survey data only here, not in onCreateView.
            if (MessagingApp.getApplication().getAppSurveyData().has(BID_TYPE)) {
                try {
                    bidType = MessagingApp.getApplication().getAppSurveyData().getInt(BID_TYPE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Winner slider views are shown only for bid type 1. For bid type 0, their visibility
            // is left as the radio group listener or hideNewAudienceViews set it.
            if (bidType == 1) {
                showBidTypeViews();
            }
        }

    }

    private Unbinder unbinder;

    /**
     * Releases the ButterKnife bindings made in onCreateView. The bound view fields are not usable
     * after this until the view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Builds the view and wires it in a fixed order: mode toggle; the participant and credit
     * pickers with their saved values; the budget minimum from the question count; the winner
     * slider; the budget picker and its listener; the initial pools; the bid type radio group;
     * both sliders; and finally the restore of a saved budget. The restore comes last because it
     * replays the pool computation on top of the defaults set above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_select_audience, container, false);
        // Binds every @BindView field, which all later lines depend on.
        unbinder = ButterKnife.bind(this, rootView);

        if (MessagingApp.getApplication().getAppSurveyData().has(POLL_PROCESS_TYPE)) {
            try {
                pollProcessType = MessagingApp.getApplication().getAppSurveyData().getInt(POLL_PROCESS_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Decides which group of controls is visible before any of them is configured.
        if (pollProcessType == 0) {
            showOldAudienceViews();
            hideNewAudienceViews();
        } else {
            hideOldAudienceViews();
            showNewAudienceViews();
        }

        //setup participants picker
        numberParticipantsPicker.setWheelItemCount(3);
        // Items 1 to 41 cover 5 to 1000 participants; the default item 10 shows 50.
        numberParticipantsPicker.setMaxValue(41);
        numberParticipantsPicker.setMinValue(1);
        numberParticipantsPicker.setValue(10);
        numberParticipantsPicker.setFadingEdgeEnabled(true);
        numberParticipantsPicker.setSelectedTextColor(ThemeManager.getTextOnBackgroundPrimary());
        numberParticipantsPicker.setDividerColor(ThemeManager.getTextOnBackgroundSecondary());
        numberParticipantsPicker.setTextColor(ThemeManager.getTextOnBackgroundSecondary());

        // setup custom increments
        numberParticipantsPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Up to item 20 increment the participants by 5
                if (value <= 20) {
                    return String.valueOf(value * 5);
                }
                // If the item is more than 20 but at most 36 then increment the participants by 25 until you get to 500
                else if (value <= 36) {
                    // Item 21 shows 125 and item 36 shows 500.
                    return String.valueOf(value * 25 - 400);
                }
                // If the item is more than 36 then increment the participants by 100
                else {
                    // Item 37 shows 600 and the last item, 41, shows 1000.
                    return String.valueOf(value * 100 - 3100);
                }
            }
        });

        // A scratch value only; the picker keeps its default of item 10 when no count is saved.
        int participantValue = 1;
        if (MessagingApp.getApplication().getAppSurveyData().has(PARTICIPANT_COUNT)) {
            try {
                participantValue = MessagingApp.getApplication().getAppSurveyData().getInt(PARTICIPANT_COUNT);

                int participantPickerValue;

                // Inverts the formatter tiers with integer division. For example, 250 participants
                // give (250 + 400) / 25 = 26, and item 26 shows 250 again. A count between steps
                // rounds down, so 12 becomes item 2, which shows 10.
                if (participantValue <= 100) {
                    participantPickerValue = participantValue / 5;
                } else if (participantValue <= 500) {
                    participantPickerValue = (participantValue + 400) / 25;
                } else {
                    participantPickerValue = (participantValue + 3100) / 100;
                }
                numberParticipantsPicker.setValue(participantPickerValue);
                // The same index is also put on the possible participants slider. When a saved
                // budget exists, it is overwritten by the real count further down.
                sliderPossibleParticipants.getThumb(0).setValue(participantPickerValue);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The credit price per response ranges from 1 to 100 and defaults to 1 unless a saved
        // value exists.
        numberPickerCredit.setWheelItemCount(3);
        numberPickerCredit.setMaxValue(100);
        numberPickerCredit.setMinValue(1);
        numberPickerCredit.setValue(1);
        numberPickerCredit.setFadingEdgeEnabled(true);
        numberPickerCredit.setSelectedTextColor(ThemeManager.getTextOnBackgroundPrimary());
        numberPickerCredit.setDividerColor(ThemeManager.getTextOnBackgroundSecondary());
        numberPickerCredit.setTextColor(ThemeManager.getTextOnBackgroundSecondary());

        if (MessagingApp.getApplication().getAppSurveyData().has("credits_per_response")) {
            try {
                // getInt also accepts the double stored by the budget mode, truncating it, so 5.0
                // restores as 5.
                numberPickerCredit.setValue(MessagingApp.getApplication().getAppSurveyData().getInt("credits_per_response"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // maxBudget is only a local helper. When QUESTION_COUNT is missing, defaultMinBudget and
        // the picker minimum are not updated here.
        int maxBudget = 1;
        if (MessagingApp.getApplication().getAppSurveyData().has(QUESTION_COUNT)) {
            try {
                numberOfQuestions = MessagingApp.getApplication().getAppSurveyData().getInt(QUESTION_COUNT);
                // The minimum budget is 5 credits per question. For example, 4 questions give 20
                // credits, which getPickerBudgetValue turns into item 4; the picker starts on that
                // item and cannot go below it.
                defaultMinBudget = maxBudget = numberOfQuestions * 5;
                numberPickerBudget.setMinValue(getPickerBudgetValue(maxBudget));
                numberPickerBudget.setValue(getPickerBudgetValue(maxBudget));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //setup winnings slider

        maxPercentageWinnerGets = 90;
        // Starts at the widest ceiling of 90 percent; the budget logic lowers it once a budget is
        // applied.
        sliderWinnerGets.setMax(maxPercentageWinnerGets);
        rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), maxPercentageWinnerGets));
        // On a new instance maxCreditsWinnerCouldGet is still 0, so for any non-negative minimum
        // this centring happens only when the field keeps a value from an earlier view of the same
        // instance.
        if (maxCreditsWinnerCouldGet > defaultMinBudget) {
            int winnerValue = (sliderWinnerGets.getThumb(0).getPossibleMin() + sliderWinnerGets.getThumb(0).getPossibleMax()) / 2;
            sliderWinnerGets.getThumb(0).setValue(winnerValue);
        }
        //setup budget picker
        numberPickerBudget.setWheelItemCount(3);
        // Item 50 is the largest budget, 10000 credits.
        numberPickerBudget.setMaxValue(50);
        numberPickerBudget.setFadingEdgeEnabled(true);
        numberPickerBudget.setSelectedTextColor(ThemeManager.getTextOnBackgroundPrimary());
        numberPickerBudget.setDividerColor(ThemeManager.getTextOnBackgroundSecondary());
        numberPickerBudget.setTextColor(ThemeManager.getTextOnBackgroundSecondary());

        // setup custom increments
        numberPickerBudget.setFormatter(value -> {
            // Up to item 20 increment the budget by 5
            if (value <= 20) {
                return String.valueOf(value * 5);
            }
            // If the item is more than 20 but at most 36 then increment the budget by 25 until you get to 500
            else if (value <= 36) {
                // Item 21 shows 125 and item 36 shows 500.
                return String.valueOf(value * 25 - 400);
            }
            // If the item is more than 36 but at most 41 then increment the budget by 100 until you get to 1000
            else if (value <= 41) {
                // Item 37 shows 600 and item 41 shows 1000.
                return String.valueOf(value * 100 - 3100);
            }
            // If the item is more than 41 then increment the budget by 1000
            else {
                // Item 42 shows 2000 and item 50 shows 10000.
                return String.valueOf(value * 1000 - 40000);
            }
        });

        // Runs when the user turns the budget wheel. It converts the item to credits, derives the
        // winner ceiling, then refuses or centres the winner share. It then recomputes both pools
        // and resets the participants slider to its new maximum, which discards any count chosen
        // before.
        numberPickerBudget.setOnValueChangedListener((picker, oldVal, newVal) -> {
            int currentValue;
            // Up to item 20 increment the budget by 5
            if (newVal <= 20) {
                currentValue = newVal * 5;
            }
            // If the item is more than 20 but at most 36 then increment the budget by 25 until you get to 500
            else if (newVal <= 36) {
                currentValue = newVal * 25 - 400;
            }
            // If the item is more than 36 but at most 41 then increment the budget by 100 until you get to 1000
            else if (newVal <= 41) {
                currentValue = newVal * 100 - 3100;
            }
            // If the item is more than 41 then increment the budget by 1000
            else {
                currentValue = newVal * 1000 - 40000;
            }
            // The share above the minimum, truncated. For example, with 3 questions (minimum 15)
            // and a 100 credit budget: (100 − 15) / 100 × 100 = 85, and 100 × 85 / 100 = 85
            // credits could go to a winner.
            maxPercentageWinnerGets = (int) ((currentValue - defaultMinBudget) / (double) currentValue * 100.0);
            maxCreditsWinnerCouldGet = (int) ((float) (currentValue) * maxPercentageWinnerGets / 100.0f);
            // Rounds the ceiling to a fixed step: 85 falls in (75, 85] and caps the slider at 80.
            // Anything at or below 25, including the 0 of a budget equal to the minimum, falls to
            // 20.
            if (maxPercentageWinnerGets > 85 && maxPercentageWinnerGets <= 100) {
                sliderWinnerGets.setMax(90);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 90));
            } else if (maxPercentageWinnerGets > 75 && maxPercentageWinnerGets <= 85) {
                sliderWinnerGets.setMax(80);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 80));
            } else if (maxPercentageWinnerGets > 65 && maxPercentageWinnerGets <= 75) {
                sliderWinnerGets.setMax(70);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 70));
            } else if (maxPercentageWinnerGets > 55 && maxPercentageWinnerGets <= 65) {
                sliderWinnerGets.setMax(60);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 60));
            } else if (maxPercentageWinnerGets > 45 && maxPercentageWinnerGets <= 55) {
                sliderWinnerGets.setMax(50);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 50));
            } else if (maxPercentageWinnerGets > 35 && maxPercentageWinnerGets <= 45) {
                sliderWinnerGets.setMax(40);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 40));
            } else if (maxPercentageWinnerGets > 25 && maxPercentageWinnerGets <= 35) {
                sliderWinnerGets.setMax(30);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 30));
            } else {
                sliderWinnerGets.setMax(20);
                rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 20));
            }
            // If the possible winner credits do not exceed the minimum, the winner bid type is not
            // allowed. The user is told, and the radio group is switched to general, whose
            // listener then hides the winner views and recomputes the pools.
            if (maxCreditsWinnerCouldGet <= defaultMinBudget && bidType == 1) {
                Snackbar.make(rootView, getString(R.string.a_higher_budget_needed), Snackbar.LENGTH_LONG).show();
                bidTypeRadioGroup.check(getBidTypeId(0));
            } else {
                // Otherwise, the winner percentage is reset to the middle of the slider's possible
                // range.
                int winnerValue = (sliderWinnerGets.getThumb(0).getPossibleMin() + sliderWinnerGets.getThumb(0).getPossibleMax()) / 2;
                sliderWinnerGets.getThumb(0).setValue(winnerValue);
            }

            if (bidType == 0) {
                winner_pool = 0;
            } else {
                // For example, a 100 credit budget at 40 percent reserves 40 credits for the
                // winner.
                winner_pool = (int) ((float) (getBudgetRealValue(numberPickerBudget.getValue())) * sliderWinnerGets.getThumb(0).getValue() / 100.0f);
            }
            participant_pool = getBudgetRealValue(numberPickerBudget.getValue()) - winner_pool;
            // Continuing the example, 60 credits over 3 questions allow floor(20.0) = 20
            // participants.
            maxNumberParticipants = (int) Math.floor(participant_pool / (double) (numberOfQuestions));
            sliderPossibleParticipants.setMax(maxNumberParticipants);
            // The thumb jumps to the maximum, so every budget change starts from the largest
            // affordable audience.
            sliderPossibleParticipants.getThumb(0).setValue(maxNumberParticipants);
            rightMaxParticipantsValue.setText(String.format(getString(R.string.max_number_participants), maxNumberParticipants));
            // The participant slider views stay hidden until a budget change or a restored budget
            // shows them.
            showParticipantsViews();
        });

        // Initial pools from the starting budget item and winner thumb, before any listener has
        // run. With bid type 0, the whole budget goes to participants.
        if (bidType == 0) {
            winner_pool = 0;

        } else {
            winner_pool = (int) ((float) (getBudgetRealValue(numberPickerBudget.getValue())) * sliderWinnerGets.getThumb(0).getValue() / 100.0f);
        }
        participant_pool = getBudgetRealValue(numberPickerBudget.getValue()) - winner_pool;
        maxNumberParticipants = (int) Math.floor(participant_pool / (double) (numberOfQuestions));

        // Tint the bid type radio buttons with the theme colours
        pollTypeGeneral.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        pollTypeWinner.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());

        // Checks the button for the current bid type before the listener is attached, so this
        // initial check does not run the listener.
        bidTypeRadioGroup.check(getBidTypeId(bidType));
        bidTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the general button counts as the winner type.
                bidType = getBidTypeIndex(checkedId);
                if (bidType == 0) {
                    hideBidTypeViews();
                    winner_pool = 0;
                    // General mode gives the whole budget to participants, so the maximum and the
                    // slider thumb are reset to budget / questions, for example 90 / 3 = 30.
                    participant_pool = getBudgetRealValue(numberPickerBudget.getValue()) - winner_pool;
                    maxNumberParticipants = (int) Math.floor(participant_pool / (double) (numberOfQuestions));
                    sliderPossibleParticipants.setMax(maxNumberParticipants);
                    sliderPossibleParticipants.getThumb(0).setValue(maxNumberParticipants);
                    rightMaxParticipantsValue.setText(String.format(getString(R.string.max_number_participants), maxNumberParticipants));
                    updateTextExplainer();
                } else {
                    // The winner bid type is refused when a winner could not get more than the
                    // minimum budget. For example, a budget equal to the minimum leaves 0 credits
                    // for a winner.
                    if (maxCreditsWinnerCouldGet <= defaultMinBudget) {
                        Snackbar.make(rootView, getString(R.string.a_higher_max_budget_needed), Snackbar.LENGTH_LONG).show();
                        // Checking general re-enters this listener with bid type 0, which hides
                        // the winner views and recomputes the pools. updateTextExplainer below
                        // then runs again on those values.
                        bidTypeRadioGroup.check(getBidTypeId(0));
                    } else {
                        showBidTypeViews();
                        // Centres the winner percentage in the slider's possible range.
                        int winnerValue = (sliderWinnerGets.getThumb(0).getPossibleMin() + sliderWinnerGets.getThumb(0).getPossibleMax()) / 2;
                        sliderWinnerGets.getThumb(0).setValue(winnerValue);
                    }
                    updateTextExplainer();
                }

            }
        });

        // Default winner share of 45 percent. A saved percentage, if any, replaces it in the
        // restore block below.
        int winnerValue = 45;
        sliderWinnerGets.getThumb(0).setValue(winnerValue);
        tvValueWinnerGets.setText(String.format("%d%%", winnerValue));
        sliderWinnerGets.getThumb(0).getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        // Updates the percentage label on every move. Only in winner mode does the new percentage
        // resize the winner pool, the participant pool and the participants slider, whose thumb
        // jumps to the new maximum.
        sliderWinnerGets.setOnThumbValueChangeListener((multiSlider, thumb, thumbIndex, newValue) -> {
            tvValueWinnerGets.setText(String.format("%d%%", newValue));
            if (bidType == 1) {
                // For example, a 200 credit budget at 30 percent gives a winner pool of 60 and
                // leaves 140 for participants.
                winner_pool = (int) ((float) (getBudgetRealValue(numberPickerBudget.getValue())) * newValue / 100.0f);
                participant_pool = getBudgetRealValue(numberPickerBudget.getValue()) - winner_pool;
                maxNumberParticipants = (int) Math.floor(participant_pool / (double) (numberOfQuestions));
                sliderPossibleParticipants.setMax(maxNumberParticipants);
                sliderPossibleParticipants.getThumb(0).setValue(maxNumberParticipants);
                rightMaxParticipantsValue.setText(String.format(getString(R.string.max_number_participants), maxNumberParticipants));
                updateTextExplainer();
            }

        });


        // The starting thumb of 5 is set before the maximum; the label below shows the maximum,
        // not this thumb value.
        sliderPossibleParticipants.getThumb(0).setValue(5);
        sliderPossibleParticipants.setMax(maxNumberParticipants);
        tvValuePossibleParticipants.setText(String.format("%d", maxNumberParticipants));
        sliderPossibleParticipants.getThumb(0).getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        // Each change of the participant count updates its label and the explainer's credits per
        // response.
        sliderPossibleParticipants.setOnThumbValueChangeListener((multiSlider, thumb, thumbIndex, newValue) -> {
            tvValuePossibleParticipants.setText(String.format("%d", newValue));
            updateTextExplainer();
        });

        // Tapping a title or summary text checks the matching radio button, so the radio group
        // listener does the actual switching and its budget checks.
        textPollWinnerTypeSummary.setOnClickListener(v -> {
            bidType = 1;
            bidTypeRadioGroup.check(getBidTypeId(bidType));
        });
        textPollWinnerTypeTitle.setOnClickListener(v -> {
            bidType = 1;
            bidTypeRadioGroup.check(getBidTypeId(bidType));
        });
        textPollGeneralTypeSummary.setOnClickListener(v -> {
            bidType = 0;
            bidTypeRadioGroup.check(getBidTypeId(bidType));
        });
        textPollGeneralTypeTitle.setOnClickListener(v -> {
            bidType = 0;
            bidTypeRadioGroup.check(getBidTypeId(bidType));
        });

        // -1 marks a missing saved count, so the restore below falls back to the computed maximum.
        int participant_qty_value = -1;
        if (MessagingApp.getApplication().getAppSurveyData().has(PARTICIPANT_COUNT)) {
            try {
                participant_qty_value = MessagingApp.getApplication().getAppSurveyData().getInt(PARTICIPANT_COUNT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // -1 marks a missing saved winner percentage, so the restore centres the slider instead.
        int winner_percentage_value = -1;
        if (MessagingApp.getApplication().getAppSurveyData().has("poll_percentage_winner_get")) {
            try {
                winner_percentage_value = MessagingApp.getApplication().getAppSurveyData().getInt("poll_percentage_winner_get");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Restores a saved budget by replaying the budget listener's steps directly. The saved
        // winner percentage and participant count take the place of the centred and maximum
        // values.
        if (MessagingApp.getApplication().getAppSurveyData().has("poll_credit_budget")) {
            try {
                int budget = MessagingApp.getApplication().getAppSurveyData().getInt("poll_credit_budget");
                // The saved value is a picker item index, as written by saveData, so it goes
                // straight into the picker and through the same tier mapping as
                // getBudgetRealValue.
                numberPickerBudget.setValue(budget);
                int currentValue;
                // Up to item 20 increment the budget by 5
                if (budget <= 20) {
                    currentValue = budget * 5;
                }
                // If the item is more than 20 but at most 36 then increment the budget by 25 until you get to 500
                else if (budget <= 36) {
                    currentValue = budget * 25 - 400;
                }
                // If the item is more than 36 but at most 41 then increment the budget by 100 until you get to 1000
                else if (budget <= 41) {
                    currentValue = budget * 100 - 3100;
                }
                // If the item is more than 41 then increment the budget by 1000
                else {
                    currentValue = budget * 1000 - 40000;
                }
                // Same ceiling derivation as in the budget listener, e.g. with a 15 credit minimum
                // a saved item 20 (100 credits) gives 85 percent.
                maxPercentageWinnerGets = (int) ((currentValue - defaultMinBudget) / (double) currentValue * 100.0);
                maxCreditsWinnerCouldGet = (int) ((float) (currentValue) * maxPercentageWinnerGets / 100.0f);
                if (maxPercentageWinnerGets > 85 && maxPercentageWinnerGets <= 100) {
                    sliderWinnerGets.setMax(90);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 90));
                } else if (maxPercentageWinnerGets > 75 && maxPercentageWinnerGets <= 85) {
                    sliderWinnerGets.setMax(80);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 80));
                } else if (maxPercentageWinnerGets > 65 && maxPercentageWinnerGets <= 75) {
                    sliderWinnerGets.setMax(70);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 70));
                } else if (maxPercentageWinnerGets > 55 && maxPercentageWinnerGets <= 65) {
                    sliderWinnerGets.setMax(60);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 60));
                } else if (maxPercentageWinnerGets > 45 && maxPercentageWinnerGets <= 55) {
                    sliderWinnerGets.setMax(50);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 50));
                } else if (maxPercentageWinnerGets > 35 && maxPercentageWinnerGets <= 45) {
                    sliderWinnerGets.setMax(40);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 40));
                } else if (maxPercentageWinnerGets > 25 && maxPercentageWinnerGets <= 35) {
                    sliderWinnerGets.setMax(30);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 30));
                } else {
                    sliderWinnerGets.setMax(20);
                    rightMaxWinnerValue.setText(String.format(getString(R.string.max_percentage_winner), 20));
                }
                // bidType is not read from the survey data in onCreateView, so this test sees the
                // field's current value, which is 0 on a new instance.
                if (maxCreditsWinnerCouldGet <= defaultMinBudget && bidType == 1) {
                    Snackbar.make(rootView, getString(R.string.a_higher_budget_needed), Snackbar.LENGTH_LONG).show();
                    bidTypeRadioGroup.check(getBidTypeId(0));
                } else {
                    // A saved percentage takes priority over the centred default.
                    int winValue = winner_percentage_value == -1 ? (sliderWinnerGets.getThumb(0).getPossibleMin() + sliderWinnerGets.getThumb(0).getPossibleMax()) / 2 : winner_percentage_value;
                    sliderWinnerGets.getThumb(0).setValue(winValue);
                }

                if (bidType == 0) {
                    winner_pool = 0;
                } else {
                    winner_pool = (int) ((float) (getBudgetRealValue(numberPickerBudget.getValue())) * sliderWinnerGets.getThumb(0).getValue() / 100.0f);
                }
                participant_pool = getBudgetRealValue(numberPickerBudget.getValue()) - winner_pool;
                maxNumberParticipants = (int) Math.floor(participant_pool / (double) (numberOfQuestions));
                sliderPossibleParticipants.setMax(maxNumberParticipants);
                // A saved count becomes the real thumb value, replacing the index set earlier from
                // the same key.
                sliderPossibleParticipants.getThumb(0).setValue(participant_qty_value == -1 ? maxNumberParticipants : participant_qty_value);
                rightMaxParticipantsValue.setText(String.format(getString(R.string.max_number_participants), maxNumberParticipants));
                updateTextExplainer();
                showParticipantsViews();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Pairs with the early return in onResume: resumes while invisible are skipped, and the
     * skipped work happens here once the fragment is shown.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && isResumed()) {
            //Only manually call onResume if fragment is already visible
            //Otherwise allow natural fragment lifecycle to call onResume
            onResume();
        }
    }

    /**
     * Fills the explainer with the participant pool and the credits each response earns, pool /
     * (participants × questions), plus the winner pool in winner mode. For example, 60 credits, 4
     * participants and 3 questions give 5.0 per response. The string resources take these values
     * as format arguments and are parsed as HTML.
     */
    private void updateTextExplainer() {
        // Makes links inside the HTML text clickable.
        partipantExplainer.setMovementMethod(LinkMovementMethod.getInstance());
        if (bidType == 0) {
            partipantExplainer.setText(Html.fromHtml(String.format(getString(R.string.participants_explainer), participant_pool, participant_pool / (double) (sliderPossibleParticipants.getThumb(0).getValue() * numberOfQuestions))));
        } else {
            partipantExplainer.setText(Html.fromHtml(String.format(getString(R.string.participants_explainer_append), participant_pool, participant_pool / (double) (sliderPossibleParticipants.getThumb(0).getValue() * numberOfQuestions), winner_pool)));
        }
    }

    /**
     * Shows the budget and bid type controls. The winner and participant slider groups have their
     * own show methods and appear later.
     */
    private void showNewAudienceViews() {
        ViewUtil.showViews(separator, textViewMaxBudget, numberPickerBudget, textViewPollType, bidTypeRadioGroup, textPollWinnerTypeSummary, textPollGeneralTypeSummary, textPollWinnerTypeTitle, textPollGeneralTypeTitle);
    }

    private void hideOldAudienceViews() {
        ViewUtil.hideViews(textView, numberParticipantsPicker, numberPickerCredit, textView4);
    }

    /**
     * Hides every view of the budget flow, including the winner and participant slider groups;
     * used for process type 0.
     */
    private void hideNewAudienceViews() {
        ViewUtil.hideViews(separator2, separator, separator3, textViewMaxBudget, numberPickerBudget, textViewPollType, bidTypeRadioGroup, textPollTypeWinnerSliderTitle, textPollWinnerTypeSummary, textPollWinnerTypeTitle, textPollGeneralTypeSummary, textPollGeneralTypeTitle, textPollTypeWinnerSliderTitle, leftMinWinnerValue, rightMaxWinnerValue, sliderWinnerGets, tvValueWinnerGets, sliderPossibleParticipants, leftMinParticipantsValue, rightMaxParticipantsValue, textPossibleParticipantsTitle, tvValuePossibleParticipants, partipantExplainer);

    }

    /**
     * Shows the per-response pickers and picks the question wording by poll type.
     */
    private void showOldAudienceViews() {
        ViewUtil.showViews(textView, numberParticipantsPicker, numberPickerCredit, textView4, textView5);
        textView.setText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.how_many_people_do_you_want_to_engage : R.string.how_many_people_do_you_want_to_ask);
        textView4.setText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.how_many_credits_do_you_want_to_pay_per_engagement : R.string.how_many_credits_do_you_want_to_pay_per_response);
        textView5.setText(R.string.engagement_description);
        // The engagement description under the pickers is visible only for ad campaigns.
        textView5.setVisibility(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the winner percentage slider and its labels, used for bid type 1.
     */
    private void showBidTypeViews() {
        ViewUtil.showViews(textPollTypeWinnerSliderTitle, separator3, leftMinWinnerValue, rightMaxWinnerValue, sliderWinnerGets, tvValueWinnerGets);
    }

    private void hideBidTypeViews() {
        ViewUtil.hideViews(textPollTypeWinnerSliderTitle, separator3, leftMinWinnerValue, rightMaxWinnerValue, sliderWinnerGets, tvValueWinnerGets);
    }

    /**
     * Shows the participant count slider, its labels and the explainer.
     */
    private void showParticipantsViews() {
        ViewUtil.showViews(sliderPossibleParticipants, separator2, leftMinParticipantsValue, rightMaxParticipantsValue, textPossibleParticipantsTitle, tvValuePossibleParticipants, partipantExplainer);
    }

    /**
     * Inverse of getBudgetRealValue for exact step values, using integer division. For example,
     * 300 gives (300 + 400) / 25 = 28 and 3000 gives 43; a value between steps rounds down to the
     * lower item.
     */
    public int getPickerBudgetValue(int newVal) {
        // Budgets up to 100 map to items up to 20 (steps of 5)
        if (newVal <= 100) {
            return newVal / 5;
        }
        // Budgets up to 500 map to items up to 36 (steps of 25)
        else if (newVal <= 500) {
            return (newVal + 400) / 25;
        }
        // Budgets up to 1000 map to items up to 41 (steps of 100)
        else if (newVal <= 1000) {
            return (newVal + 3100) / 100;
        }
        // Larger budgets map to items above 41 (steps of 1000)
        else {
            return (newVal + 40000) / 1000;
        }
    }

    /**
     * Created by loadAd and null until its first call, so showAd must not run before loadAd.
     */
    private RewardedAd rewardedAd;

    /**
     * Replaces the current ad object with a new request for the rewarded unit from resources. When
     * it loads, a pending request from the dialog (showWhenLoaded) shows it at once.
     */
    public void loadAd() {
        rewardedAd = new RewardedAd(mContext, getString(R.string.rewarded_video_ad_unit));

        RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                if (showWhenLoaded) {
                    showAd();
                }
                Log.d(TAG, "onRewardedAdLoaded");
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load only logs, and showWhenLoaded stays set, so a later successful
                // load can still show the ad.
                Log.d(TAG, "onRewardedAdFailedToLoad");
                super.onRewardedAdFailedToLoad(loadAdError);
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), callback);
    }

    /**
     * Shows the loaded ad and returns true, or returns false while it is still loading, so the
     * caller can rely on the load callback instead.
     */
    public boolean showAd() {
        if (rewardedAd.isLoaded()) {
            CACompatActivity activityContext = mContext;
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    Log.d(TAG, "onRewardedAdOpened");
                    Bundle bundle = new Bundle();
                    bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
                    bundle.putString("screen", "poll_creation_audience");
                    // Logs an analytics event tagged with this screen.
                    FirebaseAnalytics.getInstance(mContext).logEvent("on_rewarded_ad_opened", bundle);
                }

                @Override
                public void onRewardedAdClosed() {
                    Log.d(TAG, "onRewardedAdClosed");
                    // Clears the pending request and starts loading the next ad, so a second offer
                    // does not have to wait for a load.
                    showWhenLoaded = false;
                    loadAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    Log.d(TAG, "onUserEarnedReward");
                    // Credits are granted on the server only when the user is logged in and either
                    // the messaging stream or the analytics features preference is on. The
                    // analytics event below is logged either way.
                    if ((CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES))) {
                        // Adds the reward amount on the server. On success the local credit
                        // balance is refreshed; a failure is ignored.
                        WebService.adjustCredits(reward.getAmount(), new OptPollingResponseListener() {
                            @Override
                            public void onSuccess(String content) {
                                try {
                                    CFirebaseMessagingService.updateCreditBalance();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String content) {
                            }
                        });
                    }


                    Bundle bundle = new Bundle();
                    bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
                    bundle.putString("screen", "poll_creation_audience");
                    FirebaseAnalytics.getInstance(mContext).logEvent("on_user_earned_reward", bundle);

                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    Log.d(TAG, "onRewardedAdFailedToShow");
                }
            };
            // Shown from the fragment's activity, with the callbacks above.
            rewardedAd.show(activityContext, adCallback);
            return true;
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.");
            return false;
        }
    }

    /**
     * Registered only while started. Because the subscription is sticky, a debit posted while the
     * fragment was stopped is delivered on the next register.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register this fragment for receiving events
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister this fragment from events
        EventBus.getDefault().unregister(this);
    }

    // Called when a credits debit event is posted
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCreditsDebitEvent(CreditsDebitEvent creditsDebitEvent) {
        Log.d(TAG, "creditsDebitEvent");
        // Passes the change and the new total to the activity, then removes the sticky event so it
        // is not delivered again on the next onStart.
        if (creditsDebitEvent != null) {
            mContext.updateTransactionBalance(creditsDebitEvent.getmDiff(), creditsDebitEvent.getmCurrentValue());
            EventBus.getDefault().removeStickyEvent(CreditsDebitEvent.class);
        }
    }

    /**
     * Starts loading an ad if none is ready, then offers the video or the credit purchase screen.
     */
    private void showInsufficientDialog() {
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            loadAd();
        }
        MADialog infoDialog = new MADialog();
        infoDialog.setContext(mContext);
        infoDialog.setTitle(R.string.get_free_credits);
        infoDialog.setMessage(Html.fromHtml(getString(R.string.watch_video_earn_20_credits)));
        infoDialog.setCancelable(true);
        infoDialog.setThemedIcon(false);
        infoDialog.setIcon(R.drawable.ic_coin_01);
        infoDialog.setButtonsWithBackground(true);
        infoDialog.setEnabledPositive(true);
        infoDialog.setDialogThemed(true);
        infoDialog.setPositiveButton(R.string.watch_video, view -> {
            // If the ad is not ready, the flag makes the load callback show it as soon as it
            // arrives.
            if (!showAd()) {
                showWhenLoaded = true;
            }
        });
        // Opens the credit purchase screen.
        infoDialog.setNeutralButton(R.string.buy_credits, view -> mContext.startActivity(CreditBalanceActivity.class));
        infoDialog.show();
    }

    /**
     * Maps a budget picker item to credits in four tiers. Items 1–20 give 5 to 100 in steps of 5,
     * items 21–36 give 125 to 500 in steps of 25, items 37–41 give 600 to 1000 in steps of 100,
     * and items 42 and up give 2000 upward in steps of 1000.
     */
    public static int getBudgetRealValue(int budgetPickerValue) {
        int budget;
        // Up to item 20 increment the budget by 5
        if (budgetPickerValue <= 20) {
            budget = budgetPickerValue * 5;
        }
        // If the item is more than 20 but at most 36 then increment the budget by 25 until you get to 500
        else if (budgetPickerValue <= 36) {
            budget = budgetPickerValue * 25 - 400;
        }
        // If the item is more than 36 but at most 41 then increment the budget by 100 until you get to 1000
        else if (budgetPickerValue <= 41) {
            budget = budgetPickerValue * 100 - 3100;
        }
        // If the item is more than 41 then increment the budget by 1000
        else {
            budget = budgetPickerValue * 1000 - 40000;
        }
        return budget;
    }

    /**
     * Maps bid types 0 and 1 to the two radio button ids.
     */
    int getBidTypeId(int id) {
        switch (id) {
            case 0:
                return R.id.pollTypeGeneral;
            case 1:
                return R.id.pollTypeWinner;
            default:
                // Any other bid type returns the plain number 1, not a view id.
                return 1;
        }
    }

    /**
     * The general button gives 0; the winner button and any other id give 1.
     */
    int getBidTypeIndex(int id) {
        switch (id) {
            case R.id.pollTypeGeneral:
                return 0;
            case R.id.pollTypeWinner:
            default:
                return 1;
        }
    }

    /**
     * Maps a participant picker item to a head count in three tiers. Items 1–20 give 5 to 100,
     * items 21–36 give 125 to 500, and items above 36 give 600 upward in steps of 100.
     * onCreateView inverts this mapping when restoring PARTICIPANT_COUNT.
     */
    public int getPickerParticipantsRealValue(int newVal) {
        // Up to item 20 increment the participants by 5
        if (newVal <= 20) {
            return newVal * 5;
        }
        // If the item is more than 20 but at most 36 then increment the participants by 25 until you get to 500
        else if (newVal <= 36) {
            return newVal * 25 - 400;
        }
        // If the item is more than 36 then increment the participants by 100
        else {
            return newVal * 100 - 3100;
        }
    }
}
