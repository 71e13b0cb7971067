/*
 * Shows the final summary of a survey or campaign being built, submits it to the server, and lets
 * the user jump back to earlier steps. onCreate fills every view from the shared survey JSON that
 * the application object holds (getAppSurveyData), covering title, counts, cost, duration,
 * location, demographic and interest chips, and a rich card preview for ad campaigns. It then
 * stores a step marker in that JSON, saves app state and passes its launch intent to onNewIntent,
 * which calls createPoll after a one-second delay when the boolean "submit" extra is true.
 * Removing a chip writes back into the same JSON, while clicking a chip or choosing the prev menu
 * item returns a MOVE_TO step number as the activity result and finishes. createPoll turns the
 * JSON into a multipart POST with the questions written to a local file; on a "SUCCESS" result it
 * resets app state, deletes the file, finishes and posts a PollCreatedEvent on EventBus.
 */
package com.zenrilor.surveyui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messages.improved.StreamService;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.crushh.models.RCSActionType;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.crushh.models.RichCardsActions;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.SmoothLinearLayoutManager;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.personality.WebService;
import com.zenrilor.surveyui.PollCreatedEvent;
import com.zenrilor.surveyui.adapters.ChipAdapter;
import com.zenrilor.surveyui.adapters.DemographicChipAdapter;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Utils;
import com.zenrilor.surveyui.fragments.SelectAudienceFragment;
import com.zenrilor.surveyui.fragments.SelectPollLocationFragment;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.CreatePollResponse;
import com.zenrilor.surveyui.models.QuestionModel;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenrilor.messaging.utils.TextUtils.capitalize;

public class SummaryActivity extends CACompatActivity {

    private static final String TAG = SummaryActivity.class.getSimpleName();
    /**
     * View references are looked up with findViewById inside onCreate. The bid, cost, winner and
     * location fields are assigned only on the branches that use them, so they stay null when
     * their branch does not run.
     */
    RecyclerView interestChipRecyclerView;
    RecyclerView demographicChipRecyclerView;
    LinearLayout bidLayout;
    LinearLayout radiusLayout;
    CATextView duration;
    CATextView questionCount;
    CATextView participantCount;
    CATextView cost;
    CATextView costPerQuestion;
    CATextView costPerWinners;
    CATextView costPerWinnersLabel;
    CATextView bidTypeText;
    CATextView locationText;
    CATextView radiusText;

    /**
     * Backing list handed to interestAdapter. generateInterestList fills it once per onCreate, and
     * it holds a single placeholder entry when the stored interest array is empty.
     */
    ArrayList<String> interestList;
    /**
     * Each pair holds a demographic slot number (the same 0 to 11 numbering that
     * handleDemographicRemoved switches on) and the text shown on the chip. The slot -1 marks the
     * single "all" placeholder.
     */
    ArrayList<Pair<Integer, String>> demographicList;
    DemographicChipAdapter demographicAdapter;
    ChipAdapter interestAdapter;
    /**
     * Root of the summary content. onCreate sets its background from ThemeManager, and its context
     * is used to build the rich card preview.
     */
    @BindView(R.id.ll_summary_content)
    View mRoot;
    @BindView(R.id.richCardContainer)
    LinearLayout richCardContainer;
    /**
     * Read from the survey JSON in onCreate. It falls back to AD_CAMPAIGN when the key is missing,
     * and it drives the preview, the titles, the guidance dialog and the campaign_type sent to the
     * server.
     */
    private Constants.PollType pollType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        showBackButton(true);
        // Binding has to run after setContentView and before mRoot is first used two lines below,
        // otherwise the @BindView fields are still null.
        ButterKnife.bind(this);
        // Stays false unless SMS_POLL is read successfully near the end of onCreate. It decides
        // which rows are hidden and which subtitle and title are shown.
        boolean isSmsPoll = false;
        showTokenBalance(false, false);

