/*
 * A multi-step poll-creation wizard: eight fragment pages sit in a pager that cannot be swiped,
 * and the user moves between them through next() and onBackPressed(). Both methods skip pages
 * according to the poll type, the SMS flag and the process type, which they read from the
 * application's shared survey JSON. That JSON is the state everything shares: the activity and its
 * pages write choices into it, updateValues() reads the flags back, and the current page index is
 * saved there under "location" so a later launch can resume. The summary screen is opened for
 * result with request code 99 and can send back a page to return to. setDefaultOrSaved() copies
 * saved preferences into the survey JSON, onNewIntent() can prefill a single question from intent
 * extras, and a PollCreatedEvent on the event bus closes the activity.
 */
package com.zenrilor.surveyui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.surveyui.PollCreatedEvent;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Utils;
import com.zenrilor.surveyui.fragments.CreateQuestionsFragment;
import com.zenrilor.surveyui.fragments.PollTypeFragment;
import com.zenrilor.surveyui.fragments.SelectAudienceFragment;
import com.zenrilor.surveyui.fragments.SelectDemographicsFragment;
import com.zenrilor.surveyui.fragments.SelectDurationFragment;
import com.zenrilor.surveyui.fragments.SelectInterestFragment;
import com.zenrilor.surveyui.fragments.SelectPollLocationFragment;
import com.zenrilor.surveyui.fragments.SelectPollProcessTypeFragment;
import com.zenrilor.surveyui.models.QuestionModel;
import com.zenrilor.surveyui.views.CustomViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyCreatorActivity extends CACompatActivity {

    /**
     * Bound by ButterKnife in onCreate; its background is then tinted with the theme's background
     * colour.
     */
    @BindView(R.id.root)
    View mRoot;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    public CustomViewPager mViewPager;
    /**
     * Stays AD_CAMPAIGN only until the first updateValues() call. onBackPressed, next() and the
     * title of page 1 all compare against it.
     */
    private Constants.PollType pollType = Constants.PollType.AD_CAMPAIGN;
    /**
     * Cached copies of flags held in the survey JSON, refreshed by updateValues(); isFreeDailyPoll
     * is true only when the process type is 2.
     */
    boolean isFreeDailyPoll, isSmsType;
    /**
     * Static, so it outlives this activity instance. onNewIntent sets it from the "heldLong"
     * extra, and when it is true the page subtitle counts from 1 and gets a larger total.
     */
    public static boolean heldLong = false;

    /**
     * Re-reads the flags every time it is called, so values that the fragments have just written
     * take effect on the next scroll or next(). A missing process type reads as 0 and a missing
     * SMS flag as false, which clears both flags. The poll type is cast straight back from the
     * stored object because onNewIntent puts the enum value itself under that key.
     */
    public void updateValues() {
        this.isFreeDailyPoll = MessagingApp.getApplication().getAppSurveyData().optInt(Constants.POLL_PROCESS_TYPE) == 2 ? true : false;
        this.isSmsType = MessagingApp.getApplication().getAppSurveyData().optBoolean( Constants.SMS_POLL ) ;
        this.pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().opt(Constants.POLL_TYPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_creator);
        showBackButton(true);
        ButterKnife.bind(this);
        setTitle(R.string.title_activity_survey_creator);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Registration is needed for onPollCreatedEvent to be delivered and is paired with the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this);
        Utils.resetAppState(this);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        // With swiping off, pages change only through next(), onBackPressed or a MOVE_TO result,
        // so the page-skipping rules cannot be bypassed.
        mViewPager.setSwipeable(false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE; once a page change settles, the soft
                // keyboard is hidden so it does not stay up over the new page.
                if(state ==0){
                    ((InputMethodManager) Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
                } }

            // Called repeatedly while a page scrolls, so the flags, title and subtitle are
            // refreshed from the current survey JSON. Example: with heldLong false at position 3,
            // the subtitle is "3", the separator string, then "8"; with heldLong true at position
            // 1 of an SMS poll, it is "2", the separator, then "3".
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateValues();
                setTitle(mSectionsPagerAdapter.getPageTitle(position));
                setSubTitle((heldLong ? position+1 :position) + getString(R.string.space_of_space) + (heldLong ? (isSmsType ? 3 : mSectionsPagerAdapter.getCount() + 1) : mSectionsPagerAdapter.getCount()));
            }
            // Saves the page index under "location" and persists app state, so onCreate can reopen
            // the wizard on this page.
            public void onPageSelected (int position){
                try {
                    MessagingApp.getApplication().getAppSurveyData().put("location", mViewPager.getCurrentItem());
                    Utils.saveAppState(getApplicationContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } );
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps one neighbour page on each side alive; under the adapter's behaviour only the
        // visible page is resumed.
        mViewPager.setOffscreenPageLimit(1);
        // Runs the same setup as a re-delivered intent (page 0, titles, prefilled question). It
        // must come after setAdapter because it calls setCurrentItem and may call next().
        onNewIntent( getIntent() );
        showTokenBalance(false,false);

        // Runs after onNewIntent, so a saved index overrides the page 0 that onNewIntent just set.
        // Indexes 0 to 7 are actual pages; anything larger means the wizard had gone past the last
        // page, so the summary is opened instead.
        if(MessagingApp.getApplication().getAppSurveyData().has( "location" )){
            Log.d("surveyui", "Yes Location");
            try{
                int location = MessagingApp.getApplication().getAppSurveyData().getInt( "location" );
                Log.d("surveyui", "Yes Location "+location);

                if(location <= 7) {
                    mViewPager.setCurrentItem( location );
                } else {
                    startActivityForResult( new Intent(SurveyCreatorActivity.this, SummaryActivity.class) , 99);
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        } else {
            Log.d("surveyui", "No Location");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * The menu is inflated from a resource, and true is returned so it is shown.
     */
    @Override public boolean onCreateOptionsMenu( android.view.Menu menu) {getMenuInflater().inflate(R.menu.menu_survey_creator, menu);return true;}
    /**
     * The toolbar's up arrow goes through onBackPressed, so it follows the same page-skipping
     * rules as the system back key.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {int id = item.getItemId();if (id == android.R.id.home) {onBackPressed();return true;}return super.onOptionsItemSelected(item);}

    /**
     * Undoes the jumps made by next(), using the flags as last cached by updateValues(). Page 0
     * leaves the activity. Page 2 hides the token balance and goes to page 1. Page 4 goes back two
     * pages to 2 for a free daily poll, because next() jumped from 2 to 4. Page 3 goes back two
     * pages to 1 for an AD_CAMPAIGN poll, because next() jumped from 1 to 3. Every other page
     * steps back one.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else if (mViewPager.getCurrentItem() == 2) {
            showTokenBalance(false,false);
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else if (mViewPager.getCurrentItem() == 4) {
            if (this.isFreeDailyPoll) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 2);
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        } else if (mViewPager.getCurrentItem() == 3) {
            if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 2);
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }


    /**
     * The flags are refreshed first so that choices just made on the current page decide where it
     * goes. The checks run in order, so the first match wins.
     */
    public void next() {
        Log.d("DEBUG", mViewPager.getCurrentItem() + " ");
        updateValues();
        if (mViewPager.getCurrentItem() == 8) {
            Log.d("ramiz", "next: ");
        } else if (mViewPager.getCurrentItem() == 7) {
            startActivityForResult(new Intent(SurveyCreatorActivity.this, SummaryActivity.class)
                    , 99);
        }
        else if(mViewPager.getCurrentItem() ==1 && isSmsType){
            startActivityForResult(new Intent(SurveyCreatorActivity.this, SummaryActivity.class)
                    , 99);
        }
        else if (mViewPager.getCurrentItem() == 1 && pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            try {
                MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_PROCESS_TYPE, 0 );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 2);
        } else if (mViewPager.getCurrentItem() == 2 && isFreeDailyPoll) {
            try {
                MessagingApp.getApplication().getAppSurveyData().put( Constants.PARTICIPANT_COUNT,20 );
                MessagingApp.getApplication().getAppSurveyData().put( "credits_per_response",1d );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 2);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Fills the survey JSON from saved preferences and then opens the summary with request code
     * 99; when go_to_summary is true the intent also carries "submit" set to true.
     */
    public void goLast(boolean go_to_summary){
        setDefaultOrSaved();
        Intent intent = new Intent(SurveyCreatorActivity.this, SummaryActivity.class);
        if(go_to_summary){
            intent.putExtra("submit", true);
        }
        startActivityForResult(intent, 99);
    }


    /**
     * Only a RESULT_OK reply to request 99 that carries MOVE_TO moves the pager, to the page index
     * that the summary returned.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 99 && resultCode == RESULT_OK){
            if(data.hasExtra(Constants.Navigation.MOVE_TO)){
                mViewPager.setCurrentItem(data.getIntExtra(Constants.Navigation.MOVE_TO, 0));
            }
        }
        // Every result, whatever its request code, is also passed to the static
        // CreateQuestionsFragment instance.
        CreateQuestionsFragment.fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * EventBus calls this on the posting thread by default; receiving the event ends the wizard.
     */
    @Subscribe
    public void onPollCreatedEvent(PollCreatedEvent e) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no event reaches an activity that is being
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Copies every saved poll preference into the survey JSON so that the summary can be shown
     * without going through the pages. Each group of keys has its own try block, so one failing
     * group does not stop the later ones.
     */
    public void setDefaultOrSaved(){

        try {
            MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_PROCESS_TYPE, CAPreferences.getInt(CAPreference.SAVED_POLL_PROCESS_TYPE));
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        // Process type 0 pays a fixed amount per response. The values are written only if the
        // token balance covers credits per response × responses × questions. Example: 2 × 50 × 3 =
        // 300 against a balance of "450.75", which is read as 450, so it passes.
        if (CAPreferences.getInt(CAPreference.SAVED_POLL_PROCESS_TYPE) == 0) {
            int questions_counter = 1;
            try{ questions_counter = MessagingApp.getApplication().getAppSurveyData().getInt(Constants.QUESTION_COUNT);
            } catch ( JSONException e ) { e.printStackTrace(); }

            int value_per_credit = CAPreferences.getInt(CAPreference.SAVED_POLL_CREDITS_PER_RESPONSE);
            int number_responses = CAPreferences.getInt(CAPreference.SAVED_POLL_QTY_RESPONSES_REQUIRED);
            int my_credits = 0;
            // A balance of "-" means it is not known yet: a refresh is requested and my_credits
            // stays 0, so the check passes only when the required total is 0 or less.
            if(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).equalsIgnoreCase("-")){
                updateTokenBalance();
            } else {
                my_credits = Integer.parseInt(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).split("\\.")[0]);
            }

            if(my_credits >= (value_per_credit * number_responses * questions_counter)){
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.PARTICIPANT_COUNT, number_responses);
                    MessagingApp.getApplication().getAppSurveyData().put("credits_per_response", value_per_credit);
                } catch ( JSONException e ) { e.printStackTrace(); }
            }
        } else {
            // A question count missing from the survey JSON throws, and the count keeps its
            // default of 1.
            int questions_counter = 1;
            try{ questions_counter = MessagingApp.getApplication().getAppSurveyData().getInt(Constants.QUESTION_COUNT);
            } catch ( JSONException e ) { e.printStackTrace(); }

            int total_audience_required = CAPreferences.getInt(CAPreference.SAVED_POLL_QTY_RESPONSES_REQUIRED);
            int bidding_type = CAPreferences.getInt(CAPreference.SAVED_POLL_BID_TYPE);
            // The saved budget goes through SelectAudienceFragment.getBudgetRealValue before it is
            // used.
            int budget = SelectAudienceFragment.getBudgetRealValue(CAPreferences.getInt(CAPreference.SAVED_POLL_CREDITS_BUDGET));
            int percentage_winner = CAPreferences.getInt(CAPreference.SAVED_POLL_PERCENTAGE_WINNER_GET);
            int winner_pool = 0;
            // A winner pool exists only for a non-zero bid type, and the cast truncates it.
            // Example: a budget of 1000 at 10% gives a pool of 100.
            if(bidding_type != 0){
                winner_pool = (int) (budget*percentage_winner/100f);
            }


            // What is left after the pool is spread over every response to every question.
            // Example: (1000 − 100) / (100 × 3) = 3.0. A zero divisor gives infinity or NaN, which
            // JSONObject.put rejects with a JSONException, so only the keys written before
            // credits_per_response are kept.
            double value_of_each_credit_used = (budget-winner_pool)*1.0 ;
            value_of_each_credit_used = value_of_each_credit_used/(total_audience_required * questions_counter);

            int my_credits = 0;
            if(!CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).equalsIgnoreCase("-")){
                my_credits = Integer.parseInt(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).split("\\.")[0]);
            }

            // Here only the budget itself has to be covered by the balance; an unknown "-" balance
            // counts as 0.
            if(my_credits >= budget){
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.PARTICIPANT_COUNT, total_audience_required);
                    MessagingApp.getApplication().getAppSurveyData().put("credits_per_response", value_of_each_credit_used);
                    MessagingApp.getApplication().getAppSurveyData().put("winner_pool",winner_pool );
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.BID_TYPE, bidding_type);
                    MessagingApp.getApplication().getAppSurveyData().put("poll_credit_budget", CAPreferences.getInt(CAPreference.SAVED_POLL_CREDITS_BUDGET));
                    MessagingApp.getApplication().getAppSurveyData().put("poll_percentage_winner_get", percentage_winner);
                } catch ( JSONException e ) { e.printStackTrace(); }
            }

        }

        // The saved demographics string is parsed as a JSON object; if parsing fails, the key is
        // left as it was.
        try {
            JSONObject demographic_json = new JSONObject(CAPreferences.getString(CAPreference.POLL_SAVED_DEMOGRAPHIC_LIST));
            MessagingApp.getApplication().getAppSurveyData().put(Constants.DEMOGRAPHICS_LIST, demographic_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // capture location data
        try {
            // The location type is always copied, but details are copied only for types 1 and 2.
            // JSON failures in this block are also reported to Crashlytics.
            MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_TYPE, CAPreferences.getInt(CAPreference.POLL_SAVED_LOCATION_TYPE));

            if(CAPreferences.getInt(CAPreference.POLL_SAVED_LOCATION_TYPE)== 1 || CAPreferences.getInt(CAPreference.POLL_SAVED_LOCATION_TYPE)== 2){

                // A city-or-larger area is stored by name. The country flag is checked first, then
                // state, then city, and each level also includes the levels above it.
                if(CAPreferences.getBoolean(CAPreference.POLL_SAVED_LOCATION_CITY_OR_LARGER)){

                    if(CAPreferences.getBoolean(CAPreference.POLL_SAVED_LOCATION_IS_COUNTRY)){
                        MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_COUNTRY, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_COUNTRY));
                    } else if(CAPreferences.getBoolean(CAPreference.POLL_SAVED_LOCATION_IS_STATE)){
                        MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_STATE, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_STATE));
                        MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_COUNTRY, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_COUNTRY));
                    } else if(CAPreferences.getBoolean(CAPreference.POLL_SAVED_LOCATION_IS_CITY)){
                        MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_CITY, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_CITY));
                        MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_STATE, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_STATE));
                        MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_COUNTRY, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_COUNTRY));
                    }
                } else {
                    // Otherwise the area is a radius around a point, and latitude, longitude and
                    // address are copied as strings.
                    MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_RADIUS, CAPreferences.getInt(CAPreference.POLL_SAVED_LOCATION_RADIUS));
                    MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_LATITUDE, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_LATITUDE));
                    MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_LONGITUDE, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_LONGITUDE));
                    MessagingApp.getApplication().getAppSurveyData().put(SelectPollLocationFragment.POLL_LOCATION_ADDRESS, CAPreferences.getString(CAPreference.POLL_SAVED_LOCATION_ADDRESS));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // capture interest data
        String interest_list = CAPreferences.getString(CAPreference.POLL_SAVED_INTEREST_LIST);
        try {
            // The saved interest list is parsed as a JSON array; if parsing fails, the key keeps
            // its earlier value.
            JSONArray interest_json = new JSONArray(interest_list);
            MessagingApp.getApplication().getAppSurveyData().put(Constants.INTEREST_LIST, interest_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // capture duration data
        try {
            // Duration type and number are copied as saved integers.
            MessagingApp.getApplication().getAppSurveyData().put(Constants.DURATION_TYPE, CAPreferences.getInt(CAPreference.POLL_SAVED_DURATION_TYPE));
            MessagingApp.getApplication().getAppSurveyData().put(Constants.DURATION_NUMBER, CAPreferences.getInt(CAPreference.POLL_SAVED_DURATION_NUMBER));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every intent, including the first one passed in from onCreate, resets the wizard to page 0
     * with fixed title and subtitle strings before its extras are applied.
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
        mViewPager.setCurrentItem(0);
        setSubTitle(getString( R.string.one_of_eigth ));
        setTitle(getString(R.string.poll_type));

        if ( intent.getExtras() != null) {
            // With no extras at all, the else branch below clears heldLong instead.
            heldLong = intent.hasExtra("heldLong") && intent.getBooleanExtra("heldLong", false);

            // A non-empty question text, with or without a picture, becomes a single-question
            // array with question count 1 and an empty questionnaire title.
            boolean has_poll_question = intent.hasExtra("campaign_poll_question") && !Objects.requireNonNull(intent.getStringExtra("campaign_poll_question")).isEmpty();
            if (has_poll_question) {
                String questionText = intent.getStringExtra("campaign_poll_question");
                if(intent.hasExtra("campaign_poll_question_picture") && !Objects.requireNonNull(intent.getParcelableExtra("campaign_poll_question_picture")).toString().isEmpty() ) {
                    Uri picture = intent.getParcelableExtra("campaign_poll_question_picture");
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION_COUNT, 1);
                        // If getQuestionJSON returns null, JSONObject.put removes the QUESTION key
                        // instead of storing a value.
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION, getQuestionJSON( questionText, picture));
                        MessagingApp.getApplication().getAppSurveyData().put( "questionnaire_title", "");
                    } catch ( JSONException e ) { e.printStackTrace(); }
                } else {
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION_COUNT, 1);
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION, getQuestionJSON( questionText));
                        MessagingApp.getApplication().getAppSurveyData().put( "questionnaire_title", "");
                    } catch ( JSONException e ) { e.printStackTrace(); }
                }
            } else if (intent.hasExtra("campaign_poll_question_picture") && !Objects.requireNonNull(intent.getParcelableExtra("campaign_poll_question_picture")).toString().isEmpty() ) {
                // A picture without any text still yields one question, with empty text.
                Uri picture = intent.getParcelableExtra("campaign_poll_question_picture");
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION_COUNT, 1);
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION, getQuestionJSON( "", picture));
                    MessagingApp.getApplication().getAppSurveyData().put( "questionnaire_title", "");
                } catch ( JSONException e ) { e.printStackTrace(); }
            }

            // A stream card forces the AD_CAMPAIGN type and calls next(). From page 0 none of
            // next()'s special cases match, so it moves to page 1.
            if (intent.getBooleanExtra("stream_card", false)) {
                try {
                    MessagingApp.getApplication().getAppSurveyData().put( Constants.POLL_TYPE, Constants.PollType.AD_CAMPAIGN);
                } catch ( JSONException e ) { e.printStackTrace(); }
                next();
            }

        } else {
            heldLong = false;
        }


    }


    /**
     * Builds a one-element array with a question whose part carries the picture bytes, its name
     * and its MIME type. It returns null when the content is empty, cannot be read into memory, or
     * reads as null or zero bytes.
     */
    JSONArray getQuestionJSON(String questionText, Uri uri) {
        JSONArray questionJSONArray = new JSONArray();
        ArrayList<QuestionModel> questions = new ArrayList<>();
        QuestionModel questionModel = new QuestionModel();
        questionModel.setQuestionText(questionText);
        Content content = ContentUtils.getContentFromUri(uri);

        // Empty content is closed here because the try/finally that closes it in all other cases
        // has not been entered yet.
        if (content.getContentSize() == 0L) {
            content.close();
            return null;
        }
        try{
        Parts part = new Parts();
        // If an IOException is thrown, data keeps this empty array, and the length check below
        // then returns null.
        byte[] data = new byte[0];
        //catch OutOfMemoryError when the image is too large to load
        try {
            data = content.getData();
        }catch(OutOfMemoryError memError){
            memError.printStackTrace();
            Console.toastThemed(MessagingApp.getApplication().getApplicationContext().getString(R.string.data_memory_failure),true, 0);
            return null;
        } catch ( IOException e ) { e.printStackTrace(); }
        // A toast is shown for null data, but zero-length data returns null without one.
        if (data == null) {
            Console.toastThemed(MessagingApp.getApplication().getApplicationContext().getString(R.string.error_processing_data), true, 0);
            return null;
        }
        if (data.length == 0)
            return null;

        part.setMediaPart(data);
        // Without a display name, the part is named after the major MIME type plus the current
        // time in milliseconds, for example "image_" followed by that number for "image/jpeg".
        if (content.getDisplayName() != null)
            part.setPartName(content.getDisplayName());
        else
            part.setPartName(content.getType().split("/")[0] + "_" + System.currentTimeMillis());
        part.setPartType(content.getType());

        questionModel.setPart(part);
        questionModel.setHasPictureInQuestion(true);
        }finally {
            // Closes the content on every path once reading has started, including the early
            // returns above.
            content.close();
        }
        // Set outside the try block, after the content has been closed.
        questionModel.setPictureInQuestionUrl(uri.toString());
        questions.add(questionModel);
        for (QuestionModel QModel : questions) {
            if(QModel != null)
                questionJSONArray.put(QModel.toJSON());
        }
        return questionJSONArray;
    }

    /**
     * Text-only version: builds the same one-element array shape, but the question has no part.
     */
    JSONArray getQuestionJSON(String questionText) {
        JSONArray questionJSONArray = new JSONArray();
        ArrayList<QuestionModel> questions = new ArrayList<>();
        QuestionModel questionModel = new QuestionModel();
        questionModel.setQuestionText(questionText);
        questions.add(questionModel);
        for (QuestionModel QModel : questions) {
            if(QModel != null)
                questionJSONArray.put(QModel.toJSON());
        }
        return questionJSONArray;
    }



    /**
     * Maps the eight fixed positions to the wizard's fragments. FragmentPagerAdapter calls getItem
     * only when no fragment already exists for a position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            // Only the page on screen is moved to the resumed state; its offscreen neighbours stay
            // started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return PollTypeFragment.newInstance();
                case 1: return CreateQuestionsFragment.newInstance();
                case 2: return SelectPollProcessTypeFragment.newInstance();
                case 3: return SelectAudienceFragment.newInstance();
                case 4: return SelectDemographicsFragment.newInstance();
                case 5: return SelectPollLocationFragment.newInstance();
                case 6: return SelectInterestFragment.newInstance();
                case 7: return SelectDurationFragment.newInstance();
                default: return CreateQuestionsFragment.newInstance();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position){
                case 0 : return getString(R.string.poll_type);
                case 1: return (pollType.equals(Constants.PollType.AD_CAMPAIGN)?
                        getString(R.string.create_card):
                        getString(R.string.create_questionnaire) );
                case 2 : return getString(R.string.select_poll_process);
                case 3 : return getString(R.string.select_audience);
                case 4 : return getString(R.string.select_demographics);
                case 5 : return getString(R.string.select_location);
                case 6 : return getString(R.string.select_interest);
                case 7:  return getString(R.string.select_duration);
                default: return super.getPageTitle(position);
            }
        }

        /**
         * The fixed count of 8 is what the subtitle uses as its total when heldLong is false.
         */
        @Override
        public int getCount() {
            return 8;
        }
    }

    /**
     * Results for request 1147 go to the static location fragment instance, but only if one
     * exists; all others go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1147:
                // forwarded to the location fragment when it exists
                if (SelectPollLocationFragment.getInstance() != null) {
                    SelectPollLocationFragment.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

}
