/*
 * Lets the user pick a server-supplied question and ask it, either about a contact (when the
 * launching intent carries EXTRA_CONTACT_NUMBER) or about the user themself, then animates and
 * shows the answer. onCreate wires the views, loads the question list into the spinner through
 * getAskMeiQuestions and replays any cached answer for the current selection. A tap on the heart
 * runs startAnimation and then processRequest, which calls askMeiQuestion. The server reply races
 * a delayMs timer: whichever finishes second calls gotResults. gotResults draws a percentage donut
 * for a contact, or a name, photo and text for the user, and caches fresh successes. The
 * isRequesting flag blocks a second tap from the time a request starts until gotResults runs.
 */
package com.zenrilor.messaging.crushh.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.AskMeiQuestions;
import com.zenrilor.messaging.crushh.models.AskMeiResponse;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.InsufficientCreditsDialog;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovesMeActivity extends CACompatActivity {

	/**
	 * Holds this activity so that callbacks can reach runOnUiThread and getString through one
	 * reference.
	 */
	private CACompatActivity mContext;
    public static String TAG = LovesMeActivity.class.getSimpleName();
    /**
     * Both the forced-score path and askMeiQuestion post validatePassedDelay after this many
     * milliseconds, so the thinking animation runs for at least five seconds before a normal
     * answer appears.
     */
    private static long delayMs = 5000;  // Request status minimum delay.
    /**
     * These codes are passed to gotResults. ERROR forces the donut to 0 and is never cached. Only
     * RESULT_SUCCESS is written to a cache. RESULT_CACHED replays a stored answer, and on the user
     * path it skips the pop-in animation.
     */
    private static int ERROR = -1;          // result error
    private static int RESULT_SUCCESS = 1;  // result success and not from cache
    private static int RESULT_CACHED = 0;   // result success and from cache
    /**
     * mContactName is cut to its first word in onCreate. Both fields stay null in user mode.
     */
    private String mContactName, mContactNumber;
    private ObjectAnimator heartAnimator;
    private CATextView  pct,
            pctSymbol,
            meiAnswer,
            creditCost,
            meiContactAnswer,
            meiAskAgain,
            questionFooter;
    /**
     * When false, the number is converted with CrushhUtils.formatNumberToNational before hashing.
     * When true, it is hashed exactly as given.
     */
    private boolean isNationalNumber = false;
    private boolean isRequesting = false;        // user tapped and waiting response.
    private boolean requestDelayPassed = false;  // is true once the minimum delay has passed.
    /**
     * Read as a fraction: gotResults multiplies it by 100 for the donut, and getCrushString splits
     * it into bands at 0.25, 0.5 and 0.75.
     */
    private double resultVal = .00;              // result value is not based on user results.
    private String resultString = "";            // display text is not based on users results.
    /**
     * validatePassedDelay reads this only in user mode. In contact mode it uses mContactName
     * instead.
     */
    private String resultContactName = null;     // contact name stored with resultString.
    private boolean isUser = false;              // is this for me or a contact?

    private AvatarView contactPhoto;
    private ImageView heart;
    private BallView heartEffect;


    // UI Elements
    private AppCompatSpinner question;
    private FrameLayout donutLayout;

    /**
     * Builds the screen, picks contact or user mode from the intent, and installs the tap and
     * selection listeners that drive every later request.
     */
    @SuppressLint("CutPasteId")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loves_me);
        findViewById(R.id.app_bar_layout).getRootView().setBackgroundColor(ThemeManager.getBackgroundColor());
		mContext = this;

        // The result defaults to RESULT_CANCELED. Only a successful HTTP reply in askMeiQuestion
        // switches it to RESULT_OK.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        // The presence of a contact number alone selects contact mode. Without it the screen asks
        // questions about the user.
        if(getIntent().hasExtra("EXTRA_CONTACT_NUMBER")){
			final Uri contactUri = getIntent().getParcelableExtra("EXTRA_CONTACT_URI");
            mContactNumber = getIntent().getStringExtra("EXTRA_CONTACT_NUMBER");
            mContactName = getIntent().getStringExtra("EXTRA_CONTACT_NAME");
            isNationalNumber = getIntent().getBooleanExtra("EXTRA_NATIONAL_NUMBER", false);
            // Example: "Ana Lopez" becomes "Ana". A name without spaces is kept whole.
            mContactName = mContactName.split(" ")[0]; //First name only.
            isUser = false;
		} else {
            //Not a contact, we are getting personality profile.
            isUser = true;
        }

        setTitle(getString(R.string.ask_mei));
        showTokenBalance(true, true);
        showBackButton(true);
        showProfileView(false);
        showBallView(false);
        findViewById(R.id.loves_me_content).setBackgroundColor(ThemeManager.getBackgroundColor());

        heartEffect = findViewById(R.id.ball_effect);
        heart = findViewById(R.id.heart);
        meiAskAgain = findViewById(R.id.mei_question_ask_again);
        contactPhoto = findViewById(R.id.contact_photo);
        heart.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        question = findViewById(R.id.mei_question);
        questionFooter = findViewById(R.id.mei_question_footer);
        creditCost = findViewById(R.id.credit_cost);

        // Subscribers never see the credit cost. resetView applies the same check again each time
        // the layout is restored.
        if(CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)){
            creditCost.setVisibility(View.GONE);
        }

        // Installs an empty adapter first, so the spinner already has an adapter while the real
        // list is being fetched.
        swapQuestionList(new ArrayList<>());
        getAskMeiQuestions(isUser);

        // User mode shows the running heartEffect view in place of the pulsing heart. resetView
        // keeps the same split.
        if(isUser){
            heart.setVisibility(View.GONE);
            heartEffect.setVisibility(View.VISIBLE);
            heartEffect.start();
        }
        // Scales the heart to 1.2 over 1100 ms and back, repeating forever. startAnimation cancels
        // this, and resetView restarts it in contact mode.
        heartAnimator = ObjectAnimator.ofPropertyValuesHolder(heart,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f));

        heartAnimator.setDuration(1100);
        heartAnimator.setStartDelay(100);
        heartAnimator.setRepeatCount(ValueAnimator.INFINITE);
        heartAnimator.setRepeatMode(ValueAnimator.REVERSE);
        heartAnimator.start();

        donutLayout = findViewById(R.id.layoutCircle);
        DonutProgress pro = findViewById(R.id.v_circle);

		pct = findViewById(R.id.tv_pct);
        pctSymbol = findViewById(R.id.tv_after_pct);

        meiAnswer = findViewById(R.id.mei_answer);
        meiContactAnswer = findViewById(R.id.mei_contact_name_answer);

        // Set this layout to original look.
        resetView();

        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRequesting is set by askMeiQuestion or the forced path below, and cleared only
                // in gotResults.
                if(isRequesting) return; // No double requests
                requestDelayPassed = false;
                resultString = "";
                resultContactName = null;
                resultVal = 0;
                startAnimation();

                // A forced score from the intent is shown without asking the server.
                if(getIntent().hasExtra("forced_score")){
                    // The fallback 1 applies only when the extra exists but is not a double,
                    // because hasExtra has already been checked.
                    resultVal = getIntent().getDoubleExtra("forced_score", 1);
                    // getCrushString reads resultVal, so resultVal must be assigned first.
                    resultString = getCrushString();
                    // Once delayMs has passed, validatePassedDelay finds resultString non-empty
                    // and shows it with RESULT_SUCCESS.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            validatePassedDelay();
                        }
                    },delayMs);
                    isRequesting = true;

                    return; // Do not continue, no server call.
                }

                processRequest();

            }
        });

        // Taps on heartEffect are forwarded to the heart, so both views share the same
        // duplicate-request guard and forced-score path.
        heartEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heart.callOnClick();
            }
        });

        question.getBackground().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        question.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The cache key differs by mode. In user mode it is the question's description. In
                // contact mode it is the single crush_response stored for the conversation thread,
                // which is the same for every question. A hit is shown through gotResults at once.
                // A miss returns the layout to its starting look.
                boolean isCached = isUser ? getCachedContact(getSelectedQuestion().getQuestionDescription()) : getCachedCrush();

                if(!isCached) {
                    resetView();
                }

                // Adjust the cost for the question.
                if(parent.getSelectedItem() instanceof AskMeiQuestions){
                    double tempPrice = ((AskMeiQuestions) parent.getSelectedItem()).getQuestionCost();
                    // Example: a cost of 1.5 is shown as 2 with the plural suffix, since 1.5 > 1.
                    // A cost of exactly 1 is shown as 1 with no suffix.
                    int displayCost = (int)Math.ceil(tempPrice);
                    String formatPlural = tempPrice > 1 ? getString(R.string.plural_for_credit) : "";
                    creditCost.setText(String.format(getString(R.string._credits_), String.valueOf(displayCost), formatPlural));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fetches the question list. The heart and heartEffect stay disabled until a success callback
     * re-enables them. The failure callbacks leave them disabled and offer a retry instead.
     */
    private void getAskMeiQuestions(boolean isUser) {

        heart.setEnabled(false);
        heartEffect.setEnabled(false);

        showProgressDialog();

        RequestParams params = new RequestParams();
        // The hashed and encrypted user ids are sent together. Requests from askMeiQuestion carry
        // the same pair.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        if(!isUser) {
            if (!isNationalNumber) {
                // The contact number is sent only as a hash, normalised to national form first
                // unless the intent said it already is national.
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(mContactNumber)));
            } else {
                params.put("contact_number", EncryptUtils.hashThis(mContactNumber));
            }
        }

		Log.d(TAG, "Params passed: "+params.toString());



        // A JSON array reply is the question list. A JSON object reply is handled only when it
        // carries an "error" key. Either failure overload shows an indefinite snackbar whose Retry
        // calls this method again.
        getAsyncHttpClient2().get(APIConstants.GET_ASK_MEI_QUESTIONS, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                dismissProgressDialog();
                heart.setEnabled(true);
                heartEffect.setEnabled(true);

                if(response != null){
                    Log.d(TAG, response.toString());

                    ArrayList<AskMeiQuestions> askMeiQuestions = getQuestionsFromResponse(response);

                    swapQuestionList(askMeiQuestions);

                    // After the swap, the spinner's selection is the first question, and its cost
                    // fills the credit label in the same way as onItemSelected.
                    double tempPrice = ((AskMeiQuestions) question.getSelectedItem()).getQuestionCost();
                    int displayCost = (int)Math.ceil(tempPrice);
                    String formatPlural = tempPrice > 1 ? getString(R.string.plural_for_credit) : "";
                    creditCost.setText(String.format(getString(R.string._credits_), String.valueOf(displayCost), formatPlural));

					// Replays a stored answer for the initially selected question, so a returning
					// user sees it without paying again.
					boolean isSetup = isUser ? getCachedContact(getSelectedQuestion().getQuestionDescription()) : getCachedCrush();

					if(isSetup) {

                        heartEffect.clearAnimation();
                        // Puts heartEffect above the ask-again label. Subtracting translationY
                        // gives the view's untranslated position. Example: label y 800, height 40
                        // gives 780. Untranslated heartEffect y is 400 with height 300, and 300 /
                        // 1.5 = 200. So moveTo = 780 - 400 - 200 = 180. gotResults uses the same
                        // formula with an animation, while here the shift is applied at once.
                        float moveTo = (meiAskAgain.getY() - (meiAskAgain.getHeight()/2.0f)) - (heartEffect.getY() - heartEffect.getTranslationY()) - (heartEffect.getHeight() / 1.5f);
                        heartEffect.setScaleX(0.5f);
                        heartEffect.setScaleY(0.5f);
                        heartEffect.setTranslationY(moveTo);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                dismissProgressDialog();
                heart.setEnabled(true);
                heartEffect.setEnabled(true);

                if(response != null){

                    Log.d(TAG, response.toString());

                    //General error from a get request.
                    if(response.has("error")){
                        resultVal = 0;
                        AskMeiResponse askMeiResponse = new AskMeiResponse();
                        try {
                            askMeiResponse.setDisplayText(response.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        gotResults(askMeiResponse, ERROR);
                        WebService.contactNotFound(response, CrushhUtils.formatNumberToNational(mContactNumber));
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The error text comes from ApiErrorUtils using the throwable and the status code.
                // It is logged and shown in the snackbar.
                String userFriendlyError = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
				Log.d(TAG, "Failed Ask Mei Questions -> "+userFriendlyError);
                dismissProgressDialog();

                Snackbar errorSB = Snackbar.make(heartEffect, userFriendlyError, Snackbar.LENGTH_INDEFINITE);
                errorSB.setAction(mContext.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getAskMeiQuestions(isUser);
                    }
                });

                errorSB.show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                String userFriendlyError = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                Log.d(TAG, "Failed Ask Mei Questions -> "+userFriendlyError);
                dismissProgressDialog();

                Snackbar errorSB = Snackbar.make(heartEffect, userFriendlyError, Snackbar.LENGTH_INDEFINITE);
                errorSB.setAction(mContext.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getAskMeiQuestions(isUser);
                    }
                });

                errorSB.show();

            }
        });
    }

    /**
     * Turns each array element into an AskMeiQuestions with Gson. Elements whose text contains
     * "error": are only logged. Elements that throw JSONException are reported to Crashlytics and
     * skipped. An empty array returns an empty list.
     */
    public static ArrayList<AskMeiQuestions> getQuestionsFromResponse(JSONArray response) {

        ArrayList<AskMeiQuestions> askMeiQuestions = new ArrayList<>();

        Gson gson = new Gson();

        for(int i = 0; i < response.length(); i++){
            try {
                // This is a plain substring test on the element's JSON text, not a key lookup.
                if(!response.get(i).toString().contains("\"error\":")) {
                    askMeiQuestions.add(gson.fromJson(response.get(i).toString(), AskMeiQuestions.class));
                }else
                {
                    Log.d(TAG, "Ask Mei Questions Error -> "+response.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return askMeiQuestions;
    }

    /**
     * Contact mode only. It finds the SMS thread for the number, where -1 means none, and reads
     * the crush_response JSON saved by cacheCrushScore. On a hit it restores resultVal and calls
     * gotResults with RESULT_CACHED, so the answer is not written back.
     */
    private boolean getCachedCrush() {
        if(isUser){
            return false;
        }
        long threadId = Utils.getThreadId(mContext, mContactNumber);
        if(threadId != -1){
            ConversationPrefsHelper prefsHelper = new ConversationPrefsHelper(this, threadId);
            String responseJson = prefsHelper.getConversationPrefs().getString("crush_response", "");

            if(!responseJson.isEmpty()) {
                AskMeiResponse askMeiResponse;
                askMeiResponse = new Gson().fromJson(responseJson, AskMeiResponse.class);
                resultVal = askMeiResponse.getCrushPercent();
                gotResults(askMeiResponse, RESULT_CACHED);
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.personality, menu);
		return true;
	}

    /**
     * Restores the layout shown before a question is asked. It hides the donut, answers, photo and
     * ask-again label, and moves the heart and heartEffect back to their resting place and scale.
     * It runs through runOnUiThread, so it is safe to call from network callbacks.
     */
    private void resetView(){

        mContext.runOnUiThread(() -> {

            donutLayout.animate().alpha(0).scaleX(0).scaleY(0).setDuration(300).start();
            heartEffect.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(450).start();
            heart.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(900).start();
            creditCost.animate().translationY(0).alpha(1).setDuration(500).start();

            // Credit cost visibility is checked again on every reset, so it follows the current
            // subscriber flag.
            if(CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)){
                creditCost.setVisibility(View.GONE);
            } else {
                creditCost.setVisibility(View.VISIBLE);
            }

            meiAskAgain.setVisibility(View.GONE);
            meiContactAnswer.setVisibility(View.GONE);
            meiAnswer.setVisibility(View.GONE);
            contactPhoto.setVisibility(View.GONE);
            questionFooter.setVisibility(View.VISIBLE);
            questionFooter.setAlpha(1);

            if(!isUser) {
                heartAnimator.start();
                heart.setVisibility(View.VISIBLE);
                heartEffect.setVisibility(View.GONE);
            } else {
                heart.setVisibility(View.GONE);
                heartEffect.setVisibility(View.VISIBLE);
            }

            // The line-1 animation started by startAnimation is stopped here and in gotResults.
            heartEffect.stopLine1Animation();
        });
    }

    /**
     * Switches to the thinking state. Because this runs on the UI thread, resetView's own
     * runOnUiThread call runs immediately, so its resets land before the animations below.
     */
    private void startAnimation(){
        mContext.runOnUiThread(() -> {

            // Restart the previous view.
            resetView();

            heartAnimator.cancel();
            heartEffect.startLine1Animation();
            heartEffect.startLine2Animation();
            // Slides the cost label to the y position of center_content while fading it out.
            // resetView slides it back.
            creditCost.animate().translationY((findViewById(R.id.center_content).getY()) - creditCost.getY()).alpha(0).setDuration(900).start();
            heart.animate().scaleX(0.33f).scaleY(0.33f).setDuration(700).start();

            // The spinner is locked while a request is open, so the selected question cannot
            // change before the reply. gotResults re-enables it.
            question.setEnabled(false);

            // Shows heartEffect after 200 ms. start() is called here only in contact mode, because
            // user mode already started heartEffect in onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    heartEffect.setVisibility(View.VISIBLE);
                    if(!isUser) {
                        heartEffect.start();
                    }
                }
            }, 200);
        });
    }

    /**
     * User mode only. It reads the JSON that cacheResult stored in default shared preferences
     * under the question's description, and replays it with RESULT_CACHED. Null and empty strings
     * both count as a miss.
     */
    public boolean getCachedContact (String questionDescription) {

        if(!isUser){
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String questionResult = prefs.getString(questionDescription, null);
        if(questionResult != null && !questionResult.isEmpty()) {
            AskMeiResponse askMeiResponse = new Gson().fromJson(questionResult, AskMeiResponse.class);
            gotResults(askMeiResponse, RESULT_CACHED);
            return true;
        }

        return false;
    }

    /**
     * A second save under the same description replaces the first. apply() writes in the
     * background.
     */
    private void cacheResult(String questionDescription, String json){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(questionDescription, json).apply();
    }

    /**
     * Subscribers ask at once. Other users first go through WebService.forceUserUpload and ask
     * only from its success callbacks. askMeiQuestion checks the current looper because it can be
     * reached from those callbacks.
     */
    private void processRequest(){
        if (isRequesting) return;

        if (CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
            askMeiQuestion(true);
        } else {

            WebService.forceUserUpload(new IAPIResponseListener() {
                @Override
                public void onSuccess(String response) {
                    askMeiQuestion(false);
                }

                @Override
                public void onSuccess(String response, List<String> types) {
                    askMeiQuestion(false);
                }

                @Override
                public void onFailure(String error) {
                    // The upload error is shown as a long toast on the UI thread.
                    runOnUiThread(() -> Console.toastThemed(error, true, Toast.LENGTH_LONG));
                }

                @Override
                public void onProgress(long totalSize, long current) {

                }
            });
        }
    }

	/**
	 * Sends the selected question, marks the request open, and starts the minimum-delay timer
	 * alongside the HTTP call. isSubscriber decides whether the credit balance is refreshed after
	 * a reply.
	 */
	private void askMeiQuestion(boolean isSubscriber) {

        isRequesting = true;

		RequestParams params = new RequestParams();
		params.add("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.add("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
		// The question id comes from the spinner's current item, which stays fixed because
		// startAnimation disabled the spinner.
		params.add("question_id", String.valueOf(getSelectedQuestion().getQuestionId()));

        String url = APIConstants.ASK_MEI_A_QUESTION;

        if(!isUser) {
            if (!isNationalNumber) {
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(mContactNumber)));
            } else {
                params.put("contact_number", EncryptUtils.hashThis(mContactNumber));
            }
        }

        // The timer and the request run together. See the handling at requestDelayPassed below for
        // how they meet.
        new Handler(getMainLooper()).postDelayed(() -> validatePassedDelay(), delayMs);

        // On a thread other than the main looper the synchronous client is used, so the request
        // runs on the calling thread.
        AsyncHttpClient client = (Looper.myLooper() != Looper.getMainLooper()) ? getSyncHttpClient2() : getAsyncHttpClient2();
		Log.d(TAG, "Params passed: "+params.toString());
		client.get(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

                // Non-subscribers get their balance refreshed, labelled by level, on every
                // successful HTTP reply, including ones that carry an error.
                if(!isSubscriber) {
                    mContext.runOnUiThread(() -> updateTransactionBalance((isUser ? "Ask Mei User Level" : "Ask Mei Contact Level")));
                }

                // RESULT_OK is set whenever the server answered, even with an error object.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
				// The parsing and view updates are posted to the main looper, because this
				// callback may run on another thread.
				new Handler(getMainLooper()).post(() -> {

                    try {

                        // Server errors are shown at once as ERROR and do not wait for the minimum
                        // delay.
                        if(response.has("error")) {
                            resultVal = 0;
                            AskMeiResponse askMeiResponse = new AskMeiResponse();
                            askMeiResponse.setDisplayText(response.getString("error"));
                            gotResults(askMeiResponse, ERROR);

                            // An error whose text contains the localised credits string opens the
                            // insufficient-credits dialog. A rewarded-video success then refreshes
                            // the balance.
                            if(response.getString("error").contains(getString(R.string.credits))){

                                InsufficientCreditsDialog insufficientCreditsDialog = new InsufficientCreditsDialog(LovesMeActivity.this);

                                insufficientCreditsDialog.loadAd();
                                insufficientCreditsDialog.showInsufficientDialog();
                                insufficientCreditsDialog.addListener(new GeneralResponseListener(){
                                    @Override
                                    public void onSuccess(String response) {
                                        updateTransactionBalance("Ask Mei Rewarded Videos");
                                    }

                                    @Override
                                    public void onFailure(String error) {

                                    }
                                });
                            }

                        } else {

                            AskMeiResponse askMeiResponse = new Gson().fromJson(response.toString(), AskMeiResponse.class);

                            // If the timer has already fired, the answer is shown now. Otherwise
                            // it is parked in the result fields for validatePassedDelay. Example:
                            // a reply at 2 s is stored and shown at 5 s. A reply at 7 s finds the
                            // 5 s timer already past, with nothing shown yet, so it is shown here.
                            if (requestDelayPassed) {

                                if(!isUser){
                                    resultVal = askMeiResponse.getCrushPercent();
                                }

                                gotResults(askMeiResponse, RESULT_SUCCESS);
                            } else {
                                if(!isUser){
                                    resultVal = askMeiResponse.getCrushPercent();
                                }
                                resultContactName = askMeiResponse.getContactName();
                                resultString = askMeiResponse.getDisplayText();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                });
				
			}

            @Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Transport failures zero resultVal and show the friendly message as an ERROR
				// result on the UI thread, without waiting for the delay.
				String userFriendlyError = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
				resultVal = 0;
                AskMeiResponse askMeiResponse = new AskMeiResponse();
                askMeiResponse.setDisplayText(userFriendlyError);
				mContext.runOnUiThread(() -> gotResults(askMeiResponse, ERROR));
			}

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                String userFriendlyError = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                resultVal = 0;
                AskMeiResponse askMeiResponse = new AskMeiResponse();
                askMeiResponse.setDisplayText(userFriendlyError);
                mContext.runOnUiThread(() -> gotResults(askMeiResponse, ERROR));
            }
        });
	}

	/**
	 * Reads through the adapter's getItem, which CustomArrayAdapter serves directly from its list.
	 */
	private AskMeiQuestions getSelectedQuestion(){
        return ((AskMeiQuestions)question.getAdapter().getItem(question.getSelectedItemPosition()));
    }
	
	/**
	 * Replaces the adapter instead of changing the list in place. Dropdown rows use the platform
	 * spinner dropdown layout through getDropDownView.
	 */
	public void swapQuestionList(ArrayList<AskMeiQuestions> arrayList){
		CustomArrayAdapter<AskMeiQuestions> adapter =
                new CustomArrayAdapter<>
                        (this,
                                android.R.layout.simple_spinner_dropdown_item,
                                arrayList);
		question.setAdapter(adapter);
	}

    /**
     * Always marks the delay as passed. If a reply has already been parked in resultString, it is
     * rebuilt into a response and shown. An empty resultString means the reply has not arrived
     * yet, and askMeiQuestion will show it directly.
     */
    private void validatePassedDelay(){
        requestDelayPassed = true;
        if(!resultString.isEmpty()){
            AskMeiResponse askMeiResponse = new AskMeiResponse();
            // In user mode the name is the one the server returned. In contact mode it is the
            // contact's first name from the intent.
            askMeiResponse.setContactName(isUser ? resultContactName : mContactName);
            askMeiResponse.setDisplayText(resultString);
            askMeiResponse.setCrushPercent((float)resultVal);
            gotResults(askMeiResponse, RESULT_SUCCESS);
        }
    }

    /**
     * Builds the sentence for a forced score from a shared prefix, the contact's first name and a
     * suffix picked by band. Example: 0.6 is not below 0.5 but is below 0.75, so it gets the
     * "likely" suffix. Exactly 0.75 falls to the "very likely" suffix.
     */
    private String getCrushString(){
        String isUserLoved;
        if(resultVal < .25){
            isUserLoved = getString(R.string.based_on_conversations_with_space_contact)+mContactName+getString(R.string.it_seems_very_unlikely);
        } else if(resultVal < .5){
            isUserLoved = getString(R.string.based_on_conversations_with_space_contact)+mContactName+getString(R.string.space_it_seems_there_is_a_small_chance);
        } else if(resultVal < .75){
            isUserLoved = getString(R.string.based_on_conversations_with_space_contact)+mContactName+getString(R.string.space_it_seems_likely);
        } else {
            isUserLoved = getString(R.string.based_on_conversations_with_space_contact)+mContactName+getString(R.string.space_it_seems_very_likely);
        }
        return isUserLoved;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a finished answer and reopens the screen for another question. It clears isRequesting,
     * re-enables the spinner, shrinks heartEffect up to the ask-again label, then renders either
     * the contact donut or the user's name, photo and text.
     */
    public void gotResults(final AskMeiResponse askMeiResponse, final int resultCode){

        isRequesting = false;

        heartEffect.stopLine1Animation();
        heartEffect.setVisibility(View.VISIBLE);
        heartEffect.start();

        meiAskAgain.setVisibility(View.VISIBLE);

        // The 100 ms wait lets the ask-again label, which has just been made visible, be laid out
        // before its y position and height are read. The formula matches the one in
        // getAskMeiQuestions.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                float moveTo = (meiAskAgain.getY() - (meiAskAgain.getHeight()/2.0f)) - (heartEffect.getY() - heartEffect.getTranslationY()) - (heartEffect.getHeight() / 1.5f);
                heartEffect.animate().translationY(moveTo).scaleX(0.5f).scaleY(0.5f).setDuration(500).start();
            }
        }, 100);

        questionFooter.animate().alpha(0).setDuration(250).start();
        question.setEnabled(true);
        heart.setVisibility(View.GONE);
        creditCost.setVisibility(View.GONE);

        // Only a fresh success is written to the thread cache. Cached replays and errors are not.
        if(!isUser){
            /*Assess non user information */

            if(resultCode == RESULT_SUCCESS) {
                cacheCrushScore(askMeiResponse);
            }
            donutLayout.setVisibility(View.VISIBLE);
            donutLayout.setAlpha(0);
            donutLayout.setScaleX(.7f);
            donutLayout.setScaleY(.7f);
            donutLayout.animate().alpha(1f).scaleX(1).scaleY(1).setDuration(300).setStartDelay(300).start();

            // The cast drops the fraction. Example: 0.739 gives 73, and the fill then runs for 73
            // × 45 = 3285 ms. An ERROR result shows 0 with a zero-length animation.
            int progressPercent = (int) (resultVal * 100);

            progressPercent = (resultCode == ERROR) ? 0 : progressPercent;

            pct.setTextSize(Units.dpToPx(getApplicationContext(), 13));
            pctSymbol.setTextSize(Units.dpToPx(getApplicationContext(), 12));

            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(findViewById(R.id.v_circle), "progress", 0, progressPercent);
            progressAnimator.setDuration((resultCode == ERROR) ? 0 : progressPercent * 45).setStartDelay(300);
            progressAnimator.setInterpolator(new DecelerateInterpolator(2.5f));

            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // The answer text appears only if no new request began while the donut was
                    // filling. A new tap leaves the old text unshown.
                    if (!isRequesting) {
                        meiAnswer.setText(Html
                                .fromHtml(askMeiResponse.getDisplayText()));

                        meiAnswer.setVisibility(View.VISIBLE);
                        meiAnswer.setAlpha(0f);
                        meiAnswer.animate().alpha(1).setDuration(200).start();

                        donutLayout.animate().scaleX(1.4f).scaleY(1.4f).setDuration(250).setStartDelay(0).start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            progressAnimator.start();

        } else {
            /*Assess user information like profiles*/

            if(resultCode == RESULT_SUCCESS) {
                cacheResult(getSelectedQuestion().getQuestionDescription(), new Gson().toJson(askMeiResponse, AskMeiResponse.class));
            }

            meiContactAnswer.setText(askMeiResponse.getContactName());
            meiContactAnswer.setVisibility(View.VISIBLE);
            if(resultCode != ERROR) {
                contactPhoto.setContactName(askMeiResponse.getContactName());
            } else {
                // An error shows a "?" avatar in place of a contact name.
                contactPhoto.setContactName("?");
            }
            contactPhoto.setVisibility(View.VISIBLE);

            // Replayed cached answers appear in place without the scale-and-fade pop-in.
            if(resultCode != RESULT_CACHED) {
                meiContactAnswer.setAlpha(0f);
                meiContactAnswer.setScaleX(.4f);
                meiContactAnswer.setScaleY(.4f);
                meiContactAnswer.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(300).setDuration(200).start();

                contactPhoto.setAlpha(0f);
                contactPhoto.setScaleX(.4f);
                contactPhoto.setScaleY(.4f);
                contactPhoto.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(300).setDuration(200).start();
            }

            if(resultCode != ERROR) {

                meiAnswer.setText(Html
                        .fromHtml(askMeiResponse.getDisplayText()));

                meiAnswer.setVisibility(View.VISIBLE);
                meiAnswer.setAlpha(0f);

                meiAnswer.animate().alpha(1).setStartDelay(300).setDuration(200).start();

            } else {
                // An error is shown as a toast, and 4 s later resetView returns the screen to its
                // starting state.
                Console.toastThemed(askMeiResponse.getDisplayText(), true, (int)TimeUnit.SECONDS.toMillis(5));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetView();
                    }
                }, 4000);
            }
        }
    }

    /**
     * Stores one crush response per conversation thread, so a newer success replaces the older
     * one. A number with no thread (-1) is not cached.
     */
    private void cacheCrushScore(AskMeiResponse askMeiResponse) {
        long threadId = Utils.getThreadId(this, mContactNumber);
        if(threadId != -1){
            ConversationPrefsHelper prefsHelper = new ConversationPrefsHelper(this, threadId);
            prefsHelper.getConversationPrefs().edit().putString("crush_response"
                                            , new Gson().toJson(askMeiResponse, AskMeiResponse.class)).apply();
        }
    }

	/**
	 * Spinner adapter that keeps its own reference to the list it was given, and renders
	 * AskMeiQuestions items from their HTML question text in theme colours.
	 */
	static class CustomArrayAdapter<T> extends ArrayAdapter<T> {

		private final Context context;
		private final List<T> items;
		
		static class ViewHolder { CATextView textView;	}  
        
		CustomArrayAdapter(Context context, int resource, List<T> list) {
		    super(context, resource, 0, list);
		    this.context = context;
		    this.items = list;
		}
		  
		@NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            View rowView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder viewHolder;

            // New rows are inflated from view_spinner_item with a ViewHolder in the tag. Recycled
            // rows reuse the holder, so findViewById runs once per row view.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                rowView = inflater.inflate(R.layout.view_spinner_item, parent, false);

                // Configure the view holder
                viewHolder.textView = rowView.findViewById(R.id.text1);

                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // Fill data

            viewHolder.textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

            // Question items show their HTML-rendered question text. Any other item type falls
            // back to toString.
            if(items.get(position) instanceof AskMeiQuestions){
                viewHolder.textView.setText(Html.fromHtml(((AskMeiQuestions)items.get(position)).getQuestionText()));

            } else {
                viewHolder.textView.setText(items.get(position).toString());
            }

            return rowView;
        }

        @Override
		public int getCount() {
			return super.getCount();
		}
		  
		@Override
		public T getItem(int position) {
		    // Reads from the stored list, which getSelectedQuestion depends on.
		    return items.get(position);
		}
		  
		@NonNull
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows come from the base adapter inflating the resource passed to the
            // constructor. Background, font, text and colour are then replaced to match the theme.
            View view = super.getView(position, convertView, parent);
            view.setBackgroundColor(ThemeManager.getBackgroundColor());
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setTypeface(FontManager.getFont(context));

            if(items.get(position) instanceof AskMeiQuestions){
                textView.setText(Html.fromHtml(((AskMeiQuestions)items.get(position)).getQuestionText()));

            } else {
                textView.setText(items.get(position).toString());
            }

			textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
		    return view;
		}

	}

}
