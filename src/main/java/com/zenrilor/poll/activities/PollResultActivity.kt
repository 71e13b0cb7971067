/*
 * Shows the summary of one poll. onCreate reads a PollItem and a moderation flag from the
 * launching Intent. fetchPollDetails then requests the poll's results, or its moderation view, and
 * passes the parsed PollResult to setData, which adds demographic rows and a RecyclerView of
 * questions. For SMS-type polls, extra controls show the follower count, open a message thread to
 * subscribers, and load copyable text through fetchPollTweet. When moderating, three buttons post
 * an approve, test-approve or reject decision through approvePoll, approveTest and rejectPoll.
 * Every request reads pollItem, so none may run before onCreate sets it.
 */
package com.zenrilor.poll.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R.id
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAEditText
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollResultQuestionsAdapter
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

/**
 * The launching Intent must carry a Serializable PollItem under "poll_item" and may carry a
 * Boolean under "moderating". The cast in onCreate throws if "poll_item" is missing or holds
 * another type.
 */
class PollResultActivity : CACompatActivity() {
    /**
     * Log tag built from the class's simple name at runtime.
     */
    internal val TAG = PollResultActivity::class.java.simpleName

    /* PROPERTIES */
    private lateinit var pollItem: PollItem
    /**
     * Read from the Intent in onCreate and false when absent. It selects the moderation endpoint
     * in fetchPollDetails and decides whether the moderation panel and its buttons are wired up.
     */
    var isModerating = false

