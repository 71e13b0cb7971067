package com.zenrilor.poll.fragments

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.events.FilterEvent
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem
import com.zenrilor.poll.views.MyPieChart
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

class QuestionFragment : CAFragment(), PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>, PollChoiceAnswersAdapter.MultiSelectListener, FreeFormsAdapter.ItemClickListener<ChoicesItem>, FreeFormsAdapter.MultiSelectListener, PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {

    private var bidType: String? = null
    private var mResult: PollResult? = null
    private var resultType: String? = null
    private var mOriginalQuestionsItem: QuestionsItem? = null

    lateinit var mPollChoiceAnswersAdapter: PollChoiceAnswersAdapter
    lateinit var mFreeFormsAdapter: FreeFormsAdapter
    private var winnerAwarded: Boolean = false
    lateinit var pieChart: MyPieChart

    /**
     * Needs mResult set before the call, or the !! throws. The reply is parsed and re-serialized,
     * so the pager activity reads only fields PollResult maps.
     */
    private fun fetchPollDetails() {
        mContext.setProgressMessage("Refreshing the data")
        mContext.showProgressDialog()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("filetype", "json")
        params.put("poll_id", mResult!!.pollId)
        val postUrl = WebService.GET_POLL_RESULTS
        CACompatActivity.getAsyncHttpClient2().get(postUrl, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<cz.msebera.android.httpclient.Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                Log.d(TAG, "fetchPollDetails -> Success")
                mContext.hideProgressDialog()
                // A null body hides the progress dialog and does nothing else. The current
                // activity stays open.
                if (response != null) {
                    val gson = Gson()
                    val details = gson.fromJson(response.toString(), PollResult::class.java)
                    // Despite its name, postUrl here holds the serialized result JSON, not a URL.
                    val postUrl = gson.toJson(details, PollResult::class.java)
                    val resultIntent = Intent(mContext, PollResultQuestionsPagerActivity::class.java)
                    resultIntent.putExtra("position", pagerPosition)
                    resultIntent.putExtra("result_type", details.resultType)
                    // CLEAR_TOP and NO_ANIMATION, plus the zero-animation overrides around
                    // finish(), make the swap to the new pager activity show no transition.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    try {
                        MessagingApp.getApplication().appPollResultData.put("poll_result", postUrl)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        resultIntent.putExtra("poll_result", details)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        resultIntent.putExtra("poll_result", details)
                    }
                    Console.toastThemed(getString(R.string.poll_winners_selected_successfully), true, TimeUnit.SECONDS.toMillis(5).toInt())
                    mContext.overridePendingTransition(0, 0)
                    mContext.finish()
                    mContext.overridePendingTransition(0, 0)
                    mContext.startActivity(resultIntent)
                }
            }

