/*
 * Loads a conversation history from the server, either for the user or for one contact, and
 * collects the records in this list. While records are added it tracks, for each metric, the
 * smallest and largest value seen for both sides, and the per-index getters scale a record against
 * these bounds. For the user's own history, a second request loads UserDetails, and the history
 * handler blocks until that request is done. The history handler calls the listener after setting
 * isFinished.
 */
package com.zenrilor.messaging.crushh.models;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphHistory extends ArrayList<GraphHistoryRecord> {

    /**
     * Bounds used to scale each metric. They start at 0f and updateMinMax only lowers a min or
     * raises a max, so each min stays at most 0 and each max at least 0. Removing records does not
     * narrow them.
     */
    private float maxTextCount = 0f;
    private float minTextCount = 0f;
    private float maxTextLength = 0f;
    private float minTextLength = 0f;
    private float maxEmojiCount = 0f;
    private float minEmojiCount = 0f;
    private float maxQuestionCount = 0f;
    private float minQuestionCount = 0f;
    private float maxInitiationCount = 0f;
    private float minInitiationCount = 0f;
    private float maxResponseScore = 0f;
    private float minResponseScore = 0f;

    /**
     * Set only by the history response handler, just before it calls listener.onSuccess. The
     * details handler can report the same object earlier, so this flag tells whether the records
     * are in.
     */
    private boolean isFinished = false;
	
    private UserDetails userDetails = null;

    public GraphHistory()
    {
    }

    /**
     * Starts the async requests and returns at once with true when the user's own history was
     * requested. Results reach the listener on the handlers' threads, not as the return value.
     */
    public static boolean getGraphHistory(String contactNumber, final GraphHistoryResultsListener listener, boolean isHashedNumber)
    {
        Context context = MessagingApp.getApplication().getApplicationContext();

        final GraphHistory historyObj = new GraphHistory();

        boolean isUserHistory = false;

        // An empty number or one that PhoneNumberUtils.compare matches to TagDataHandler.userPhone
        // selects the user's own history instead of a contact's.
        if(contactNumber.isEmpty() || PhoneNumberUtils.compare(context, contactNumber, TagDataHandler.userPhone))
            isUserHistory = true;

        // Created only for the user's history; the contact path never touches it, so it is safe to
        // leave null there.
        final UserDetails userDetailsObj = isUserHistory ? new UserDetails() : null;
        final boolean userDetailsFlag = isUserHistory;

        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray history;

                // A response with no "history" array fails as a whole: the server's "error" string
                // goes to onFailure(String) when present, otherwise onFailure() is called.
                try {
                    history = response.getJSONArray("history");
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        listener.onFailure(response.getString("error"));
                    } catch (JSONException e1) {
                        listener.onFailure();
                        e1.printStackTrace();
                    }
                    return;
                }
                Gson googleJson = new Gson();
                GraphHistoryRecord record;

                // Each entry is parsed on its own, so one unreadable entry is skipped and the rest
                // are still added. add() also updates the min/max bounds.
                for(int i = 0; i < history.length(); i++)
                {
                    try {
                        record = googleJson.fromJson(String.valueOf(history.get(i)), GraphHistoryRecord.class);
                        historyObj.add(record);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Wait until the user details request has finished
                if(userDetailsFlag)
                {
                    // Polls every second until the details request marks userDetailsObj finished,
                    // on success or failure; an interrupt ends the wait early.
                    while(!userDetailsObj.isFinished()){
                        try {
                            synchronized (this) { this.wait(1000); }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                historyObj.isFinished = true;

                listener.onSuccess(historyObj);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String errorMsg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                listener.onFailure(errorMsg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                String errorMsg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                listener.onFailure(errorMsg);
            }
        };

        RequestParams params = new RequestParams();
        // Both requests send the same identity parameters read from preferences; the contact path
        // also adds contact_number.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        if(isUserHistory)
        {
            // The details request is sent before the history request, and its handlers always call
            // setFinished(true), which is what releases the history handler's wait loop.
            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_USER_DETAILS, params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        JSONArray jsonArray = response.getJSONArray("user_details");
                        Gson googleJson = new Gson();

                        for(int i = 0; i < jsonArray.length(); i++)
                        {
                            try {
                                userDetailsObj.add(googleJson.fromJson(String.valueOf(jsonArray.get(i)), UserDetail.class));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally
                    {
                        // Runs even if parsing failed, so the wait loop always ends. It also
                        // attaches the details and calls listener.onSuccess, so for user history
                        // the listener can receive this object twice, once from each request.
                        userDetailsObj.setFinished(true);

                        historyObj.userDetails = userDetailsObj;

                        listener.onSuccess(historyObj);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Marking the details finished here as well keeps the history handler from
                    // waiting forever after a failed details request.
                    userDetailsObj.setFinished(true);
                    String errorMsg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                    listener.onFailure(errorMsg);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    userDetailsObj.setFinished(true);
                    String errorMsg = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                    listener.onFailure(errorMsg);
                }
            });

            // Its answer waits for the details answer, which comes on the main thread: it is taken on the request's own thread.
            handler.setUsePoolThread(true);
            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_USER_HISTORY, params, handler);
        }
        else {
            // The server is sent only a hash. A number that is not already hashed is first
            // formatted to national form, falling back to the raw number when formatting returns
            // null, so the same contact hashes alike however it was written.
            if(isHashedNumber)
                params.put("contact_number", EncryptUtils.hashThis(contactNumber));
            else
            {
                String formattedNumber = CrushhUtils.formatNumberToNational(contactNumber);
                if(formattedNumber != null)
                    params.put("contact_number", EncryptUtils.hashThis(formattedNumber));
                else
                    params.put("contact_number", EncryptUtils.hashThis(contactNumber));
            }

            CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_CONTACT_HISTORY, params, handler);
        }

        // Lets the caller know whether getUserDetails can be expected to become non-null.
        return isUserHistory;
    }

    /**
     * Callback for getGraphHistory. On success it receives the filled GraphHistory,
     * otherwise one of the failure callbacks is invoked.
     */
    public static abstract class GraphHistoryResultsListener {
        public abstract void onSuccess(GraphHistory history);
        public abstract void onFailure(String message);
        public abstract void onFailure();
    }


    /**
     * Each add path also feeds the new records into updateMinMax, so the bounds always cover every
     * record added through the list API.
     */
    @Override
    public boolean add(GraphHistoryRecord object) {
        boolean add = super.add(object);
        updateMinMax(object);
        return add;
    }

    @Override
    public void add(int location, GraphHistoryRecord object) {
        super.add(location, object);
        updateMinMax(object);
    }

    @Override
    public boolean addAll(Collection<? extends GraphHistoryRecord> collection) {
        boolean addAll = super.addAll(collection);
        for(GraphHistoryRecord record: collection) {
            updateMinMax(record);
        }
        return addAll;
    }

    @Override
    public boolean addAll(int location, Collection<? extends GraphHistoryRecord> collection) {
        boolean addAll = super.addAll(location, collection);
        for(GraphHistoryRecord record: collection) {
            updateMinMax(record);
        }
        return addAll;
    }

    /**
     * For each metric the record's user and contact values are ordered by minMaxVal and then
     * widened against the current bounds by fullCompare, which returns {min, max}.
     */
    private void updateMinMax(GraphHistoryRecord object) {

        float[] newVal = fullCompare(maxTextCount, minTextCount, object.getTextCountMe(), object.getTextCountThem());
        maxTextCount = newVal[1];
        minTextCount = newVal[0];

        newVal = fullCompare(maxTextLength, minTextLength, object.getTextLengthMe(), object.getTextLengthThem());
        maxTextLength = newVal[1];
        minTextLength = newVal[0];

        newVal = fullCompare(maxInitiationCount, minInitiationCount, object.getInitiationMe(), object.getInitiationThem());
        maxInitiationCount = newVal[1];
        minInitiationCount = newVal[0];

        newVal = fullCompare(maxResponseScore, minResponseScore, object.getResponseScoreMe(), object.getResponseScoreThem());
        maxResponseScore = newVal[1];
        minResponseScore = newVal[0];

        newVal = fullCompare(maxQuestionCount, minQuestionCount, object.getQuestionCountMe(), object.getQuestionCountThem());
        maxQuestionCount = newVal[1];
        minQuestionCount = newVal[0];

        newVal = fullCompare(maxEmojiCount, minEmojiCount, object.getEmojiCountMe(), object.getEmojiCountThem());
        maxEmojiCount = newVal[1];
        minEmojiCount = newVal[0];

    }

    private float[] fullCompare(float maxVal, float minVal, float valUser, float valContact) {
        float[] newVal = minMaxVal(valUser, valContact);
        return fullCompare(maxVal, minVal, newVal);
    }

    /**
     * Reuses and returns the given array. Example: bounds min 0, max 8 and new pair {3, 10} give
     * {0, 10}.
     */
    private float[] fullCompare(float maxVal, float minVal, float[] newVal) {
        float[] finalVal = newVal;
        if(minVal < finalVal[0])
            finalVal[0] = minVal;
        if(maxVal > finalVal[1])
            finalVal[1] = maxVal;
        return finalVal;
    }

    /**
     * Each getter scales record i against the bounds gathered so far; all six follow the same
     * contact-versus-user formula in GraphHistoryRecord.
     */
    public float getTextLength(int i)
    {
        return get(i).getAvgTextLengthBalance(minTextLength, maxTextLength);
    }

    public float getTextCount(int i)
    {
        return get(i).getTextCountBalance(minTextCount, maxTextCount);
    }

    public float getEmojiCount(int i)
    {
        return get(i).getEmojiCountBalance(minEmojiCount, maxEmojiCount);
    }

    public float getInitiation(int i)
    {
        return get(i).getInitiation(minInitiationCount, maxInitiationCount);
    }

    public float getQuestionCount(int i)
    {
        return get(i).getQuestionCountBalance(minQuestionCount, maxQuestionCount);
    }

    public float getResponseScore(int i)
    {
        return get(i).getResponseScore(minResponseScore, maxResponseScore);
    }
	
    public UserDetails getUserDetails(){
		return userDetails;
	}

	/**
	 * True only once the details request has succeeded and attached its data; a failed or contact
	 * request leaves it false.
	 */
	public boolean isUserDetails(){
		if(userDetails != null) return true;
		else return false;
	}

    /**
     * Returns a new array {smaller, larger}; equal values go in as {v1, v2}.
     */
    private float[] minMaxVal(float v1, float v2)
    {
        float[] ret = new float[2];
        if(v1 > v2)
        {
            ret[0] = v2;
            ret[1] = v1;
        } else
        {
            ret[0] = v1;
            ret[1] = v2;
        }

        return ret;
    }

    /**
     * Scans in list order and returns the index just before the first record at or after date.
     * With daily timestamps for days 1, 2 and 3 and date = day 2, the result is 0; if the first
     * record already matches, the result is -1; if none does, it is the last index.
     */
    public int getPositionWithDate(Long date)
    {
        for(int i = 0; i < size(); i++)
        {
            Long millis = get(i).getTimestamp();
            if(millis >= date)
                return i-1;
        }
        return size()-1;
    }

    public boolean isFinished() {
        return isFinished;
    }


}
