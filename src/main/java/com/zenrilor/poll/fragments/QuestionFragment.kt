package com.zenrilor.poll.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem
import com.zenrilor.poll.views.MyPieChart
import kotlinx.android.synthetic.main.fragment_question.*
import org.json.JSONException

class QuestionFragment: CAFragment(),
    PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>,
    PollChoiceAnswersAdapter.MultiSelectListener,
    FreeFormsAdapter.ItemClickListener<ChoicesItem>,
    FreeFormsAdapter.MultiSelectListener,
    PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem>
{
    val TAG: String = QuestionFragment::class.java.simpleName
    private val SHOWCASE_ID = "poll_winners_fragment"
    var mResult: PollResult? = null
    lateinit var filteredChipTagsView: ChipTagsView
    lateinit var labelFilterApplied: CATextView
    lateinit var rootView: View
    lateinit var picturePollQuestion: AppCompatImageView
    lateinit var tvQuestion: TextView
    lateinit var pieChart: MyPieChart
    lateinit var rvAnswers: RecyclerView
    lateinit var rvAnswersFreeForms: RecyclerView
    lateinit var rlTable: RelativeLayout
    lateinit var rlTableFreeForms: RelativeLayout
    lateinit var rlPie: RelativeLayout
    lateinit var mPollChoiceAnswersAdapter: PollChoiceAnswersAdapter
    lateinit var mFreeFormsAdapter: FreeFormsAdapter
    var mOriginalQuestionsItem: QuestionsItem? = null
    var resultType: String? = ""
    lateinit var complementaryInfo: CATextView
    var pagerPosition: Int = 0
    private var bidType = "general"
    private var winnerAwarded = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultType = arguments?.getString("result_type")
        // The !! throws if the fragment has no arguments; a missing "pager_position" key yields 0.
        pagerPosition = arguments?.getInt("pager_position")!!
        setHasOptionsMenu(true)
        // Prefer the poll result held by the application; fall back to the fragment arguments
        mResult = try {
            val appPollResultData = MessagingApp.getApplication().appPollResultData
            val jObject = appPollResultData["poll_result"]
            Gson().fromJson(jObject.toString(),
                PollResult::class.java)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            arguments?.getSerializable("poll_result")
                as PollResult?
        }
        // pagerPosition must be a valid index into questions, and mResult must be non-null here,
        // or onCreate throws.
        mOriginalQuestionsItem =
            mResult!!.questions[pagerPosition]
        bidType = mResult!!.bidType
        winnerAwarded = mResult!!.isWinnerRewarded()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_question, container, false)
        initUI()
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Neighbouring pages can already be resumed while hidden, so becoming visible re-runs
        // onResume for this page.
        if (isVisibleToUser && isResumed) {
            onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hidden but resumed pages skip the scroll, showcase and winner dialog; they run once the
        // page is visible.
        if (!userVisibleHint) {
            return
        }

        scroll_view.apply {
            postDelayed({
                fullScroll(NestedScrollView.FOCUS_UP)
            }, 250L)
        }

        // The winner flow applies only to detailed results of unrewarded polls whose bid type is
        // not "general", ignoring case.
        if (resultType == "detailed" && !winnerAwarded && !bidType.equals("general", true)) {
            // Posting defers the showcase until after onResume has returned.
            Handler().post { presentShowcaseSequence() }

            // The dialog opens only for closed polls while neither list is multi-selecting; the
            // free-form list counts only when it has items.
            if (mResult!!.status.equals("closed", true) &&
                    !mPollChoiceAnswersAdapter.isInMultiSelectMode() &&
                            !(mFreeFormsAdapter.getItemCount() > 0 && mFreeFormsAdapter.isInMultiSelectMode())) {
                showDialogToSelectWinner()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        scroll_view.apply {
            postDelayed({
                fullScroll(NestedScrollView.FOCUS_UP)
            }, 250L)
        }


        super.onViewCreated(view, savedInstanceState)
    }

    companion object
}