        //toolbar setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.summary));
        // This subtitle only lasts until the end of onCreate, where it is replaced by the
        // three-step or the other subtitle depending on SMS_POLL.
        setSubTitle(getString(R.string.step_seven_of_seven));
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());

        // Each read from the survey JSON has its own try block, so a missing key leaves only that
        // view at its layout default and the rest of onCreate still runs.
        try {
            final CATextView pollName = findViewById(R.id.textView3);
            pollName.setText(MessagingApp.getApplication().getAppSurveyData().getString("questionnaire_title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The cast succeeds only when the enum object itself was stored in the JSON, not its
            // name. A missing key throws JSONException, which selects AD_CAMPAIGN.
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        questionCount = findViewById(R.id.questionCountText);
        try {
            questionCount.setText(String.valueOf(MessagingApp.getApplication().getAppSurveyData().getInt(Constants.QUESTION_COUNT)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        participantCount = findViewById(R.id.audienceCountText);
        try {
            participantCount.setText(String.valueOf(MessagingApp.getApplication().getAppSurveyData().getInt(Constants.PARTICIPANT_COUNT)));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Cost display depends on POLL_PROCESS_TYPE. A value of 1 shows the bid row (only when
        // BID_TYPE is present), and any other value hides the bid row and works out the total
        // locally. When the key is absent, none of the cost views are touched.
        try {
            if (MessagingApp.getApplication().getAppSurveyData().has(Constants.POLL_PROCESS_TYPE)) {
                if (MessagingApp.getApplication().getAppSurveyData().getInt(Constants.POLL_PROCESS_TYPE) == 1) {

                    if (MessagingApp.getApplication().getAppSurveyData().has(Constants.BID_TYPE)) {

                        int bidType = MessagingApp.getApplication().getAppSurveyData().getInt(Constants.BID_TYPE);
                        bidTypeText = findViewById(R.id.bidTypeText);
                        bidTypeText.setText(getBidTypeText(bidType));
                        bidLayout = findViewById(R.id.bidLayout);
                        bidLayout.setVisibility(View.VISIBLE);

                        // optInt yields 0 for a missing poll_credit_budget before the value goes
                        // through SelectAudienceFragment.getBudgetRealValue. The result is shown
                        // as a whole number of credits.
                        int budget = SelectAudienceFragment.getBudgetRealValue(MessagingApp.getApplication().getAppSurveyData().optInt("poll_credit_budget"));
                        // org.json optDouble returns NaN for a missing key, which the "%.1f"
                        // formats below then print as "NaN".
                        double creditsPerResponse = MessagingApp.getApplication().getAppSurveyData().optDouble("credits_per_response");
                        // Bid type 0 hides the winner row. Every other bid type, not only 1, takes
                        // the else branch and shows winner_pool.
                        if (bidType == 0) {
                            costPerWinners = findViewById(R.id.costPerWinnersText);
                            costPerWinnersLabel = findViewById(R.id.costPerWinnerLabel);
                            costPerWinners.setVisibility(View.GONE);
                            costPerWinnersLabel.setVisibility(View.GONE);

                            costPerQuestion = findViewById(R.id.costPerQuestionText);
                            // One decimal place is kept, so 0.25 credits shows as "0.3" followed
                            // by the space_credits text. String.format uses the default locale, so
                            // the decimal separator follows the device language.
                            costPerQuestion.setText(String.format("%.1f%s", creditsPerResponse, getString(R.string.space_credits)));
                            cost = findViewById(R.id.costText);
                            cost.setText(String.format("%d%s", budget, getString(R.string.space_credits)));
                        } else {

                            // A missing winner_pool shows as 0.
                            int winnerPool = MessagingApp.getApplication().getAppSurveyData().optInt("winner_pool");
                            costPerWinners = findViewById(R.id.costPerWinnersText);
                            costPerWinnersLabel = findViewById(R.id.costPerWinnerLabel);
                            costPerWinners.setVisibility(View.VISIBLE);
                            costPerWinnersLabel.setVisibility(View.VISIBLE);
                            costPerWinners.setText(String.valueOf(winnerPool));

                            costPerQuestion = findViewById(R.id.costPerQuestionText);
                            costPerQuestion.setText(String.format("%.1f%s", creditsPerResponse, getString(R.string.space_credits)));
                            cost = findViewById(R.id.costText);
                            cost.setText(String.format("%d%s", budget, getString(R.string.space_credits)));
                        }
                    }

                } else {
                    // This branch handles every process type other than 1 that is present. It
                    // shows no bid or winner rows and derives the total from participants,
                    // per-response credits and question count.
                    bidLayout = findViewById(R.id.bidLayout);
                    bidLayout.setVisibility(View.GONE);
                    costPerWinners = findViewById(R.id.costPerWinnersText);
                    costPerWinnersLabel = findViewById(R.id.costPerWinnerLabel);
                    costPerWinners.setVisibility(View.GONE);
                    costPerWinnersLabel.setVisibility(View.GONE);
                    int participants = MessagingApp.getApplication().getAppSurveyData().optInt(Constants.PARTICIPANT_COUNT);
                    double creditsPerResponse = MessagingApp.getApplication().getAppSurveyData().optDouble("credits_per_response");
                    // Defaults to 1 so that the total still equals participants times credits when
                    // QUESTION_COUNT is missing.
                    int questionNum = 1;

                    try {
                        questionNum = MessagingApp.getApplication().getAppSurveyData().getInt(Constants.QUESTION_COUNT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For example, 100 participants at 0.5 credits per response with 3 questions
                    // gives 100 × 0.5 × 3 = 150.0, shown as "150.0" plus the credits suffix.
                    double budget = participants * creditsPerResponse * (double) questionNum;
                    costPerQuestion = findViewById(R.id.costPerQuestionText);
                    costPerQuestion.setText(String.format("%.1f%s", creditsPerResponse, getString(R.string.space_credits)));
                    cost = findViewById(R.id.costText);
                    cost.setText(String.format("%.1f%s", budget, getString(R.string.space_credits)));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        duration = findViewById(R.id.durationText);
        try {
            // DURATION_NUMBER and DURATION_TYPE must both be present. For example, 3 and type 1
            // shows "3" followed by space_days, and an unknown type shows empty text.
            duration.setText(getDurationText(MessagingApp.getApplication().getAppSurveyData().getInt(Constants.DURATION_NUMBER),
                    MessagingApp.getApplication().getAppSurveyData().getInt(Constants.DURATION_TYPE)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        interestChipRecyclerView = findViewById(R.id.recyclerViewInterest);
        demographicChipRecyclerView = findViewById(R.id.recyclerViewDemoGraphics);

        // Size is not fixed because chips can be removed while the screen is open.
        interestChipRecyclerView.setHasFixedSize(false);
        interestChipRecyclerView.setNestedScrollingEnabled(true);

        demographicChipRecyclerView.setHasFixedSize(false);
        demographicChipRecyclerView.setNestedScrollingEnabled(true);

        ChipsLayoutManager interestChipsManager = ChipsLayoutManager.newBuilder(this)
                .build();

        ChipsLayoutManager demographicChipsManager = ChipsLayoutManager.newBuilder(this)
                .build();

        SmoothLinearLayoutManager interestLinearManager = new SmoothLinearLayoutManager(this);
        // Stacking from the end makes the list fill upward from the bottom edge of the view.
        interestLinearManager.setStackFromEnd(true);

        SmoothLinearLayoutManager demographicLinearManager = new SmoothLinearLayoutManager(this);
        demographicLinearManager.setStackFromEnd(true);

        // Strictly above API 24 both lists use the linear managers. On API 24 and below they use
        // ChipsLayoutManager, which wraps chips onto rows.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            demographicChipRecyclerView.setLayoutManager(demographicLinearManager);
            interestChipRecyclerView.setLayoutManager(interestLinearManager);
        } else {
            demographicChipRecyclerView.setLayoutManager(demographicChipsManager);
            interestChipRecyclerView.setLayoutManager(interestChipsManager);
        }

        // Both lists must exist before the generate methods append to them and before the adapters
        // below are built around them.
        interestList = new ArrayList<>();
        demographicList = new ArrayList<>();

        // When DEMOGRAPHICS_LIST is absent, generateDemographicList is never called, so the list
        // stays empty without the "all" placeholder.
        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.DEMOGRAPHICS_LIST)) {
            try {
                generateDemographicList(MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.INTEREST_LIST)) {
            try {
                // A missing INTEREST_LIST skips generation in the same way, leaving interestList
                // empty.
                generateInterestList(MessagingApp.getApplication().getAppSurveyData().getJSONArray(Constants.INTEREST_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only ad campaigns get a preview card, built from the title and first question. A
        // JSONException while building it leaves the container empty but visible.
        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            try {
                Utils.generateRichCard(mRoot.getContext(), getRichCardModel(), richCardContainer);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // For every other poll type the card container is hidden.
            ViewUtil.hideViews(richCardContainer);
        }

        // With location type 1 or 2, the most specific region stored is shown: city with state and
        // country, then state with country, then country alone, then a free address with its
        // radius. Any other type shows "all locations". For example, stored city, state and
        // country give "City, State, Country".
        if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_TYPE)) {

            try {
                int shareOnAllLocations = MessagingApp.getApplication().getAppSurveyData().getInt(SelectPollLocationFragment.POLL_LOCATION_TYPE);
                locationText = findViewById(R.id.locationText);
                radiusText = findViewById(R.id.radiusText);
                radiusLayout = findViewById(R.id.radiusTextLayout);
                // The radius row stays visible only in the address branch, where the radius text
                // is filled in.
                if (shareOnAllLocations == 1 || shareOnAllLocations == 2) {
                    if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_CITY)) {
                        String city = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_CITY);
                        // The city branch also reads state and country with getString. If either
                        // is missing, it throws and lands in the catch below before any text is
                        // set.
                        String state = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                        String coutry = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                        locationText.setText(String.format("%s, %s, %s", city, state, coutry));
                        radiusLayout.setVisibility(View.GONE);
                    } else if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_STATE)) {
                        String coutry = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                        String state = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                        locationText.setText(String.format("%s, %s", state, coutry));
                        radiusLayout.setVisibility(View.GONE);
                    } else if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_COUNTRY)) {
                        String coutry = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                        locationText.setText(coutry);
                        radiusLayout.setVisibility(View.GONE);
                    } else {
                        // All four keys are read with getString, so a missing latitude or
                        // longitude throws before the address and radius are shown.
                        String latitude = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_LATITUDE);
                        String longitude = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_LONGITUDE);
                        String address = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_ADDRESS);
                        String radius = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_RADIUS);
                        locationText.setText(address);
                        radiusText.setText(radius);
                    }
                } else {
                    locationText.setText(getString(R.string.all_locations));
                    radiusLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Besides the stack trace, location parsing failures are reported to Crashlytics.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        // Interest chips start from interestList and report removals and clicks back through the
        // listener below.
        interestAdapter = new ChipAdapter(this,
                interestList, new ChipUpdatesListener() {

            @Override
            public void removeItem(int position) {
                // The position is used as an index into the stored JSON array, so chip order has
                // to match array order. When only the placeholder chip is shown, the array is
                // empty and getString throws, which the catch absorbs.
                Log.d("SummaryDebug", "removeItem: " + position);
                try {
                    JSONArray interestArray = MessagingApp.getApplication().getAppSurveyData().getJSONArray(Constants.INTEREST_LIST);
                    Log.d("SummaryDebug", "removeItem: " + position);
                    Log.d("SummaryDebug", "removeItem: " + position + " - " + interestArray.getString(position));
                    interestArray.remove(position);
                    // getJSONArray returns the live array, so the removal already changed the
                    // stored data. The put writes the same array back under its key.
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.INTEREST_LIST, interestArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void removeItem(String keyToRemove, String jsonObjectName) {

            }

            @Override
            public void clickItem(int position) {
                // The clicked position is not used. Any interest chip returns step 6 to the caller
                // and closes this screen.
                Intent intent = new Intent();
                intent.putExtra(Constants.Navigation.MOVE_TO, 6);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, new ChipAdapter.Config(1));


        // Demographic chips carry slot numbers in their pairs. Removing one resets the matching
        // key in the shared JSON to its default.
        demographicAdapter = new DemographicChipAdapter(this,
                demographicList, new ChipUpdatesListener() {

            @Override
            public void removeItem(int position) {
                try {
                    // handleDemographicRemoved treats the value it receives as a slot number from
                    // 0 to 11, and other values change nothing.
                    handleDemographicRemoved(position);
                    // After the last chip is gone, the activity restarts itself one second later.
                    // The fresh onCreate then rebuilds the chips from the updated JSON, and the
                    // restart intent carries no "submit" extra, so it does not resubmit.
                    if (demographicAdapter.getItemCount() == 0) {
                        Log.d("suerveyui", "All Removed");
                        // This Handler is bound to the main thread's looper because the listener
                        // runs on the UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SummaryActivity.this, SummaryActivity.class);
                                refresh(intent);
                            }
                        }, 1000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void removeItem(String keyToRemove, String jsonObjectName) {

            }

            @Override
            public void clickItem(int position) {
                // Like interest chips, any demographic chip click ignores its position and returns
                // step 4 to the caller.
                Intent intent = new Intent();
                intent.putExtra(Constants.Navigation.MOVE_TO, 4);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, new DemographicChipAdapter.Config(0));

        interestChipRecyclerView.setAdapter(interestAdapter);
        demographicChipRecyclerView.setAdapter(demographicAdapter);

        // The same dimension is used for both gaps, so chips have equal horizontal and vertical
        // spacing.
        interestChipRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(
                R.dimen.appbar_padding_top),
                getResources().getDimensionPixelOffset(
                        R.dimen.appbar_padding_top)));

        demographicChipRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(
                R.dimen.appbar_padding_top),
                getResources().getDimensionPixelOffset(
                        R.dimen.appbar_padding_top)));

        Button button = findViewById(R.id.submit_poll);
        button.setTypeface(FontManager.getFont(this));
        // Each tap calls createPoll directly and starts a new upload.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPoll();
            }
        });

        try {
            // getBoolean throws when SMS_POLL is missing, leaving isSmsPoll false.
            isSmsPoll = MessagingApp.getApplication().getAppSurveyData().getBoolean(Constants.SMS_POLL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // SMS polls hide the duration and audience rows and use the three-step subtitle. All other
        // polls get the other subtitle, which replaces the one set at the top of onCreate.
        if (isSmsPoll) {
            findViewById(R.id.durationLayout).setVisibility(View.GONE);
            findViewById(R.id.audienceLayout).setVisibility(View.GONE);
            setSubTitle(getString(R.string.step_three_of_three));
        } else {
            setSubTitle(getString(R.string.one_of_eigth));
        }

        TextView pollTypeText = findViewById(R.id.pollTypeText);
        String pollTitle = getString(R.string.sms_poll);

        // Title selection works like this: an SMS poll keeps sms_poll, an ad campaign gets
        // ad_campaign, POLL gets mei_poll and QUIZ gets mei_quiz. Any other type, such as
        // CHAT_BOT, keeps id at sms_poll, so pollTitle is set to the sms_poll text again.
        int id = R.string.sms_poll;
        if (!isSmsPoll) {

            if (!pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                if (pollType.equals(Constants.PollType.POLL))
                    id = R.string.mei_poll;
                else if (pollType.equals(Constants.PollType.QUIZ))
                    id = R.string.mei_quiz;
                pollTitle = getString(id);
            } else {
                id = R.string.ad_campaign;
                pollTitle = getString(id);
            }

        }

        pollTypeText.setText(pollTitle);

        try {
            // The value 8 is stored under "location" before saveAppState runs, so the saved state
            // includes it.
            MessagingApp.getApplication().getAppSurveyData().put("location", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.saveAppState(getApplicationContext());


        // Sending the launch intent through onNewIntent means the "submit" extra is handled both
        // on first launch and when an intent is delivered again.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stays false when the intent has no extras or "submit" is absent or false.
        boolean shouldSubmit = false;

        if (intent.getExtras() != null) {
            if (intent.hasExtra("submit")) {
                if (intent.getBooleanExtra("submit", false))
                    shouldSubmit = true;
            }
        }

        if (shouldSubmit)
            new Handler().postDelayed(this::createPoll, 1000);

    }

    /**
     * Resets one demographic entry in the shared JSON to its Constants.Default value. Slots 1, 2
     * and 8 each reset two keys (range bounds, or value and text). Each branch throws
     * JSONException when DEMOGRAPHICS_LIST is missing, and the caller catches it.
     */
    private void handleDemographicRemoved(int pos) throws JSONException {
        switch (pos) {

            case 0:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.GENDER,
                        Constants.Default.GENDER);
                break;
            case 1:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.MIN_AGE,
                        Constants.Default.MIN_AGE);
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.MAX_AGE,
                        Constants.Default.MAX_AGE);
                break;
            case 2:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.MIN_INCOME,
                        Constants.Default.MIN_INCOME);
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.MAX_INCOME,
                        Constants.Default.MAX_INCOME);
                break;
            case 3:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.SEXUAL,
                        Constants.Default.SEXUAL);
                break;
            case 4:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.ETHNICITY_TEXT,
                        Constants.Default.ETHNICITY_TEXT);
                break;
            case 5:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.POLITICAL,
                        Constants.Default.POLITICAL);
                break;
            case 6:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.EDUCATION,
                        Constants.Default.EDUCATION);
                break;
            case 7:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.OCCUPATION,
                        Constants.Default.OCCUPATION);
                break;
            case 8:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.GEOLOCATION,
                        Constants.Default.GEOLOCATION);
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.GEOLOCATION_TEXT,
                        Constants.Default.GEOLOCATION_TEXT);
                break;

            case 9:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put("marital_status",
                        Constants.Default.MARITAL);
                break;
            case 10:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put("parental_status",
                        Constants.Default.PARENTAL);
                break;
            case 11:
                MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST).put(Constants.LANGUAGE,
                        Constants.Default.LANGUAGE);
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The guidance item is forced onto the action bar instead of the overflow menu.
        getMenuInflater().inflate(R.menu.menu_prev_done, menu);
        MenuItem helpItem = menu.findItem(R.id.guidance);
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar back arrow sets no result, unlike the prev item.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.guidance:
                // The dialog's title and text switch between stream card help for ad campaigns and
                // polling guidance for everything else.
                CADialog dialogFragment = new CADialog();
                dialogFragment.setContext(SummaryActivity.this);
                dialogFragment.setTitle(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                dialogFragment.setMessage(getText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                dialogFragment.setCancelable(true);
                dialogFragment.setPositiveButton(R.string.got_it, view1 -> dialogFragment.dismiss());
                dialogFragment.show();
                return true;
            case R.id.prev:
                // The prev item returns step 1 for SMS polls and step 7 otherwise. setResult has
                // to come before onBackPressed finishes the activity so that the caller receives
                // it.
                Intent intent = new Intent();
                boolean isSmsPoll = false;
                try {
                    isSmsPoll = MessagingApp.getApplication().getAppSurveyData().getBoolean(Constants.SMS_POLL);
                } catch (JSONException ignored) {
                }
                intent.putExtra(Constants.Navigation.MOVE_TO, isSmsPoll ? 1 : 7);
                setResult(RESULT_OK, intent);
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends each array string to interestList without clearing it, then adds the non_added
     * placeholder when nothing was appended.
     */
    void generateInterestList(JSONArray jsonArray) throws JSONException {

        for (int i = 0; i < jsonArray.length(); i++) {
            interestList.add(jsonArray.getString(i));
        }

        if (interestList.size() == 0)
            interestList.add(getString(R.string.non_added));

    }

    /**
     * Builds the preview card from the questionnaire title and the first question only, so the
     * questions array must hold at least one entry. Each answer choice becomes one card action.
     */
    public RichCard getRichCardModel() throws JSONException {
        RichCard richCard = new RichCard();
        final JSONObject appSurveyData = MessagingApp.getApplication().getAppSurveyData();
        final String questionnaireTitle = appSurveyData.getString("questionnaire_title");
        richCard.setTitle(questionnaireTitle);
        final JSONArray questionJsonArray = appSurveyData.getJSONArray(Constants.QUESTION);

        // The anonymous TypeToken subclass keeps the generic element type, so Gson produces
        // QuestionModel objects and not generic maps.
        Type listType = new TypeToken<ArrayList<QuestionModel>>() {}.getType();
        Gson gson = new Gson();
        ArrayList<QuestionModel> questionList = gson.fromJson(questionJsonArray.toString(), listType);
        QuestionModel questionModel = questionList.get(0);

        richCard.setSuccess(true);
        richCard.setContent(questionModel.questionText);
        richCard.setFooter(getString(R.string.community_user));

        String footerActionContentUrl = "https://www.app.example/?utm_source=app.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting";
        richCard.setFooterUrlAction(footerActionContentUrl);
        richCard.setQuery(questionnaireTitle);
        richCard.setLinkThumbnail(questionModel.getPictureInQuestionUrl());

        ArrayList<RichCardsActions> actionsList = new ArrayList<>();
        // Every choice becomes an action labelled with its own text, plus an optional thumbnail.
        // StreamService.extractType decides whether it becomes a compose, dialer or URL action,
        // and a null type leaves it as a plain text action.
        for (ChoiceAnswerModel axis : questionModel.multiChoiceAnswers) {
            RichCardsActions action = new RichCardsActions();
            String answerChoiceText = axis.getAnswerChoiceText();
            action.setTextAction(answerChoiceText);
            action.setThumbnailLink(axis.getPictureInChoiceUrl());

            final RCSActionType actionType = StreamService.extractType(answerChoiceText);


            if (actionType != null) {
                if (actionType.equals(RCSActionType.composeAction)) {
                    final String number = StreamService.extractNumber(answerChoiceText);
                    action.setNumberToMessageAction(number);
                    // The "smsto:" prefix and number are stripped and the first remaining letter
                    // is capitalised. For example, if the number is N, "smsto:N reply now" becomes
                    // "Reply now". A choice with no label text after the number keeps its original
                    // text.
                    if (answerChoiceText.startsWith("smsto:")) {
                        String label = answerChoiceText.replace("smsto:" + number, "").trim();
                        if (!label.isEmpty()) action.setTextAction(capitalize(label));
                    }
                } else if (actionType.equals(RCSActionType.dialerAction)) {
                    final String number = StreamService.extractNumber(answerChoiceText);
                    action.setNumberToCallAction(number);
                    if (answerChoiceText.startsWith("callto:")) {
                        // Same stripping and capitalising for "callto:" dialer choices, with the same
                        // exception for a choice with no label text.
                        String label = answerChoiceText.replace("callto:" + number, "").trim();
                        if (!label.isEmpty()) action.setTextAction(capitalize(label));
                    }

                } else if (actionType.equals(RCSActionType.urlAction)) {
                    // The link comes from MessageUtils.extractLink. A leading "urlto:" together
                    // with that link is removed to form the label, with the same capitalising and
                    // the same keep-original rule for an empty label as the other two action
                    // kinds.
                    final String url = MessageUtils.extractLink(answerChoiceText);
                    action.setUrlToWebAction(MessageUtils.extractLink(answerChoiceText));
                    if (answerChoiceText.startsWith("urlto:")) {
                        String label = answerChoiceText.replace("urlto:" + url, "").trim();
                        if (!label.isEmpty()) action.setTextAction(capitalize(label));
                    }
                }
            }
            actionsList.add(action);
        }

        richCard.setActions(actionsList);
        // Sets the card type string that tags this card as a stream card.
        richCard.setRichCardType("stream_card_type");

        return richCard;
    }

    /**
     * Adds a chip for each demographic that differs from its default or from 0, paired with its
     * slot number. If none differ, it adds one "all" chip with slot -1.
     */
    void generateDemographicList(JSONObject jsonObject) throws JSONException {


        if (jsonObject.getInt(Constants.GENDER) != 0) {
            demographicList.add(new Pair<>(0, getGenderText(jsonObject.getInt(Constants.GENDER))));
        }

        // The age chip appears when either bound differs from its default. For example, min 18 and
        // max 35 give the text "18-35".
        if (jsonObject.getInt(Constants.MIN_AGE) != Constants.Default.MIN_AGE
                || jsonObject.getInt(Constants.MAX_AGE) != Constants.Default.MAX_AGE) {
            demographicList.add(new Pair<>(1, jsonObject.getInt(Constants.MIN_AGE) + "-" + jsonObject.getInt(Constants.MAX_AGE)));
        }

        if (jsonObject.getInt(Constants.MIN_INCOME) != Constants.Default.MIN_INCOME
                || jsonObject.getInt(Constants.MAX_INCOME) != Constants.Default.MAX_INCOME) {
            demographicList.add(new Pair<>(2, Utils.getIncomeText(jsonObject.getInt(Constants.MIN_INCOME), jsonObject.getInt(Constants.MAX_INCOME))));
        }


        // Ethnicity is compared case-insensitively with the localized "all" string, and any other
        // stored text is shown as it stands.
        if (!jsonObject.getString(Constants.ETHNICITY_TEXT).equalsIgnoreCase(getString(R.string.all))) {
            demographicList.add(new Pair<>(4, jsonObject.getString(Constants.ETHNICITY_TEXT)));
        }

        if (jsonObject.getInt(Constants.POLITICAL) != 0) {
            // The stored integer indexes the list from Utils.getSecondPartAsAList directly, so 0
            // is skipped by the check above and the value must be a valid index into that resource
            // array.
            final String political = (String) (Utils.getSecondPartAsAList(this, R.array.political_array).get(jsonObject.getInt(Constants.POLITICAL)));
            demographicList.add(new Pair<>(5, political));
        }

        if (jsonObject.getInt(Constants.EDUCATION) != 0) {
            final String political = (String) (Utils.getSecondPartAsAList(this, R.array.education_array).get(jsonObject.getInt(Constants.EDUCATION)));
            demographicList.add(new Pair<>(6, political));
        }

        if (jsonObject.getInt(Constants.OCCUPATION) != 0) {
            final String political = (String) (Utils.getSecondPartAsAList(this, R.array.occupation_array).get(jsonObject.getInt(Constants.OCCUPATION)));
            demographicList.add(new Pair<>(7, political));
        }

        if (jsonObject.getInt(Constants.GEOLOCATION) != 0) {
            // The geolocation chip shows the stored text rather than a lookup from a resource
            // array.
            demographicList.add(new Pair<>(8, jsonObject.getString(Constants.GEOLOCATION_TEXT)));
        }

        if (jsonObject.getInt("marital_status") != 0) {
            final String maritialStatus = (String) (Utils.getSecondPartAsAList(this, R.array.marital_status).get(jsonObject.getInt("marital_status")));
            demographicList.add(new Pair<>(9, maritialStatus));
        }

        if (jsonObject.getInt("parental_status") != 0) {
            final String parentalStatus = (String) (Utils.getSecondPartAsAList(this, R.array.parental_status).get(jsonObject.getInt("parental_status")));
            demographicList.add(new Pair<>(10, parentalStatus));
        }

        if (jsonObject.getInt(Constants.LANGUAGE) != 0) {
            final String lang = (String) (Utils.getSecondPartAsAList(this, R.array.language_array).get(jsonObject.getInt(Constants.LANGUAGE)));
            demographicList.add(new Pair<>(11, lang));
        }


        if (demographicList.size() == 0)
            demographicList.add(new Pair<>(-1, getString(R.string.all)));
    }

    /**
     * Maps type 0 to hours, 1 to days and 2 to weeks, appending the localized suffix to the
     * number. For example, (2, 2) gives "2" plus space_weeks, and any other type gives an empty
     * string.
     */
    String getDurationText(int number, int type) {
        switch (type) {
            case 0:
                return number + getString(R.string.space_hours);
            case 1:
                return number + getString(R.string.space_days);
            case 2:
                return number + getString(R.string.space_weeks);
        }
        return "";
    }

    /**
     * 1 maps to male, 2 to female, and every other value to "all". generateDemographicList only
     * calls this for nonzero values.
     */
    String getGenderText(int genderType) {
        switch (genderType) {
            case 1:
                return getString(R.string.male);
            case 2:
                return getString(R.string.female);
            default:
                return getString(R.string.all);
        }
    }

    /**
     * Only 1 maps to winner_poll, and every other value reads as a general poll.
     */
    String getBidTypeText(int type) {
        switch (type) {
            case 1:
                return getString(R.string.winner_poll);
            default:
                return getString(R.string.general_poll);
        }
    }

    /**
     * Builds a multipart request from the shared survey JSON and posts it to
     * WebService.CREATE_POLL, showing a progress dialog until one of the callbacks dismisses it.
     */
    private void createPoll() {
        RequestParams requestParams = new RequestParams();
        File jsonQuestions = null;
        try {
            JSONObject params = MessagingApp.getApplication().getAppSurveyData();
            JSONObject questionData = new JSONObject();
            JSONArray questionJsonArray = params.getJSONArray(Constants.QUESTION);
            questionData.put("questions", questionJsonArray);
            // The questions are wrapped as {"questions": [...]} and saved to poll_questions.json,
            // and that file is attached as the json_file part.
            jsonQuestions = com.zenrilor.poll.utils.Utils.saveToLocalMemory(this, "poll_questions.json", questionData);
            requestParams.put("json_file", jsonQuestions, String.valueOf(ContentType.MULTIPART_FORM_DATA));
            requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
            requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            // The SMS_POLL parameter is true only for the CHAT_BOT type; it is not taken from the
            // SMS_POLL flag in the JSON.
            requestParams.put(Constants.SMS_POLL, pollType.equals(Constants.PollType.CHAT_BOT));
            requestParams.put("campaign_type", getCampaignTypeText(pollType));
            requestParams.put("poll_quiz", pollType.equals(Constants.PollType.QUIZ));
            requestParams.put("questionnaire_title", params.getString("questionnaire_title"));
            requestParams.put("minimum_responses_required", params.getInt(Constants.PARTICIPANT_COUNT));
            requestParams.put("credits_per_response", params.getDouble("credits_per_response"));

            // Process type 0 sends a general bid, and 2 sends a general bid plus the subscriber
            // flag from preferences. Any other value sends winner or general from BID_TYPE, plus
            // winner_pool when it is present.
            if (params.has(Constants.POLL_PROCESS_TYPE)) {
                if (params.getInt(Constants.POLL_PROCESS_TYPE) == 0) {
                    requestParams.put("bid_type", "general");
                } else if (params.getInt(Constants.POLL_PROCESS_TYPE) == 2) {
                    requestParams.put("bid_type", "general");
                    requestParams.put("is_subscriber_free_daily_poll", CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER));
                } else {
                    if (params.has(Constants.BID_TYPE)) {
                        requestParams.put("bid_type", (params.getInt(Constants.BID_TYPE) == 0) ? "general" : "winner");
                    }

                    if (params.has("winner_pool")) {
                        requestParams.put("winner_pool", params.getInt("winner_pool"));
                    }
                }

            }


            // Location parameters follow the same most-specific-first choice as the display in
            // onCreate. Types other than 1 or 2 send no location fields, and the coordinate branch
            // sends latitude, longitude and radius but not the address.
            if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_TYPE)) {

                try {
                    int shareOnAllLocations = MessagingApp.getApplication().getAppSurveyData().getInt(SelectPollLocationFragment.POLL_LOCATION_TYPE);

                    if (shareOnAllLocations == 1 || shareOnAllLocations == 2) {
                        if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_CITY)) {
                            String city = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_CITY);
                            String state = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                            String country = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                            requestParams.add(Constants.POLL_LOCATION_CITY, city);
                            requestParams.add(Constants.POLL_LOCATION_STATE, state);
                            requestParams.add(Constants.POLL_LOCATION_COUNTRY, country);
                        } else if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_STATE)) {
                            String country = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                            String state = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_STATE);
                            requestParams.add(Constants.POLL_LOCATION_STATE, state);
                            requestParams.add(Constants.POLL_LOCATION_COUNTRY, country);
                        } else if (MessagingApp.getApplication().getAppSurveyData().has(SelectPollLocationFragment.POLL_LOCATION_COUNTRY)) {
                            String country = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_COUNTRY);
                            requestParams.add(Constants.POLL_LOCATION_COUNTRY, country);
                        } else {
                            String latitude = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_LATITUDE);
                            String longitude = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_LONGITUDE);
                            String radius = MessagingApp.getApplication().getAppSurveyData().getString(SelectPollLocationFragment.POLL_LOCATION_RADIUS);
                            requestParams.add(Constants.POLL_LOCATION_LATITUDE, latitude);
                            requestParams.add(Constants.POLL_LOCATION_LONGITUDE, longitude);
                            requestParams.add(Constants.POLL_LOCATION_RADIUS, radius);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // duration type 0 is hours; type 2 is weeks converted to hours; every other type is
            // sent as days converted to hours
            if (MessagingApp.getApplication().getAppSurveyData().getInt(Constants.DURATION_TYPE) == 0)
                requestParams.put("poll_timelength", params.getInt(Constants.DURATION_NUMBER));
            else if (MessagingApp.getApplication().getAppSurveyData().getInt(Constants.DURATION_TYPE) == 2)
                requestParams.put("poll_timelength", params.getInt(Constants.DURATION_NUMBER) * 24 * 7);
            else
                requestParams.put("poll_timelength", params.getInt(Constants.DURATION_NUMBER) * 24);

            // Age bounds are always sent, even when they are still the defaults.
            requestParams.put("min_age", params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MIN_AGE));
            requestParams.put("max_age", params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MAX_AGE));

            // Gender and the other list-based fields below are sent only when nonzero, as the
            // first part of the resource-array entry at the stored index.
            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.GENDER) != 0)
                requestParams.put("gender", Utils.getFirstPartAsString(this, R.array.gender_array, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.GENDER)));

            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.POLITICAL) != 0)
                requestParams.put("political_party", Utils.getFirstPartAsString(this, R.array.political_array, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.POLITICAL)));

            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.EDUCATION) != 0)
                requestParams.put("education", Utils.getFirstPartAsString(this, R.array.education_array, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.EDUCATION)));

            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.OCCUPATION) != 0)
                requestParams.put("employment_status", Utils.getFirstPartAsString(this, R.array.occupation_array, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.OCCUPATION)));

            // Race is sent in upper case, and only when the text is not the localized "all".
            if (!params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getString(Constants.ETHNICITY_TEXT).equalsIgnoreCase(getString(R.string.all)))
                requestParams.put("race", params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getString(Constants.ETHNICITY_TEXT).toUpperCase());

            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("marital_status") != 0)
                requestParams.put("marital_status", Utils.getFirstPartAsString(this, R.array.marital_status, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("marital_status")));

            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("parental_status") != 0)
                requestParams.put("parental_status", Utils.getFirstPartAsString(this, R.array.parental_status, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt("parental_status")));

            // The minimum income looks up index + 1 while the maximum uses its index as stored.
            // For example, stored 2 and 5 send entries 3 and 5 of household_income.
            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MIN_INCOME) != 0)
                requestParams.put("min_household_income", Utils.getFirstPartAsString(this, R.array.household_income, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MIN_INCOME) + 1));

            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MAX_INCOME) != 0)
                requestParams.put("max_household_income", Utils.getFirstPartAsString(this, R.array.household_income, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.MAX_INCOME)));

            // The language array entry is converted to a code by getLanguageCode before it is
            // sent.
            if (params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.LANGUAGE) != 0)
                requestParams.put("language", com.zenrilor.surveyui.common.Utils.getLanguageCode(
                        Utils.getFirstPartAsString(this, R.array.language_array, params.getJSONObject(Constants.DEMOGRAPHICS_LIST).getInt(Constants.LANGUAGE))));


            // Interests are numbered from 1. For example, ["Sports", "Music"] sends
            // interest_1=Sports and interest_2=Music.
            JSONArray interestArray = params.getJSONArray(Constants.INTEREST_LIST);
            if (interestArray.length() > 0) {
                for (int i = 0; i < interestArray.length(); i++) {
                    requestParams.put("interest_" + (i + 1), interestArray.get(i));
                }
            }

        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
        // An effectively final copy lets both callbacks delete the uploaded file.
        File finalJsonQuestions = jsonQuestions;
        com.zenrilor.messaging.utils.Utils.showProgressDialog(this, getString(R.string.lbl_uploading));
        CACompatActivity.getAsyncHttpClient().post(WebService.CREATE_POLL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body is decoded with the platform default charset. Gson returns null for an
                // empty body, in which case only the dialog is dismissed.
                String res = (response != null) ? new String(response) : "";
                Log.e(TAG, res);
                com.zenrilor.messaging.utils.Utils.dismissProgressDialog();
                CreatePollResponse createPollResponse = new Gson().fromJson(res, CreatePollResponse.class);
                if (createPollResponse != null) {
                    // Only the exact result "SUCCESS" ends the flow. Otherwise the server's error
                    // text is shown and this screen stays open.
                    if ("SUCCESS".equals(createPollResponse.getResult())) {
                        // App state is reset before finishing, so the next survey starts from
                        // empty data.
                        com.zenrilor.surveyui.common.Utils.resetAppState(SummaryActivity.this);
                        deleteFile(finalJsonQuestions);
                        finish();
                        EventBus.getDefault().post(new PollCreatedEvent());
                        Console.toastThemed(getString(R.string.lbl_poll_created_successfully), true, Toast.LENGTH_LONG);
                    } else {
                        Toast.makeText(SummaryActivity.this, createPollResponse.getError(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure the file is removed and the message from ApiErrorUtils is shown, and
                // the activity stays open so the user can tap submit again.
                String errorMessage = new ApiErrorUtils().getErrorMessage(e, statusCode);
                Log.e(TAG, errorMessage);
                com.zenrilor.messaging.utils.Utils.dismissProgressDialog();
                deleteFile(finalJsonQuestions);
                Toast.makeText(SummaryActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps the poll type to the campaign_type value the server receives, and any type not listed
     * also becomes "poll".
     */
    private String getCampaignTypeText(Constants.PollType pollType) {
        if (pollType.equals(Constants.PollType.POLL)) {
            return "poll";
        } else if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            return "campaign";
        } else if (pollType.equals(Constants.PollType.QUIZ)) {
            return "quiz";
        } else if (pollType.equals(Constants.PollType.CHAT_BOT)) {
            return "chatbot";
        }
        return "poll";
    }

    /**
     * Does nothing for a null or missing file, and the result of delete is not checked.
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Restarts this screen with the given intent. Calling overridePendingTransition(0, 0) around
     * finish, together with FLAG_ACTIVITY_NO_ANIMATION, suppresses both the exit and the entry
     * animations.
     */
    public void refresh(Intent intent) {
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);

    }
}