            // On failure the activity is still replaced, through restartPagerActivity, which shows
            // the same success toast.
            override fun onFailure(statusCode: Int, headers: Array<cz.msebera.android.httpclient.Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                mContext.hideProgressDialog()
                restartPagerActivity()
                ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "fetchPollDetails -> Fail -> $errorResponse")
            }
        })
    }

    /**
     * Rebuilds a PollItem from the summary fields of mResult, so mResult must be set. The current
     * activity closes before PollResultActivity is launched.
     */
    fun restartPagerActivity(){
        val pollItem = PollItem()
        pollItem.pollId = mResult!!.pollId
        pollItem.status = mResult!!.status
        pollItem.smsType = mResult!!.isSmsType
        pollItem.title = mResult!!.title
        Console.toastThemed(getString(R.string.poll_winners_selected_successfully), true, TimeUnit.SECONDS.toMillis(5).toInt())
        mContext.overridePendingTransition(0, 0)
        mContext.finish()
        mContext.overridePendingTransition(0, 0)
        PollResultActivity().launch(mContext, pollItem, true)
    }

    /**
     * Registration lasts only from onStart to onStop, so FilterEvents posted while stopped are
     * never received. Keep the two calls paired, since EventBus rejects a second register of the
     * same subscriber.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEvent(filterEvent: FilterEvent){
        // Nothing happens until mOriginalQuestionsItem is set, and events for other questions are
        // ignored.
        mOriginalQuestionsItem?.let {
            if(it.questionId == filterEvent.questionsItem.questionId){
                val filteredQuestionsItem = updateDataByFilter(filterEvent.questionsItem)
                // Only "choice" questions refresh the pie chart, the none-of-above answers and the
                // free-form list. Other types refresh just the choice adapter.
                if("choice" == mOriginalQuestionsItem?.questionType){
                    pieChart.data = getPieData(filteredQuestionsItem)
                    pieChart.notifyDataSetChanged()
                    pieChart.invalidate()
                    mPollChoiceAnswersAdapter.setData(filteredQuestionsItem)
                    mPollChoiceAnswersAdapter.notifyDataSetChanged()
                    setNonOfAboveAnswers(filteredQuestionsItem)
                    mFreeFormsAdapter.notifyDataSetChanged()
                    // The chip is built from the event's item, not from the filtered copy.
                    setFilteredItemsChip(filterEvent.questionsItem)
                }else{
                    mPollChoiceAnswersAdapter.setData(filteredQuestionsItem)
                    mPollChoiceAnswersAdapter.notifyDataSetChanged()
                    setFilteredItemsChip(filterEvent.questionsItem)
                }

            }
        }
    }

    override fun onMultiSelectStateChanged(enabled: Boolean) {
        mContext.invalidateOptionsMenu()

        // Custom winner selection needs a "detailed" result, no winner yet awarded, and a bid type
        // other than "general", ignoring case. A null bidType passes this check.
        val canCustomSelect = if(resultType == "detailed" && !winnerAwarded &&
                !"general".equals(bidType, true)) true else false

        // Icon priority: the done icon while multi-select is on, then the winner icon if selection
        // is allowed, else the bidding icon.
        mContext.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).setImageResource(if(enabled) R.drawable.ic_winner_bid_done_01 else if(canCustomSelect)
            R.drawable.ic_winner_bid_01 else R.drawable.ic_biding_on_08)
        mContext.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * The options menu is rebuilt on every selection change.
     */
    override fun onItemAdded(itemId: Long) {
        mContext.invalidateOptionsMenu()
    }

    override fun onItemRemoved(itemId: Long) {
        mContext.invalidateOptionsMenu()
    }

    override fun onItemClick(choice: ChoicesItem?, view: View?) {

        // Taps toggle a selection only while either adapter is in multi-select mode. The view id
        // picks the adapter, and a null view throws here.
        if(mPollChoiceAnswersAdapter.isInMultiSelectMode() || mFreeFormsAdapter.isInMultiSelectMode()){
            if(view!!.id == R.id.item_choices_answer )
                mPollChoiceAnswersAdapter.toggleSelection(choice)
        }
        if(mPollChoiceAnswersAdapter.isInMultiSelectMode() || mFreeFormsAdapter.isInMultiSelectMode()){
            if(view!!.id == R.id.free_forms_item )
                mFreeFormsAdapter.toggleSelection(choice)
        }

    }

    override fun onItemLongClick(choice: ChoicesItem?, view: View?) {
        // A long press starts selection only under the same rule as canCustomSelect in
        // onMultiSelectStateChanged.
        if(resultType == "detailed" && !winnerAwarded &&
            !"general".equals(bidType, true)) {
            if (view!!.id == R.id.item_choices_answer)
                mPollChoiceAnswersAdapter.toggleSelection(choice)
            else if (view.id == R.id.free_forms_item)
                mFreeFormsAdapter.toggleSelection(choice)
        }
    }

    override fun onItemClick(textAnswersItem: TextAnswersItem?, view: View?) {
        // Text answers are toggled only in the choice adapter, never in the free-form one.
        if(mPollChoiceAnswersAdapter.isInMultiSelectMode() || mFreeFormsAdapter.isInMultiSelectMode()) {
            if (view!!.id == R.id.item_choices_answer)
                mPollChoiceAnswersAdapter.toggleSelection(textAnswersItem)
        }
    }

    override fun onItemLongClick(textAnswersItem: TextAnswersItem?, view: View?) {
        if(resultType == "detailed" && !winnerAwarded &&
            !"general".equals(bidType, true)) {
            if (view!!.id == R.id.item_choices_answer)
                mPollChoiceAnswersAdapter.toggleSelection(textAnswersItem)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The result is parked as JSON in the app-wide appPollResultData under "poll_result". The
         * bundle carries it as a Serializable only when that put throws. A reader must therefore
         * check both places.
         */
        fun newInstance(resultType: String, result: PollResult, pagerPosition: Int): QuestionFragment {
            val bundle = Bundle()
            bundle.putString("result_type", resultType)
            bundle.putInt("pager_position", pagerPosition)
            val gson = Gson()
            val postUrl = gson.toJson(result, PollResult::class.java)
            // Only JSONException and JsonSyntaxException fall back to the bundle. Any other
            // exception escapes newInstance.
            try {
                MessagingApp.getApplication().appPollResultData.put("poll_result", postUrl)
            }catch (e: JSONException){
                e.printStackTrace()
                bundle.putSerializable("poll_result", result)
            }catch (e: JsonSyntaxException){
                e.printStackTrace()
                bundle.putSerializable("poll_result", result)
            }
            val questionFragment = QuestionFragment()
            questionFragment.arguments = bundle
            return questionFragment
        }
    }
}