    /**
     * Order matters here: pollItem and isModerating must be assigned before fetchPollDetails runs,
     * because that method reads both to choose the endpoint and build the parameters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_result)

        setTitle(R.string.survey_summary)
        showBackButton(true)
        showTokenBalance(false, false)

        // A plain cast, so a null or mistyped extra throws here instead of failing later in a
        // request.
        pollItem = intent.getSerializableExtra("poll_item") as PollItem
        isModerating = intent.getBooleanExtra("moderating", false)

        fetchPollDetails()

        // The callback ignores the key it receives and reads the current colours from ThemeManager
        // each time it runs. It repaints only the root background and the poll_tweet text.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this) { key ->
            findViewById<RelativeLayout>(id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
            findViewById<MAEditText>(id.poll_tweet).setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }
    }

    /**
     * Always puts "moderating" as false, so a screen opened through launch never shows the
     * moderation panel. A moderation screen needs an Intent built elsewhere with that extra set to
     * true.
     */
    fun launch(context: CACompatActivity, pollItem: PollItem, refreshWithoutAnimation: Boolean) {
        val intent = Intent(context, PollResultActivity::class.java)
        intent.putExtra("poll_item", pollItem)
        intent.putExtra("moderating", false)
        // Suppresses the transition when the caller is only reopening the screen to refresh it.
        if (refreshWithoutAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        context.startActivity(intent)
    }

    /**
     * Shows the spinner, sets SMS control visibility from pollItem, then issues one GET. On
     * success it parses PollResult, wires moderation buttons if needed, calls setData, and updates
     * SMS controls and text. On failure it only hides the spinner and logs.
     */
    private fun fetchPollDetails() {
        // Hides the list and demographics until the request ends; both callbacks call
        // hideProgressBar to reverse this.
        showProgressBar()

        val params = RequestParams()
        // The same identity pair is sent by every request here, alongside poll_id from pollItem.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("filetype", "json")
        params.put("poll_id", pollItem.pollId)

        // SMS controls appear only for SMS polls whose status is exactly "open" or "closed". The
        // match is case-sensitive, unlike the ignoreCase check in setData; any other status hides
        // them.
        if(pollItem.isSmsType && ("open" == pollItem.status || "closed" == pollItem.status)){
            // Made visible here, but this file only ever enables it, in onSuccess when
            // followerCount is above zero; nothing here disables it.
            findViewById<AppCompatButton>(id.sms_followers).visibility = View.VISIBLE
            findViewById<MAEditText>(id.poll_tweet).background.setColorFilter(
                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
            )
            findViewById<CATextView>(id.follower_count).visibility = View.VISIBLE
        }
        else{
            findViewById<AppCompatButton>(id.sms_followers).visibility = View.GONE
            findViewById<CATextView>(id.follower_count).visibility = View.GONE
        }

        // Both endpoints take the same parameters; only the URL differs between viewing and
        // moderating.
        var url = WebService.GET_POLL_RESULTS
        if(isModerating){
            url = WebService.GET_POLL_MODERATION
        }
        getAsyncHttpClient2().get(url, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                hideProgressBar()
                Log.d(TAG, "fetchPollDetails -> Success")
                // A null body leaves the screen with the spinner hidden and nothing filled in.
                if (response != null) {
                    // Gson maps the JSON keys onto PollResult fields by name; keys that match no
                    // field are ignored.
                    val pollResult = Gson().fromJson(response.toString(), PollResult::class.java)
                    // The flag is copied onto the result before setData, so the adapter built
                    // there receives it with the rest of the data.
                    if (isModerating){
                        pollResult.isModerating = true
                        val moderationPanel = findViewById<LinearLayout>(id.moderation_panel)
                        moderationPanel.visibility = View.VISIBLE

                        // The approve request is sent only from the dialog's positive button;
                        // CANCEL does nothing.
                        findViewById<AppCompatButton>(id.accept_poll).setOnClickListener {
                            val approveDialog = CADialog().apply {
                                setContext(this@PollResultActivity)
                                setTitle("Accept Poll?")
                                setMessage("You are about to send this poll out to the public. Are you sure?")
                                setPositiveButton("APPROVE") {
                                    approvePoll()
                                }

                                setNegativeButton("CANCEL") {}
                            }
                            approveDialog.show()
                        }

                        // Same confirm-then-send pattern as accept_poll, but the positive button
                        // calls approveTest.
                        findViewById<AppCompatButton>(id.accept_test).setOnClickListener {
                            val approveDialog = CADialog().apply {
                                setContext(this@PollResultActivity)
                                setTitle("Send Poll to test devices?")
                                setMessage("You are about to send this poll to internal test phones. Are you sure?")
                                setPositiveButton("APPROVE TEST") {
                                    approveTest()
                                }

                                setNegativeButton("CANCEL") {}
                            }
                            approveDialog.show()
                        }

                        // Builds a vertical layout with a label and a text field for the reason.
                        // The field's text is read only when REJECT is pressed, so an empty field
                        // sends an empty rejection_reason.
                        findViewById<AppCompatButton>(id.reject_poll).setOnClickListener {
                            val dialog = CADialog()

                            val layout = LinearLayout(this@PollResultActivity)
                            val textView = CATextView(this@PollResultActivity)
                            textView.text = "Reason for Rejection"
                            textView.setType(0)

                            val disapproveReason = MAEditText(this@PollResultActivity)
                            layout.addView(textView)
                            layout.addView(disapproveReason)
                            layout.orientation = LinearLayout.VERTICAL
                            dialog.setContext(this@PollResultActivity)
                            dialog.setTitle("Reject Poll")
                            dialog.setCustomView(layout)
                            dialog.setPositiveButton("REJECT"){
                                rejectPoll(disapproveReason.text.toString())
                            }
                            dialog.setNegativeButton("CANCEL"){}
                            dialog.show()
                            // layoutParams is non-null here because addView gave the field default
                            // LinearLayout params. Setting MATCH_PARENT width stretches the input
                            // across the dialog.
                            disapproveReason.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

                        }
                    }
                    // Runs in both modes after the moderation wiring. If the result carries an
                    // error, setData returns early, but the SMS listener, follower count and
                    // fetchPollTweet below still run.
                    setData(pollResult)

                    // The listener is set on every success, but the button is visible only in the
                    // open/closed SMS case above. The address is built by prefixing pollId with a
                    // fixed string.
                    findViewById<AppCompatButton>(id.sms_followers).setOnClickListener{
                        val MessageListIntent = Intent(this@PollResultActivity, MessageListActivity::class.java)
                        MessageListIntent.putExtra("addresses", arrayOf("+858${pollItem.pollId}"))
                        MessageListIntent.putExtra("thread_name", "Poll ${pollItem.title} Subscribers")
                        startActivity(MessageListIntent)
                    }

                    // With followerCount 0 the button's enabled state is left unchanged. The label
                    // is still written, for example "Followers: 12".
                    if(pollItem.isSmsType) {
                        if (pollResult.followerCount > 0)
                            findViewById<AppCompatButton>(id.sms_followers).isEnabled = true
                        findViewById<CATextView>(id.follower_count).text = "Followers: ${pollResult.followerCount}"
                    }
                    // fetchPollTweet returns at once unless the poll is SMS-type and its status is
                    // exactly "open".
                    fetchPollTweet()
                }

            }

            // response may be null here; concatenating a null reference in Kotlin yields the text
            // "null" rather than throwing.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)
                hideProgressBar()
                ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "fetchPollDetails -> Fail -> " + response.toString())
            }
        })
    }

    /**
     * Posts a "reject" decision with the given reason to the moderation endpoint. No spinner is
     * shown, and the outcome reaches the user only as a toast.
     */
    internal fun rejectPoll(rejectionReason: String){
        val url = WebService.SET_POLL_MODERATION
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("poll_id", pollItem.pollId)
        params.put("decision", "reject")
        params.put("rejection_reason", rejectionReason)
        getAsyncHttpClient2().post(url, params, object: JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                // A null body produces no toast, so the user gets no feedback in that case.
                if (response != null) {
                    when {
                        // Looks for a "result" key, and is checked before "error", so a response
                        // holding both shows only the result. A response holding neither shows no
                        // toast at all.
                        response.has("result") -> {
                            val msg = response.getString("result")
                            if (msg.isBlank()) {
                                Toast.makeText(applicationContext,
                                    "Rejection seemed successful, but error getting result. Check with backend",
                                    Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                        // Matches the text "error" anywhere in the serialized JSON, keys and
                        // values alike, not only a top-level key.
                        response.toString().contains("error") -> {
                            val msg = response.getString("error")
                            if (msg.isBlank()) {
                                Toast.makeText(applicationContext,
                                    "Unknown error, please use backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)
                Toast.makeText(applicationContext, "Failure reaching the server, " +
                        "please try again", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Same request and response handling as rejectPoll, but sends the "approve_and_open_test"
     * decision and no reason.
     */
    internal fun approveTest(){
        val url = WebService.SET_POLL_MODERATION
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("poll_id", pollItem.pollId)
        params.put("decision", "approve_and_open_test")
        getAsyncHttpClient2().post(url, params, object: JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                if (response != null) {
                    when {
                        // A present but blank "result" gets a fixed toast, so the user still sees
                        // that the call returned.
                        response.has("result") -> {
                            val msg = response.getString("result")
                            if (msg.isBlank()) {
                                Toast.makeText(applicationContext,
                                    "Approval seemed successful, but error getting result. Check with backend",
                                    Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                        response.toString().contains("error") -> {
                            val msg = response.getString("error")
                            if (msg.isBlank()) {
                                Toast.makeText(applicationContext,
                                    "Unknown error, please use backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)
                Toast.makeText(applicationContext, "Failure reaching the server, " +
                        "please try again", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Same shape as approveTest, but sends the "approve_and_open" decision. Its blank-result toast
     * text is identical to approveTest's.
     */
    internal fun approvePoll(){
        val url = WebService.SET_POLL_MODERATION
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("poll_id", pollItem.pollId)
        params.put("decision", "approve_and_open")
        getAsyncHttpClient2().post(url, params, object: JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                if (response != null) {
                    when {
                        response.has("result") -> {
                            val msg = response.getString("result")
                            if (msg.isBlank()) {
                                Toast.makeText(applicationContext,
                                    "Approval seemed successful, but error getting result. Check with backend",
                                    Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                        response.toString().contains("error") -> {
                            val msg = response.getString("error")
                            if (msg.isBlank()) {
                                Toast.makeText(applicationContext,
                                    "Unknown error, please use backend", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)
                Toast.makeText(applicationContext, "Failure reaching the server, " +
                        "please try again", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Both guards must pass: status exactly "open", case-sensitive, and an SMS-type poll.
     * Otherwise the call has no effect.
     */
    internal fun fetchPollTweet(){
        if("open" != pollItem.status)
            return
        if(!pollItem.isSmsType)
            return
        // The field is shown before the request. If the request fails, it stays visible, because
        // onFailure only hides it on the catch path in onSuccess.
        findViewById<MAEditText>(id.poll_tweet).visibility = View.VISIBLE

        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("filetype", "json")
        params.put("poll_id", pollItem.pollId)
        getAsyncHttpClient2().get(WebService.GET_POLL_TWEET, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                Log.d(TAG, "fetchPollTweet -> Success")
                if (response != null) {
                    try {
                        // getString throws JSONException when "tweet" is absent. The catch below
                        // then hides both the field and the copy button.
                        findViewById<MAEditText>(id.poll_tweet).setText(response.getString("tweet"))
                        findViewById<AppCompatButton>(id.copy_tweet).visibility = View.VISIBLE
                        // Copies the field's text at click time, so any edits the user has made to
                        // it are what lands on the clipboard.
                        findViewById<AppCompatButton>(id.copy_tweet).setOnClickListener{
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("text", findViewById<MAEditText>(id.poll_tweet).text)
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(
                                applicationContext,
                                "Text copied to clipboard",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Any exception in the block, including a missing key, hides both controls
                        // instead of leaving a blank field and a useless button.
                        findViewById<MAEditText>(id.poll_tweet).visibility = View.GONE
                        findViewById<AppCompatButton>(id.copy_tweet).visibility = View.GONE
                    }
                }

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)
                // Hides the spinner even though this request never showed it. The log line is
                // written only when a body came back.
                hideProgressBar()
                if (response != null) {
                    Log.d(TAG, "fetchPollTweet -> Fail -> " + response.toString())
                }
            }
        })
    }

    /**
     * Fills the screen from one PollResult. A non-empty error shows a toast and stops, leaving the
     * demographics and list empty. Otherwise it appends one labelled row per present field in a
     * fixed order, then attaches the questions adapter.
     */
    internal fun setData(pollResult: PollResult) {
        if (!TextUtils.isEmpty(pollResult.error)) {
            CrushhUtils.showToast(this, pollResult.error)
            return
        }
        // Compared ignoring case, so "OPEN" also triggers the SMS text fetch here.
        if( pollResult.status.equals("open", ignoreCase = true)){
            if(pollItem.isSmsType) {
                fetchPollTweet()
            }
        }
        // Each row is added only when its value is non-empty, so absent fields leave no blank
        // rows.
        if (!TextUtils.isEmpty(pollResult.title)) {
            addDemographicsField(getString(R.string.lbl_title), pollResult.title)
        }
        // Zero respondents adds no row; 25 gives the row text "25 people".
        if (pollResult.numberOfRespondents != 0) {
            addDemographicsField(getString(R.string.num_of_respondents),
                "" + pollResult.numberOfRespondents + " people")
        }
        if (!TextUtils.isEmpty(pollResult.gender)) {
            addDemographicsField(getString(R.string.gender), pollResult.gender)
        }
        if (!TextUtils.isEmpty(pollResult.householdIncome)) {
            addDemographicsField(getString(R.string.lbl_income), pollResult.householdIncome)
        }
        if (!TextUtils.isEmpty(pollResult.race)) {
            addDemographicsField(getString(R.string.lbl_ethnicity), pollResult.race)
        }
        if (!TextUtils.isEmpty(pollResult.politicalParty)) {
            addDemographicsField(getString(R.string.lbl_political_affiliation), pollResult.politicalParty)
        }
        if (!TextUtils.isEmpty(pollResult.education)) {
            addDemographicsField(getString(R.string.lbl_education), pollResult.education)
        }
        if (!TextUtils.isEmpty(pollResult.employmentStatus)) {
            addDemographicsField(getString(R.string.lbl_occupation), pollResult.employmentStatus)
        }
        // Needs both bounds. With minAge "18" and maxAge "34" the row reads "18 - 34"; if either
        // is empty, no age row is added.
        if (!TextUtils.isEmpty(pollResult.minAge) && !TextUtils.isEmpty(pollResult.maxAge)) {
            addDemographicsField(getString(R.string.age), pollResult.minAge + " - " + pollResult.maxAge)
        }
        // The four interest rows share one label, told apart by the suffix " 1" to " 4".
        if (!TextUtils.isEmpty(pollResult.interest1)) {
            addDemographicsField(getString(R.string.lbl_interest) + " 1", pollResult.interest1)
        }
        if (!TextUtils.isEmpty(pollResult.interest2)) {
            addDemographicsField(getString(R.string.lbl_interest) + " 2", pollResult.interest2)
        }
        if (!TextUtils.isEmpty(pollResult.interest3)) {
            addDemographicsField(getString(R.string.lbl_interest) + " 3", pollResult.interest3)
        }
        if (!TextUtils.isEmpty(pollResult.interest4)) {
            addDemographicsField(getString(R.string.lbl_interest) + " 4", pollResult.interest4)
        }

        // The adapter receives the whole PollResult. Nested scrolling is turned off before the
        // adapter is attached.
        val adapter = PollResultQuestionsAdapter(this, pollResult)
        findViewById<RecyclerView>(id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(id.recycler_view).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(id.recycler_view).adapter = adapter
    }

    /**
     * Inflates with ll_demographics as parent so the row gets that container's layout params, but
     * with attachToRoot false, then adds it explicitly. Rows are only appended; nothing here
     * removes earlier ones.
     */
    private fun addDemographicsField(title: String, desc: String) {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.item_result_demographic, findViewById<LinearLayout>(id.ll_demographics), false)
        view.findViewById<TextView>(R.id.tv_title).text = title
        view.findViewById<TextView>(R.id.tv_desc).text = desc
        findViewById<LinearLayout>(id.ll_demographics).addView(view)
    }

    /* UI METHODS */
    private fun showProgressBar() {
        // Swaps the content for the spinner; hideProgressBar is its exact inverse.
        findViewById<ProgressBar>(id.progress_bar).visibility = View.VISIBLE
        findViewById<RecyclerView>(id.recycler_view).visibility = View.GONE
        findViewById<LinearLayout>(id.ll_demographics).visibility = View.GONE
    }

    /**
     * Makes the list and demographics visible even when they are empty, for example after a
     * failure.
     */
    internal fun hideProgressBar() {
        findViewById<ProgressBar>(id.progress_bar).visibility = View.GONE
        findViewById<RecyclerView>(id.recycler_view).visibility = View.VISIBLE
        findViewById<LinearLayout>(id.ll_demographics).visibility = View.VISIBLE
    }

    /**
     * The toolbar's home arrow acts as back and consumes the event; every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
