/*
 * Shows the user's polls in a list fetched from the server, with a floating button that opens the
 * survey creator; a very long hold also passes heldLong=true. onCreate wires the views, starts
 * fetchPollList, and registers theme and background refreshers with LiveViewManager. fetchPollList
 * shows the loading state first. On success the JSON body is parsed by Gson into PollItems and
 * handed to a fresh adapter. Either failure callback hides the spinner, empties the list, and
 * shows an error text with a retry action that fetches again.
 */
package com.zenrilor.poll.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.interfaces.OnVeryLongClickListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.ViewUtil
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollListingAdapter
import com.zenrilor.poll.models.PollItems
import com.zenrilor.surveyui.activities.SurveyCreatorActivity
import cz.msebera.android.httpclient.Header
import kotlinx.android.synthetic.main.activity_poll_listing.*
import org.json.JSONObject

class PollListingActivity : CACompatActivity() {
    /**
     * This and mProgressBar are looked up in onCreate and later dereferenced with !!, so the
     * progress and adapter methods must not run before setContentView and these lookups.
     */
    private var mRecyclerView: RecyclerView? = null
    /**
     * Replaced with a new instance on every fetch result rather than updated in place.
     */
    private var mAdapter: PollListingAdapter? = null
    private var mProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_listing)
        setTitle(R.string.lbl_polls)
        showBackButton(true)

        mRecyclerView = findViewById(R.id.rv_poll)
        mProgressBar = findViewById(R.id.pb_poll)

        // New Poll FAB
        ViewUtil.setOnVeryLongClickListener(fab, View.OnLongClickListener { false }, View.OnClickListener { startActivity(Intent(this@PollListingActivity, SurveyCreatorActivity::class.java)) },
                OnVeryLongClickListener { v -> startActivity(Intent(this@PollListingActivity, SurveyCreatorActivity::class.java).putExtra("heldLong", true)) })

        // The request is asynchronous, so its result arrives later through the handler built in
        // fetchPollList.
        fetchPollList()

        // On Lollipop and later the refresher uses a ripple drawable, and before that a shape
        // drawable sized to the FAB's current width and height. It then tints the icon with
        // SRC_ATOP so the icon keeps its shape but takes the text-on-primary colour.
        LiveViewManager.registerView(CAPreference.THEME, this, object : LiveView {
            override fun refresh(key: String?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fab.background = ThemeManager.getPressedColorRippleDrawable()
                } else {
                    fab.background = ThemeManager.getPressedColorShapeDrawable(fab.width, fab.height)
                }
                (fab.drawable).setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
            }
        })

        // Repaints the root view whenever the background preference changes.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String?) {
                root.setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        })


        // The empty-state icon is tinted once here, not inside a LiveView refresher like the FAB
        // and root.
        empty_state_icon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
        // The retry action is made visible only by the failure callbacks, since both progress
        // methods hide it.
        empty_state_action.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onActionClick()
            }
        })
    }

    private fun onActionClick() {
        fetchPollList()
    }

    /**
     * The hashed and encrypted user ids go as query parameters of a GET request.
     */
    private fun fetchPollList() {
        showProgressBar()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        getAsyncHttpClient2().get(WebService.GET_POLL_LIST_FOR_USER, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: JSONObject?) {
                super.onSuccess(statusCode, headers, responseBody)
                hideProgressBar()
                Log.d(TAG, "fetchPollList -> Success")
                // With a null body the spinner is still hidden and no adapter is set, so the list
                // keeps whatever it showed before.
                if (responseBody != null) {
                    val gson = Gson()
                    // Gson maps the whole response object onto PollItems, and its pollList becomes
                    // the adapter's data.
                    val pollItems: PollItems = gson.fromJson(responseBody.toString(), PollItems::class.java)
                    setAdapter(pollItems)
                }
            }

            // This overload receives an error body parsed as a JSON object, while the String
            // overload below gets a non-JSON body. Both reset the UI the same way.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorJsonResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorJsonResponse)
                // hideProgressBar hides all empty-state views, so they must be shown again after
                // it, in this order, to display the error.
                hideProgressBar()
                cleanAdapter()
                this@PollListingActivity.empty_state_icon.visibility = View.VISIBLE
                this@PollListingActivity.empty_state_text.visibility = View.VISIBLE
                this@PollListingActivity.empty_state_text.text = this@PollListingActivity.resources.getString(R.string.poll_list_fetch_error)
                this@PollListingActivity.empty_state_action.visibility = View.VISIBLE
                Log.d(TAG, "fetchPollList -> Fail -> " + ApiErrorUtils().getErrorMessage(throwable, statusCode))
            }

            // throwable may be null here, hence the guard before logging.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                super.onFailure(statusCode, headers, responseString, throwable)
                hideProgressBar()
                cleanAdapter()
                this@PollListingActivity.empty_state_icon.visibility = View.VISIBLE
                this@PollListingActivity.empty_state_text.visibility = View.VISIBLE
                this@PollListingActivity.empty_state_text.text = this@PollListingActivity.resources.getString(R.string.poll_list_fetch_error)
                this@PollListingActivity.empty_state_action.visibility = View.VISIBLE
                if (throwable != null) {
                    Log.d(TAG, "fetchPollList -> Fail -> " + ApiErrorUtils().getErrorMessage(throwable, statusCode))
                }
            }
        })
    }

    /**
     * A new LinearLayoutManager is set on every successful fetch, replacing any previous one.
     */
    private fun setAdapter(pollItems: PollItems) {
        mAdapter = PollListingAdapter(this, pollItems.pollList)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.adapter = mAdapter
    }

    /**
     * Gives the list an adapter with null data so polls from an earlier success disappear after a
     * failure.
     */
    private fun cleanAdapter() {
        mAdapter = PollListingAdapter(this, null)
        mRecyclerView?.adapter = mAdapter
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Loading state shows the spinner and the loading hint and hides the list. It also hides the
     * retry action, so no second fetch can be started from it meanwhile.
     */
    private fun showProgressBar() {
        mProgressBar!!.visibility = View.VISIBLE
        mRecyclerView!!.visibility = View.GONE
        empty_state_icon.visibility = View.VISIBLE
        empty_state_text.visibility = View.VISIBLE
        empty_state_text.text = resources.getString(R.string.hint_no_polls_loading)
        empty_state_action.visibility = View.GONE
    }

    /**
     * Hides every empty-state view, so callers that need the error message must show it again
     * after this call.
     */
    private fun hideProgressBar() {
        mProgressBar!!.visibility = View.GONE
        mRecyclerView!!.visibility = View.VISIBLE
        empty_state_icon.visibility = View.GONE
        empty_state_text.visibility = View.GONE
        empty_state_action.visibility = View.GONE
    }

    /**
     * The home (up) item acts like the back key, and any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        internal val TAG: String = PollListingActivity::class.java!!.getSimpleName()
    }
}
