/*
 * Shows the results of one poll question as one page of a pager: the question text and an optional
 * picture, a pie chart for choice questions, an answer list, a list of "None of the above"
 * free-form rows, a demographic summary and chips for the active filters. onCreate loads the poll
 * result, either from the application-wide holder that newInstance fills or from the fragment
 * arguments, and picks the question at pagerPosition. onCreateView then runs initUI, which filters
 * a copy of that question and feeds the chart and both adapters. A FilterEvent, whether posted on
 * EventBus or raised when a chip is removed, repeats the filtering for the matching question and
 * refreshes those views. For detailed results of non-general bids with no rewarded winner yet,
 * long presses toggle row selection, and setPollWinners uploads the chosen winners, reloads the
 * results and restarts the activity.
 */
package com.zenrilor.poll.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.R.id
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.CustomPercentFormatter
import com.zenrilor.poll.activities.PollRespondentsActivity
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.events.FilterEvent
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.RespondentsItem
import com.zenrilor.poll.models.TextAnswersItem
import com.zenrilor.poll.models.WinnersItem
import com.zenrilor.poll.views.MyPieChart
import com.zenrilor.surveyui.common.Utils
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener
import com.zenrilor.surveyui.models.CreatePollResponse
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ContentType
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_question.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * Receives click, long-click and multi-select callbacks from both answer adapters. Both adapters'
 * ItemClickListener<ChoicesItem> have the same method shapes, so one pair of overrides serves both
 * lists, and the tapped view's id tells them apart. Many members apply `!!` to mResult, so they
 * depend on onCreate having loaded a result.
 */
class QuestionFragment: CAFragment(),
    PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>,
    PollChoiceAnswersAdapter.MultiSelectListener,
    FreeFormsAdapter.ItemClickListener<ChoicesItem>,
    FreeFormsAdapter.MultiSelectListener,
    PollChoiceAnswersAdapter.TextAnswerClickListener<TextAnswersItem>
{
    val TAG: String = QuestionFragment::class.java.simpleName
    /**
     * Fixed for the class, so every question page hands the same id to MaterialShowcaseSequence.
     */
    private val SHOWCASE_ID = "poll_winners_fragment"
    /**
     * The whole poll result, set once in onCreate. The rest of the fragment reads it through `!!`,
     * so it must not be null after onCreate. Its pollId, status, bidType and resultType drive the
     * adapters, the winner flow and the uploads.
     */
    var mResult: PollResult? = null
    /**
     * The chips and their label for the active filters; setFilteredItemsChip shows or hides the
     * two together.
     */
    lateinit var filteredChipTagsView: ChipTagsView
    lateinit var labelFilterApplied: CATextView
    lateinit var rootView: View
    lateinit var picturePollQuestion: AppCompatImageView
    lateinit var tvQuestion: TextView
    /**
     * Bound in both branches of initUI. Only choice questions fill it; every other question type
     * hides it.
     */
    lateinit var pieChart: MyPieChart
    lateinit var rvAnswers: RecyclerView
    lateinit var rvAnswersFreeForms: RecyclerView
    lateinit var rlTable: RelativeLayout
    lateinit var rlTableFreeForms: RelativeLayout
    lateinit var rlPie: RelativeLayout
    /**
     * Assigned only in initUI, so onResume, the menu and the click callbacks need onCreateView to
     * have run first.
     */
    lateinit var mPollChoiceAnswersAdapter: PollChoiceAnswersAdapter
    /**
     * Reassigned on every call to setNonOfAboveAnswers, and every path through that method assigns
     * it, so it is set once initUI has run. When there is no "None of the above" row it holds an
     * empty list, which is why callers check itemCount before they read its multi-select state.
     */
    lateinit var mFreeFormsAdapter: FreeFormsAdapter
    /**
     * The question at pagerPosition as loaded. initUI filters a clone of it, but its own
     * filterItem is edited in place when a chip is removed.
     */
    var mOriginalQuestionsItem: QuestionsItem? = null
    /**
     * Compared with "detailed" and "aggregate" below, which choose between per-respondent
     * filtering and summed counts. It comes from the arguments, while setDemographicData reads the
     * result's own resultType instead.
     */
    var resultType: String? = ""
    lateinit var complementaryInfo: CATextView
    /**
     * The index into mResult.questions. It is also sent back when the pager activity is restarted,
     * so the same page reopens.
     */
    var pagerPosition: Int = 0
    /**
     * Compared with "general" ignoring case. Only a non-general bid on a detailed result with no
     * rewarded winner allows picking winners. The default stays in place until onCreate copies the
     * result's value.
     */
    private var bidType = "general"
    /**
     * True once the poll has rewarded winners; from then on winner selection is off in every
     * callback of this fragment.
     */
    private var winnerAwarded = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultType = arguments?.getString("result_type")
        // The `!!` throws only when the fragment has no arguments at all; a missing key reads as
        // 0, which is the first question.
        pagerPosition = arguments?.getInt("pager_position")!!
        setHasOptionsMenu(true)
        // Prefer the poll result held by the application; fall back to the fragment arguments
        mResult = try {
            // newInstance stores the result as JSON text under the "poll_result" key of this
            // shared holder, so toString() gives Gson that text back. The key is the same for
            // every page, so each page reads whichever result was stored most recently.
            val appPollResultData = MessagingApp.getApplication().appPollResultData
            val jObject = appPollResultData["poll_result"]
            Gson().fromJson(jObject.toString(),
                PollResult::class.java)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            arguments?.getSerializable("poll_result")
                as PollResult?
        }
        // A pagerPosition past the end of questions throws here.
        mOriginalQuestionsItem =
            mResult!!.questions[pagerPosition]
        // Cached so that onResume and the click callbacks can test winner eligibility without
        // going back to mResult.
        bidType = mResult!!.bidType
        winnerAwarded = mResult!!.isWinnerRewarded()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_question, container, false)
        // rootView must be assigned before this call, because initUI binds every view through
        // rootView.findViewById.
        initUI()
        return rootView
    }

    /**
     * ViewPager keeps neighbouring pages resumed, so onResume alone does not mean the page is on
     * screen. When a resumed page becomes the visible one, onResume is run again here so that the
     * scroll reset, the showcase and the winner prompt happen for it. onResume itself returns
     * early while the page is hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isResumed) {
            onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!userVisibleHint) {
            return
        }

        // Scrolls back to the top 250 ms later, after onResume has returned, rather than at once.
        scroll_view.apply {
            postDelayed({
                fullScroll(NestedScrollView.FOCUS_UP)
            }, 250L)
        }

        // Winner selection applies only to detailed results of non-general bids that have no
        // rewarded winner yet.
        if (resultType == "detailed" && !winnerAwarded && !bidType.equals("general", true)) {
            // Posted, so the showcase starts only after onResume and the current main-thread
            // message have finished.
            Handler().post { presentShowcaseSequence() }

            // Prompts for winners only when the poll is closed and no selection is in progress.
            // The free-form adapter counts only when it has rows, because an empty one stands in
            // for a missing "None of the above" list.
            if (mResult!!.status.equals("closed", true) &&
                    !mPollChoiceAnswersAdapter.isInMultiSelectMode() &&
                            !(mFreeFormsAdapter.getItemCount() > 0 && mFreeFormsAdapter.isInMultiSelectMode())) {
                showDialogToSelectWinner()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The same deferred scroll to the top as in onResume, here for the first display of the
        // view; scroll_view is the synthetic view from fragment_question.
        scroll_view.apply {
            postDelayed({
                fullScroll(NestedScrollView.FOCUS_UP)
            }, 250L)
        }


        super.onViewCreated(view, savedInstanceState)
    }

    // Binds the view references, applies the theme backgrounds and fills the question area and the answer list.
    private fun initUI(){

        // The views that later helpers use are bound first: updateDataByFilter writes
        // complementaryInfo, setFilteredItemsChip uses the chip view and its label, and
        // setNonOfAboveAnswers toggles rlTableFreeForms.
        rlPie = rootView.findViewById(R.id.rl_pie) as RelativeLayout
        rlTable = rootView.findViewById(R.id.rl_table) as RelativeLayout
        rlTableFreeForms = rootView.findViewById(R.id.rl_table_free_forms) as RelativeLayout
        complementaryInfo = rootView.findViewById(R.id.complementary_info) as CATextView
        labelFilterApplied = rootView.findViewById(R.id.label_filters_applied) as CATextView
        filteredChipTagsView = rootView.findViewById(R.id.chips_filters_applied) as  ChipTagsView

        rlPie.background = ThemeManager.getRoundBorderedBackground()
        rlTable.background = ThemeManager.getRoundBorderedBackground()
        rlTableFreeForms.background = ThemeManager.getRoundBorderedBackground()

        val tv_end_poll = rootView.findViewById(R.id.tv_end_poll) as CATextView

        // ENHANCED, and any theme not listed here, darken the three panel backgrounds. BALANCED
        // lightens them instead. Each uses a colour derived from the theme's background colour.
        if(ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            rlPie.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.DARKEN)
            rlTable.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.DARKEN)
            rlTableFreeForms.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.DARKEN)
        }
        else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED){
            rlPie.background.setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.LIGHTEN)
            rlTable.background.setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.LIGHTEN)
            rlTableFreeForms.background.setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.LIGHTEN)
        }
        else {
            rlPie.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.DARKEN)
            rlTable.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.DARKEN)
            rlTableFreeForms.background.setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()),  PorterDuff.Mode.DARKEN)
        }


        // Filtering runs on a clone, so the counts and percents computed for the chart and lists
        // never overwrite the loaded question. The same call also fills the demographic summary in
        // complementaryInfo.
        val filteredQuestionsItem = updateDataByFilter(mOriginalQuestionsItem?.cloneIt())
        // The chips take the original, since removing one re-filters the item they hold. The "none
        // of the above" handling uses the filtered copy, so it matches what the chart and list show.
        setFilteredItemsChip(mOriginalQuestionsItem!!)

        setNonOfAboveAnswers(filteredQuestionsItem)


        // Only "choice" questions get the pie chart. Every other type hides the chart, puts the
        // question text in the activity title and sends text-answer taps back to this fragment.
        if ("choice" == mOriginalQuestionsItem?.questionType) {

                rlTable.visibility = View.VISIBLE
                rlPie.visibility = View.VISIBLE
                tvQuestion = rootView.findViewById(R.id.tv_question) as TextView



                picturePollQuestion = rootView.findViewById(R.id.picturePollQuestion) as (AppCompatImageView)

                // The flag alone decides whether the picture view shows. If the flag is set but
                // the URL is empty, the view stays visible without loading anything or reacting to
                // taps.
                val hasPictureUrl = mOriginalQuestionsItem!!.isHasQuestionPicture

                if (hasPictureUrl) {

                    picturePollQuestion.setVisibility(View.VISIBLE)

                    val picUrl: String = mOriginalQuestionsItem!!.questionPictureUrl

                    if (picUrl.isNotEmpty()) {
                        //load if available

                        val options1 = RequestOptions()
                                .centerCrop()
                                .transform(RoundedCornersTransformation(mContext, 10, 0))
                                .override(500, 500)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery)

                        // Crops the picture to fill the view, rounds the corners and limits
                        // decoding to 500 by 500 px. A refresh icon shows while it loads and a
                        // gallery icon shows on failure.
                        Glide.with(mContext).load(picUrl).apply(options1).into(picturePollQuestion)


                      // A tap copies the drawable currently shown, which may still be the
                      // placeholder, into a cached file named "temp" and opens it in
                      // FullscreenViewer with "delete_content" set to true. If the file can't be
                      // created nothing happens, and if no activity can open it a toast is shown.
                      picturePollQuestion.setOnClickListener(View.OnClickListener {

                          val cachedFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picturePollQuestion.drawable), "temp")

                          if (cachedFile != null) {
                              val intent = Intent(picturePollQuestion.context, FullscreenViewer::class.java)
                              intent.setDataAndType(Uri.fromFile(cachedFile), "image/jpg")
                              intent.putExtra("delete_content", true)
                              try {
                                  picturePollQuestion.context.startActivity(intent)
                              } catch (e: ActivityNotFoundException) {
                                  Toast.makeText(this.mContext, this.mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                              }

                          }

                      })
                    }
                } else {

                    picturePollQuestion.setVisibility(View.GONE)

                }
                tvQuestion.text = mOriginalQuestionsItem?.questionText
                tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary())





                // The chart's data comes from the filtered copy, and a tap on a slice passes that
                // same copy on.
                pieChart = rootView.findViewById(R.id.chart) as MyPieChart
                setDataForPieChart(filteredQuestionsItem)




                rvAnswers = rootView.findViewById(R.id.rv_answers) as RecyclerView
                rvAnswers.layoutManager = LinearLayoutManager(activity)

                // The adapter gets the filtered question together with the flags it needs to
                // decide on winner selection. The fragment listens for its item clicks and
                // multi-select changes.
                mPollChoiceAnswersAdapter = PollChoiceAnswersAdapter(mContext, filteredQuestionsItem, resultType, winnerAwarded, bidType, mResult!!.pollId)
                mPollChoiceAnswersAdapter.setItemClickListener(this)
                mPollChoiceAnswersAdapter.setMultiSelectListener(this)
                rvAnswers.adapter = mPollChoiceAnswersAdapter

        } else {
                rlTable.visibility = View.VISIBLE
                rlPie.visibility = View.VISIBLE

                tvQuestion = rootView.findViewById(R.id.tv_question) as TextView

                picturePollQuestion = rootView.findViewById(R.id.picturePollQuestion) as (AppCompatImageView)

                val hasPictureUrl = mOriginalQuestionsItem!!.isHasQuestionPicture
                if (hasPictureUrl) {

                    picturePollQuestion.setVisibility(View.VISIBLE)

                    val picUrl: String = mOriginalQuestionsItem!!.questionPictureUrl

                    if (picUrl.isNotEmpty()) {
                        //load if available

                        val options1 = RequestOptions()
                                .centerCrop()
                                .transform(RoundedCornersTransformation(mContext, 10, 0))
                                .override(500, 500)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery)

                        Glide.with(mContext).load(picUrl).apply(options1).into(picturePollQuestion)

                        picturePollQuestion.setOnClickListener(View.OnClickListener {

                            val cachedFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picturePollQuestion.drawable), "temp")

                            if (cachedFile != null) {
                                val intent = Intent(picturePollQuestion.context, FullscreenViewer::class.java)
                                intent.setDataAndType(Uri.fromFile(cachedFile), "image/jpg")
                                intent.putExtra("delete_content", true)
                                try {
                                    picturePollQuestion.context.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                }

                            }

                        })
                    }
                }
                else {

                    picturePollQuestion.setVisibility(View.GONE)

                }

                tvQuestion.text = mOriginalQuestionsItem?.questionText
                tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary())

                pieChart = rootView.findViewById(R.id.chart) as MyPieChart
                // For non-choice questions rlPie stays visible, but the chart inside it is hidden.
                pieChart.visibility = View.GONE

                // For non-choice questions the activity title becomes the question text instead of
                // the "Q n" title that inflateToolbar sets.
                mContext.title = mOriginalQuestionsItem?.questionText

                rvAnswers = rootView.findViewById(R.id.rv_answers) as RecyclerView
                rvAnswers.layoutManager = LinearLayoutManager(activity)

                mPollChoiceAnswersAdapter = PollChoiceAnswersAdapter(mContext, filteredQuestionsItem, resultType, winnerAwarded, bidType, mResult!!.pollId)
                mPollChoiceAnswersAdapter.setItemClickListener(this)
                mPollChoiceAnswersAdapter.setMultiSelectListener(this)
                // Text answers come only from this adapter, so only this branch wires up the
                // text-answer callbacks.
                mPollChoiceAnswersAdapter.setTextAnswerClickListener(this)
                rvAnswers.adapter = mPollChoiceAnswersAdapter

        }

    }

    // Builds the showcase tour over the filter button and the answers list, and sets up the
    // free-form answer adapters for the chosen question.
    private fun presentShowcaseSequence() {

        // Two steps are shown in the order they are added: the filter button, then the answers
        // list. Each is dismissed by a touch.
        val config = ShowcaseConfig()
        config.delay = 500 // half second between each showcase view

        // The sequence mask uses the theme colour at 0.8 alpha, while each step sets its own mask
        // at 0.9.
        config.maskColor = ThemeManager.adjustAlpha(ThemeManager.getColor(),0.8f)
        val sequence = MaterialShowcaseSequence(mContext, SHOWCASE_ID)

        sequence.setConfig(config)


        // The filter button is looked up on the activity with com.zenrilor.R ids, not in rootView.
        val ifilter = MaterialShowcaseView.Builder(mContext)
            .setTarget(mContext.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter))
            .setShapePadding(10)
            .setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(),0.9f))
            .setContentTextSize(16f)
            .setContentTextColor(ThemeManager.getTextOnColorPrimary())
            .setDismissOnTouch(true)
            .setContentText(resources.getString(R.string.select_winner_showcase))
            .build()

        sequence.addSequenceItem(ifilter)
        // The second step targets the answers list with a rectangle, so rvAnswers must already be
        // bound. initUI binds it before onResume can post this method.
        val answers = MaterialShowcaseView.Builder(mContext)
            .setTarget(rvAnswers)
            .withRectangleShape()
            .setShapePadding(10)
            .setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(),0.9f))
            .setContentTextSize(16f)
            .setContentTextColor(ThemeManager.getTextOnColorPrimary())

            .setDismissOnTouch(true)
            .setContentText(resources.getString(R.string.select_winner_results_showcase))
            .build()

        sequence.addSequenceItem(answers)



        sequence.start()




    }


    /**
     * Builds the free-form list for a question's "None of the above" choice, which is found by
     * choiceId -1 together with that text, ignoring case. For detailed results each respondent of
     * that choice becomes one row; otherwise each free-form answer text becomes one row. The rows
     * go into a new FreeFormsAdapter shown in rlTableFreeForms. When there are no rows an empty
     * adapter is still assigned, so later itemCount checks keep working. The item passed in is the
     * filtered copy, so the rows follow the active filters.
     */
    private fun setNonOfAboveAnswers(questionsItem: QuestionsItem){


        // A null resultType compares unequal here and takes the non-detailed branch.
        if(resultType.equals("detailed")) {

            if(questionsItem.choices!=null&&questionsItem.choices.size>0) {
                // Without a "None of the above" choice the list stays empty; the menu and the winner flow read it.
                mFreeFormsAdapter = FreeFormsAdapter(mContext, ArrayList<ChoicesItem>(), resultType, questionsItem, winnerAwarded, bidType, mResult!!.pollId)
                for (i in 0 until questionsItem.choices.size) {
                    // Example: for choices [A, B, None of the above with id -1], only index 2
                    // matches. A choice with id -1 but different text is not taken.
                    if (questionsItem.choices[i].choiceId == -1 && questionsItem.choices[i].choiceText.equals("None of the above",true)) {


                        val items = ArrayList<ChoicesItem>()
                        val choiceRespondents: ArrayList<RespondentsItem> = questionsItem.choices[i].respondents

                        val winitem = questionsItem.filterItem

                        val respsize = choiceRespondents.size

                        // One row per respondent, each carrying a copy of the choice's data
                        for (k in 0 until respsize) {
                            val respondent:RespondentsItem = choiceRespondents[k]
                            val newItem = ChoicesItem()
                            val respondents = ArrayList<RespondentsItem>()
                            respondents.add(respondent)

                            newItem.answerTextList = questionsItem.choices[i].answerTextList
                            newItem.respondents = respondents
                            // Each row carries the full count of the choice, not 1. For example, 3
                            // filtered respondents give 3 rows, each with a choiceCount of 3.
                            newItem.choiceCount = questionsItem.choices[i].choiceCount
                            newItem.setChoiceId(questionsItem.choices[i].choiceId)
                            newItem.setChoiceOrder(questionsItem.choices[i].choiceOrder)
                            newItem.choicePercent = questionsItem.choices[i].choicePercent
                            newItem.choiceText = questionsItem.choices[i].choiceText
                            newItem.sum = questionsItem.choices[i].sum
                            newItem.isSelected = questionsItem.choices[i].isSelected
                            newItem.isWinner = questionsItem.choices[i].isWinner

                            items.add(newItem)

                        }

                        // With no respondents left after filtering, the panel is hidden and an
                        // empty adapter is assigned to the field only.
                        if (items.size > 0) {

                            rlTableFreeForms.visibility = (View.VISIBLE)

                            // Looked up here rather than in initUI, and only when there are rows
                            // to show.
                            rvAnswersFreeForms= rootView.findViewById(R.id.rv_answers_free_forms)
                            rvAnswersFreeForms.layoutManager = LinearLayoutManager(activity)

                            mFreeFormsAdapter = FreeFormsAdapter(
                                mContext,
                                items,
                                resultType,
                                questionsItem,
                                winnerAwarded,
                                bidType,
                                mResult!!.pollId
                            )
                            // Only this detailed path attaches the click and multi-select
                            // listeners, so only here do row taps and selection changes reach the
                            // fragment.
                            mFreeFormsAdapter.setItemClickListener(this)
                            mFreeFormsAdapter.setMultiSelectListener(this)
                            rvAnswersFreeForms.adapter = mFreeFormsAdapter
                        }else{


                            rlTableFreeForms.visibility = (View.GONE)

                            mFreeFormsAdapter = FreeFormsAdapter(
                                mContext,
                                ArrayList<ChoicesItem>(),
                                resultType,
                                questionsItem,
                                winnerAwarded,
                                bidType,
                                mResult!!.pollId
                            )


                        }

                    }
                }


            }else{
                // With no choices at all, an empty adapter is assigned and the panel keeps the
                // visibility the layout gave it.
                mFreeFormsAdapter = FreeFormsAdapter(
                    mContext,
                    ArrayList<ChoicesItem>(),
                    resultType,
                    questionsItem,
                    winnerAwarded,
                    bidType,
                    mResult!!.pollId
                )
            }




        }else{


            if(questionsItem.choices!=null&&questionsItem.choices.size>0) {
                for (i in 0 until questionsItem.choices.size) {
                    if (questionsItem.choices[i].choiceId == -1 && questionsItem.choices[i].choiceText.equals("None of the above",true)) {


                        val items = ArrayList<ChoicesItem>()
                        val winitem = questionsItem.filterItem


                        // One row per free-form answer text
                        val size = questionsItem.choices[i].answerTextList.size
                        for(j in 0 until size) {
                            val newItem = ChoicesItem()
                            // Each answer text becomes a row with its winner flag. These rows
                            // start unselected and carry no respondents.
                            newItem.choiceText=(questionsItem.choices[i].answerTextList[j].answerText)
                            newItem.isWinner=(questionsItem.choices[i].answerTextList[j].isWinner)
                            newItem.isSelected=(false)

                            items.add(newItem)

                        }

                        if (items.size > 0) {

                            rlTableFreeForms.visibility = (View.VISIBLE)
                            rvAnswersFreeForms= rootView.findViewById(R.id.rv_answers_free_forms)
                            rvAnswersFreeForms.layoutManager = LinearLayoutManager(activity)

                            mFreeFormsAdapter = FreeFormsAdapter(
                                mContext,
                                items,
                                resultType,
                                questionsItem,
                                winnerAwarded,
                                bidType,
                                mResult!!.pollId
                            )

                            // Unlike the detailed path, no click or multi-select listeners are
                            // attached here.
                            rvAnswersFreeForms.adapter = mFreeFormsAdapter
                        }else{

                            mFreeFormsAdapter = FreeFormsAdapter(
                                mContext,
                                ArrayList<ChoicesItem>(),
                                resultType,
                                questionsItem,
                                winnerAwarded,
                                bidType,
                                mResult!!.pollId
                            )

                        }

                    }else{

                        mFreeFormsAdapter = FreeFormsAdapter(
                            mContext,
                            ArrayList<ChoicesItem>(),
                            resultType,
                            questionsItem,
                            winnerAwarded,
                            bidType,
                            mResult!!.pollId
                        )

                    }
                }


            }else{
                mFreeFormsAdapter = FreeFormsAdapter(
                    mContext,
                    ArrayList<ChoicesItem>(),
                    resultType,
                    questionsItem,
                    winnerAwarded,
                    bidType,
                    mResult!!.pollId
                )

            }
        }



    }

    /**
     * Sets the filtered items chip.
     *
     * @param filteredQuestionsItem the filtered questions item
     */
    private fun setFilteredItemsChip(filteredQuestionsItem: QuestionsItem) {
        // Chips show only when at least one of the nine demographic fields holds something other
        // than an empty value or the all_uppercase placeholder. For example, gender set to that
        // placeholder with every other field empty hides them.
        if (filteredQuestionsItem.filterItem != null &&
            ((!filteredQuestionsItem.filterItem?.age.isNullOrEmpty() &&
                    filteredQuestionsItem.filterItem?.age != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.politicalParty.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.politicalParty != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.education.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.education != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.employmentStatus.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.employmentStatus != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.gender.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.gender != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.householdIncome.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.householdIncome != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.parentalStatus.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.parentalStatus != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.race.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.race != getString(R.string.all_uppercase)) ||
                    (!filteredQuestionsItem.filterItem?.maritalStatus.isNullOrEmpty() &&
                            filteredQuestionsItem.filterItem?.maritalStatus != getString(R.string.all_uppercase)))
        ) {
            labelFilterApplied.visibility = View.VISIBLE
            filteredChipTagsView.visibility = View.VISIBLE

            val tagList = ArrayList<Tag>()

            // Shared with the removal listener below, which sets it again before each lookup.
            var adapterId: Int = R.array.age_array

            if (filteredQuestionsItem.filterItem?.age != null && !filteredQuestionsItem.filterItem?.age.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.age != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.age_array
                // Stored values are joined with ", ". Each value is looked up in the first list of
                // its string array, and the label at the same index in the second list becomes the
                // chip text; the chip's name records which field it came from. For example, age
                // "A, B" gives two chips named "Age". Each stored value must appear in the first
                // list, because a missing one gives index -1 and the lookup throws.
                val ageList = filteredQuestionsItem.filterItem?.age.orEmpty().split(", ")
                val ageValues = Array(ageList.size, { "" })
                if (ageList.isNotEmpty())
                    for (x in ageList.indices) {
                        ageValues[x] =
                            Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(ageList[x])]
                        tagList.add(Tag(ageValues[x], "Age"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.education != null && !filteredQuestionsItem.filterItem?.education.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.education != getString(R.string.all_uppercase)
            ) {
                // The same lookup runs for education, and in turn for each field below, each with
                // its own array and chip name.
                adapterId = R.array.education_array
                val educationList = filteredQuestionsItem.filterItem?.education.orEmpty().split(", ")
                val educationValues = Array(educationList.size, { "" })
                if (educationList.isNotEmpty())
                    for (x in educationList.indices) {
                        educationValues[x] =
                            Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(educationList[x])]
                        tagList.add(Tag(educationValues[x], "Education"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.employmentStatus != null &&
                !filteredQuestionsItem.filterItem?.employmentStatus.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.employmentStatus != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.occupation_array
                val employmentList = filteredQuestionsItem.filterItem?.employmentStatus.orEmpty().split(", ")
                val employmentValues = Array(employmentList.size, { "" })
                if (employmentList.isNotEmpty())
                    for (x in employmentList.indices) {
                        employmentValues[x] =
                            Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(employmentList[x])]
                        tagList.add(Tag(employmentValues[x], "Employment"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.gender != null &&
                !filteredQuestionsItem.filterItem?.gender.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.gender != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.gender_array
                val genderList = filteredQuestionsItem.filterItem?.gender.orEmpty().split(", ")
                val genderValues = Array(genderList.size, { "" })
                if (genderList.isNotEmpty())
                    for (x in genderList.indices) {
                        genderValues[x] = Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(genderList[x])]
                        tagList.add(Tag(genderValues[x], "Gender"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.householdIncome != null &&
                !filteredQuestionsItem.filterItem?.householdIncome.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.householdIncome != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.household_income
                val incomeList = filteredQuestionsItem.filterItem?.householdIncome.orEmpty().split(", ")
                val incomeValues = Array(incomeList.size, { "" })
                if (incomeList.isNotEmpty())
                    for (x in incomeList.indices) {
                        incomeValues[x] = Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(incomeList[x])]
                        tagList.add(Tag(incomeValues[x], "Household Income"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.maritalStatus != null &&
                !filteredQuestionsItem.filterItem?.maritalStatus.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.maritalStatus != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.marital_status
                val statusList = filteredQuestionsItem.filterItem?.maritalStatus.orEmpty().split(", ")
                val statusValues = Array(statusList.size, { "" })
                if (statusList.isNotEmpty())
                    for (x in statusList.indices) {
                        statusValues[x] = Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(statusList[x])]
                        tagList.add(Tag(statusValues[x], "Marital Status"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.parentalStatus != null &&
                !filteredQuestionsItem.filterItem?.parentalStatus.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.parentalStatus != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.parental_status
                val statusList = filteredQuestionsItem.filterItem?.parentalStatus.orEmpty().split(", ")
                val statusValues = Array(statusList.size, { "" })
                if (statusList.isNotEmpty())
                    for (x in statusList.indices) {
                        statusValues[x] = Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(statusList[x])]
                        tagList.add(Tag(statusValues[x], "Parental Status"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.politicalParty != null &&
                !filteredQuestionsItem.filterItem?.politicalParty.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.politicalParty != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.political_array
                val partyList = filteredQuestionsItem.filterItem?.politicalParty.orEmpty().split(", ")
                val partyValues = Array(partyList.size, { "" })
                if (partyList.isNotEmpty())
                    for (x in partyList.indices) {
                        partyValues[x] =
                            Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(partyList[x])]
                        tagList.add(Tag(partyValues[x], "Political Party"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.race != null &&
                !filteredQuestionsItem.filterItem?.race.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.race != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.ethnicity
                val raceList = filteredQuestionsItem.filterItem?.race.orEmpty().split(", ")
                val raceValues = Array(raceList.size, { "" })
                if (raceList.isNotEmpty())
                    for (x in raceList.indices) {
                        raceValues[x] = Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(raceList[x])]
                        tagList.add(Tag(raceValues[x], "Race"))
                    }
            }

            // Chips follow the field order: age, education, employment, gender, household income,
            // marital status, parental status, political party, race.
            filteredChipTagsView.setTags(tagList)

            // Removing a chip drops its value from the matching filter field and re-applies the filter
            filteredChipTagsView.setUpdateListener(object : ChipUpdatesListener {
                // position is the chip's shown label and name is its field. The label is mapped
                // back to its code through the same two arrays, and the stored values that match
                // it are dropped; a field left empty becomes the all_uppercase placeholder. This
                // edits the filterItem of the item passed to setFilteredItemsChip in place, then
                // re-filters it.
                override fun removeItem(position: String?, name: String?) {
                    var list: List<String>?
                    var valueList: List<String>?

                    Log.d(TAG, "Chip removed: $position")
                    // Age, marital status, political party and race drop every stored value that
                    // the mapped code contains, ignoring case. The other fields drop only exact
                    // matches, ignoring case. Example for age: stored "X, Y" with the removed chip
                    // mapping to "Y" keeps "X".
                    if (name.equals("Age", true)) {
                        adapterId = R.array.age_array
                        list = filteredQuestionsItem.filterItem?.age?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                // With a null or empty label nothing is kept, so the field resets
                                // to the placeholder.
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.contains(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.age = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.age = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.age = getString(R.string.all_uppercase)
                    } else if (name.equals("Education", true)) {
                        adapterId = R.array.education_array
                        list = filteredQuestionsItem.filterItem?.education?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.contains(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.education = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.education = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.education = getString(R.string.all_uppercase)
                    } else if (name.equals("Employment", true)) {
                        adapterId = R.array.occupation_array
                        list = filteredQuestionsItem.filterItem?.employmentStatus?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.equals(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.employmentStatus = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.employmentStatus = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.employmentStatus = getString(R.string.all_uppercase)
                    } else if (name.equals("Gender", true)) {
                        adapterId = R.array.gender_array
                        list = filteredQuestionsItem.filterItem?.gender?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.equals(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.gender = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.gender = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.gender = getString(R.string.all_uppercase)
                    } else if (name.equals("Household Income", true)) {
                        adapterId = R.array.household_income
                        list = filteredQuestionsItem.filterItem?.householdIncome?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.equals(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.householdIncome = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.householdIncome = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.householdIncome = getString(R.string.all_uppercase)
                    } else if (name.equals("Marital Status", true)) {
                        adapterId = R.array.marital_status
                        list = filteredQuestionsItem.filterItem?.maritalStatus?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.contains(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.maritalStatus = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.maritalStatus = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.maritalStatus = getString(R.string.all_uppercase)
                    } else if (name.equals("Parental Status", true)) {
                        adapterId = R.array.parental_status
                        list = filteredQuestionsItem.filterItem?.parentalStatus?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.equals(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.parentalStatus = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.parentalStatus = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.parentalStatus = getString(R.string.all_uppercase)
                    } else if (name.equals("Political Party", true)) {
                        adapterId = R.array.political_array
                        list = filteredQuestionsItem.filterItem?.politicalParty?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.contains(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.politicalParty = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.politicalParty = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.politicalParty = getString(R.string.all_uppercase)
                    } else if (name.equals("Race", true)) {
                        adapterId = R.array.ethnicity
                        list = filteredQuestionsItem.filterItem?.race?.split(", ")
                        valueList = ArrayList()
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    if (!value.contains(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.race = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.race = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.race = getString(R.string.all_uppercase)
                    }
                    // Called directly rather than posted, so the re-filter runs whether or not
                    // this fragment is registered on the bus at that moment.
                    onEvent(FilterEvent(filteredQuestionsItem))
                }

                override fun clickItem(position: Int) {
                    // Tapping a chip clicks the activity's filter button, which is found by a
                    // com.zenrilor.R id.
                    mContext!!.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).performClick()
                }

                override fun removeItem(position: Int) {
                }
            })
        } else {
            // With no active filter, both the label and the chips are hidden.
            labelFilterApplied.visibility = View.GONE
            filteredChipTagsView.visibility = View.GONE
        }
    }

    // Builds the demographic summary text for a poll result and shows it in the
    // complementary info view, using one layout for detailed results and another otherwise.
    private fun setDemographicData(pollResult: PollResult?) {

        // Reads the result's own resultType, which updateDataByFilter copies from mResult, rather
        // than the fragment's resultType.
        if (pollResult!!.getResultType() != "detailed") {
            val respondents = pollResult.numberOfRespondents
            val percentFemaleRespondents = pollResult.percentFemaleRespondents
            // percentFemaleRespondents is parsed with toInt(), so it must hold a whole number.
            val percentFemale = if (percentFemaleRespondents != null) percentFemaleRespondents.toInt() else 0
            val avgAgeRespondentsString = pollResult.avgAgeRespondents
            val percentMale = 100 - percentFemale
            // The counts come from the rounded share. For example, 25 respondents at 40% give
            // rint(10.0) = 10 women and 15 men. rint rounds halves to even, so 5 respondents at
            // 50% give 2 women and 3 men.
            val numberFemaleRespondents = Math.rint((percentFemale * respondents).toDouble() / 100.0).toInt()
            val numberMaleRespondents = respondents - numberFemaleRespondents

            // Fills six placeholders in order: total, female percent, female count, male percent,
            // male count, average age.
            complementaryInfo.setText(String.format(mContext.getString(R.string.respondents_complementary_info), "" + respondents, "" + percentFemale + "%", "" + numberFemaleRespondents, "" + percentMale + "%", "" + numberMaleRespondents, avgAgeRespondentsString.toString()))
        } else {
            val respondents = pollResult.numberOfRespondents
            val percentFemaleRespondents = pollResult.percentFemaleRespondents
            // The percents are doubles in this branch, so they print with a decimal, such as
            // "33.0%".
            val femalePercentage = if (percentFemaleRespondents != null) percentFemaleRespondents.toDouble() else 0.0
            val percentMaleRespondents = pollResult.percentMaleRespondents
            val malePercentage = if (percentMaleRespondents != null) percentMaleRespondents.toDouble() else 0.0
            val percentOtherGenderRespondents = pollResult.percentOtherGenderRespondents
            val otherPercentage = if (percentOtherGenderRespondents != null) percentOtherGenderRespondents.toDouble() else 0.0
            val avgAgeRespondentsString = pollResult.avgAgeRespondents
            val femaleRespondents = pollResult.numberFemaleRespondents
            val maleRespondents = pollResult.numberMaleRespondents
            val otherRespondents = pollResult.numberOtherGenderRespondents

            // Fills eight placeholders: the total, then the percent and count for female, male and
            // other in turn, then the average age.
            complementaryInfo.setText(String.format(mContext.getString(R.string.respondents_complementary_info_other), "" + respondents, "" + femalePercentage + "%", "" + femaleRespondents, "" + malePercentage + "%", "" + maleRespondents, "" + otherPercentage + "%", "" + otherRespondents, avgAgeRespondentsString.toString()))
        }
    }

    // Applies the question's filters to its respondents or text answers and updates the demographic summary.
    private fun updateDataByFilter(questionsItem: QuestionsItem?): QuestionsItem {
        // Carries the summary to setDemographicData; only the fields that method reads are filled.
        val result = PollResult()
        // Choice questions take the first branch and text-only questions the second. An item with
        // neither is answered with mOriginalQuestionsItem, and the summary is left as it was.
        if (questionsItem?.choices != null && questionsItem.choices.size > 0) {
            // The clone receives every count, percent and respondent list written below, so the
            // item passed in keeps its own values. Only choicePosition is written to the passed
            // item's respondents.
            val clonedQuestionsItem = questionsItem.cloneIt()

            val respondentsList: MutableList<RespondentsItem> = ArrayList()
            val filteredRespondentsList: MutableList<RespondentsItem> = ArrayList()

            if (resultType == "detailed") {
                if (questionsItem.choices != null && questionsItem.choices.size > 0) {
                    for (i in questionsItem.choices.indices) {
                        // Each cloned choice is emptied, then refilled only with the respondents
                        // that pass the filters.
                        clonedQuestionsItem.choices[i].respondents.clear()

                        val respondents = questionsItem.choices[i].respondents
                        for (j in respondents.indices) {
                            val respondentsItem = respondents[j]
                            // choicePosition records the choice index, so a respondent that passes
                            // goes back into the same choice of the clone. The clone is sorted
                            // only at the end, after this mapping has been used.
                            respondentsItem.choicePosition = i
                        }
                        respondentsList.addAll(respondents)
                    }
                } else {
                    val respondents = questionsItem.textAnswers
                    for (i in respondents.indices) {
                        val respondentsItem = respondents[i]
                        respondentsItem.choicePosition = i
                    }
                    respondentsList.addAll(respondents)
                }
                // Every non-empty filter field must match. A respondent who lacks that value is
                // skipped, and so is one whose value is not among the filter's ", "-separated
                // entries. Age is matched by range through isRespondentAgeIntoAgeFilters. For
                // example, with a gender filter of "female, male", a respondent whose gender is
                // null is skipped.
                val questionFilters = questionsItem.filterItem
                for (k in respondentsList.indices) {
                    val respondentItem: RespondentsItem = respondentsList[k]
                    if (!TextUtils.isEmpty(questionFilters.gender) && respondentItem.gender == null) continue
                    if (!TextUtils.isEmpty(questionFilters.gender) && !isRespondentValueIntoFilters(
                            questionFilters.gender!!,
                            respondentItem.gender!!
                        )
                    ) continue
                    if (!TextUtils.isEmpty(questionFilters.politicalParty) && respondentItem.politicalParty == null) continue
                    if (!TextUtils.isEmpty(questionFilters.politicalParty) && !isRespondentValueIntoFilters(
                            questionFilters.politicalParty!!, respondentItem.politicalParty!!)
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.education) && respondentItem.education == null) continue
                    if (!TextUtils.isEmpty(questionFilters.education) && !isRespondentValueIntoFilters(
                            questionFilters.education!!,
                            respondentItem.education!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.employmentStatus) && respondentItem.employmentStatus == null) continue
                    if (!TextUtils.isEmpty(questionFilters.employmentStatus) && !isRespondentValueIntoFilters(
                            questionFilters.employmentStatus!!,
                            respondentItem.employmentStatus!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.race) && respondentItem.race == null) continue
                    if (!TextUtils.isEmpty(questionFilters.race) && !isRespondentValueIntoFilters(
                            questionFilters.race!!,
                            respondentItem.race!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.maritalStatus) && respondentItem.maritalStatus == null) continue
                    if (!TextUtils.isEmpty(questionFilters.maritalStatus) && !isRespondentValueIntoFilters(
                            questionFilters.maritalStatus!!,
                            respondentItem.maritalStatus!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.parentalStatus) && respondentItem.parentalStatus == null) continue
                    if (!TextUtils.isEmpty(questionFilters.parentalStatus) && !isRespondentValueIntoFilters(
                            questionFilters.parentalStatus!!,
                            respondentItem.parentalStatus!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.age) && respondentItem.age == null) continue
                    if (!TextUtils.isEmpty(questionFilters.age) && !isRespondentAgeIntoAgeFilters(
                            questionFilters.age!!,
                            respondentItem.age!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.householdIncome) && respondentItem.householdIncome == null) continue
                    if (!TextUtils.isEmpty(questionFilters.householdIncome) && !isRespondentValueIntoFilters(
                            questionFilters.householdIncome!!,
                            respondentItem.householdIncome!!
                        )
                    ) continue

                    filteredRespondentsList.add(respondentItem)
                    clonedQuestionsItem.choices[respondentItem.choicePosition].respondents.add(
                        respondentItem
                    )
                }
            }
            if (resultType == "detailed") {
                // When no respondent passes the filters, the summary is built from all respondents
                // of the question instead of showing zeros.
                if (filteredRespondentsList.size == 0) {
                    var avgAgePercent = 0
                    var femalePercent = 0
                    var malePercent = 0
                    var otherPercent = 0

                    var sumOfAges = 0
                    var sumOfFemale = 0
                    var sumOfMale = 0
                    var sumOfOther = 0
                    result.numberOfRespondents = respondentsList.size
                    for (respondentsItem in respondentsList) {
                        // Example: ages 30, 40 and one missing, with genders female, male and
                        // null, give sumOfAges = 30 + 40 + 22 = 92 and an average of 92 / 3 = 30
                        // by integer division. Female, male and other come to 33% each, because a
                        // null gender counts as other.
                        sumOfAges += if (respondentsItem.age != null) respondentsItem.age!!.toInt() else 22
                        sumOfFemale += if ("female" == respondentsItem.gender) 1 else 0
                        sumOfMale += if ("male" == respondentsItem.gender) 1 else 0
                        sumOfOther += if ("male" != respondentsItem.gender && "female" != respondentsItem.gender) 1 else 0
                    }

                    avgAgePercent =
                        if (sumOfAges != 0 && respondentsList.size != 0) sumOfAges / respondentsList.size else 0
                    femalePercent =
                        if (respondentsList.size != 0) sumOfFemale * 100 / respondentsList.size else 0
                    malePercent =
                        if (respondentsList.size != 0) sumOfMale * 100 / respondentsList.size else 0
                    otherPercent =
                        if (respondentsList.size != 0) sumOfOther * 100 / respondentsList.size else 0

                    result.avgAgeRespondents =
                        if (sumOfAges != 0 && respondentsList.size != 0) avgAgePercent.toString() else "0"
                    result.percentFemaleRespondents =
                        if (respondentsList.size != 0) femalePercent.toString() else "0"
                    result.percentMaleRespondents =
                        if (respondentsList.size != 0) malePercent.toString() else "0"
                    result.percentMaleRespondents =
                        if (respondentsList.size != 0) malePercent.toString() else "0"
                    result.percentOtherGenderRespondents =
                        if (respondentsList.size != 0) otherPercent.toString() else "0"
                    result.numberFemaleRespondents = sumOfFemale
                    result.numberMaleRespondents = sumOfMale
                    result.numberOtherGenderRespondents = sumOfOther
                } else {
                    var avgAgePercent = 0
                    var femalePercent = 0
                    var malePercent = 0
                    var otherPercent = 0

                    var sumOfAges = 0
                    var sumOfFemale = 0
                    var sumOfMale = 0
                    var sumOfOther = 0

                    // The same sums, taken over only the respondents that passed. Percents are
                    // truncated, so 1 of 3 gives 33, and the three shares can add up to less than
                    // 100.
                    result.numberOfRespondents = filteredRespondentsList.size

                    for (respondentsItem in filteredRespondentsList) {
                        sumOfAges += if (respondentsItem.age != null) respondentsItem.age!!.toInt() else 22
                        sumOfFemale += if ("female" == respondentsItem.gender) 1 else 0
                        sumOfMale += if ("male" == respondentsItem.gender) 1 else 0
                        sumOfOther += if ("male" != respondentsItem.gender && "female" != respondentsItem.gender) 1 else 0
                    }

                    avgAgePercent =
                        if (sumOfAges != 0 && filteredRespondentsList.size != 0) sumOfAges / filteredRespondentsList.size else 0
                    femalePercent =
                        if (filteredRespondentsList.size != 0) sumOfFemale * 100 / filteredRespondentsList.size else 0
                    malePercent =
                        if (filteredRespondentsList.size != 0) sumOfMale * 100 / filteredRespondentsList.size else 0
                    otherPercent =
                        if (filteredRespondentsList.size != 0) sumOfOther * 100 / filteredRespondentsList.size else 0

                    result.avgAgeRespondents =
                        if (sumOfAges != 0 && filteredRespondentsList.size != 0) avgAgePercent.toString() else "0"
                    result.percentFemaleRespondents =
                        if (filteredRespondentsList.size != 0) femalePercent.toString() else "0"
                    result.percentMaleRespondents =
                        if (filteredRespondentsList.size != 0) malePercent.toString() else "0"
                    result.percentMaleRespondents =
                        if (filteredRespondentsList.size != 0) malePercent.toString() else "0"
                    result.percentOtherGenderRespondents =
                        if (filteredRespondentsList.size != 0) otherPercent.toString() else "0"
                    result.numberFemaleRespondents = sumOfFemale
                    result.numberMaleRespondents = sumOfMale
                    result.numberOtherGenderRespondents = sumOfOther
                }
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            } else {
                // Non-detailed results keep the question's stored respondent count together with
                // the poll-wide average age and female share. setDemographicData derives the male
                // numbers from these.
                result.numberOfRespondents =
                    questionsItem.questionNumberRespondents.toInt()
                result.avgAgeRespondents = mResult?.avgAgeRespondents ?: "0"
                result.percentFemaleRespondents = mResult?.percentFemaleRespondents ?: "0"
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            }
            if (resultType == "detailed") {
                for (i in clonedQuestionsItem.choices.indices) {
                    clonedQuestionsItem.choices[i].choiceCount =
                        clonedQuestionsItem.choices[i].respondents.size
                    // Detailed: a choice's count is its number of passing respondents, and its
                    // percent is that count's share of all passing respondents, as a float. For
                    // example, 2 of 3 gives 66.666. The percent is 0 when no respondent passes at
                    // all.
                    clonedQuestionsItem.choices[i].choicePercent =
                        if (filteredRespondentsList.size != 0) (clonedQuestionsItem.choices[i].respondents.size * 100) / filteredRespondentsList.size.toFloat() else 0f
                }
            } else if (resultType == "aggregate") {
                // Aggregate: each choice's stored sum becomes its count, and its percent is that
                // sum over the total of all sums. For example, sums of 5 and 15 give 25% and 75%.
                var sum = 0
                for (i in clonedQuestionsItem.choices.indices) {
                    sum += clonedQuestionsItem.choices[i].sum
                }
                for (i in clonedQuestionsItem.choices.indices) {
                    clonedQuestionsItem.choices[i].choiceCount = clonedQuestionsItem.choices[i].sum
                    clonedQuestionsItem.choices[i].choicePercent =
                        if (sum != 0) (clonedQuestionsItem.choices[i].sum * 100).toFloat() / sum else 0f
                }
            }
            // Sorts the cloned choices by ChoicesItem's own compareTo; getPieData sorts them again
            // by percent.
            clonedQuestionsItem.choices.sort()
            return clonedQuestionsItem
        } else if (questionsItem?.textAnswers != null && questionsItem.textAnswers.size > 0) {
            // Text-only question: the same filters are applied to each text answer as if it were a
            // respondent.
            val clonedQuestionsItem = questionsItem.cloneIt()

            val respondentsList: MutableList<RespondentsItem> = ArrayList()
            val filteredRespondentsList: MutableList<RespondentsItem> = ArrayList()

            if (resultType == "detailed") {
                val respondents = questionsItem.textAnswers
                // The clone's answers are cleared and refilled only with the answers that pass, in
                // their original order.
                clonedQuestionsItem.textAnswers.clear()
                for (i in respondents.indices) {
                    val respondentsItem = respondents[i]
                    respondentsItem.choicePosition = i
                }
                respondentsList.addAll(respondents)
                val questionFilters: FilterItem = questionsItem.filterItem!!
                for (k in respondentsList.indices) {
                    // Text answers are TextAnswersItem values. They are handled as RespondentsItem
                    // for the shared filter fields and cast back when they are added again.
                    val respondentItem: RespondentsItem = respondentsList[k] as TextAnswersItem
                    if (!TextUtils.isEmpty(questionFilters.gender) && respondentItem.gender == null) continue
                    if (!TextUtils.isEmpty(questionFilters.gender) && !isRespondentValueIntoFilters(
                            questionFilters.gender!!,
                            respondentItem.gender!!
                        )
                    ) continue
                    if (!TextUtils.isEmpty(questionFilters.politicalParty) && respondentItem.politicalParty == null) continue
                    if (!TextUtils.isEmpty(questionFilters.politicalParty) && !isRespondentValueIntoFilters(
                            questionFilters.politicalParty!!, respondentItem.politicalParty!!)
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.education) && respondentItem.education == null) continue
                    if (!TextUtils.isEmpty(questionFilters.education) && !isRespondentValueIntoFilters(
                            questionFilters.education!!,
                            respondentItem.education!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.employmentStatus) && respondentItem.employmentStatus == null) continue
                    if (!TextUtils.isEmpty(questionFilters.employmentStatus) && !isRespondentValueIntoFilters(
                            questionFilters.employmentStatus!!,
                            respondentItem.employmentStatus!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.race) && respondentItem.race == null) continue
                    if (!TextUtils.isEmpty(questionFilters.race) && !isRespondentValueIntoFilters(
                            questionFilters.race!!,
                            respondentItem.race!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.maritalStatus) && respondentItem.maritalStatus == null) continue
                    if (!TextUtils.isEmpty(questionFilters.maritalStatus) && !isRespondentValueIntoFilters(
                            questionFilters.maritalStatus!!,
                            respondentItem.maritalStatus!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.parentalStatus) && respondentItem.parentalStatus == null) continue
                    if (!TextUtils.isEmpty(questionFilters.parentalStatus) && !isRespondentValueIntoFilters(
                            questionFilters.parentalStatus!!,
                            respondentItem.parentalStatus!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.age) && respondentItem.age == null) continue
                    if (!TextUtils.isEmpty(questionFilters.age) && !isRespondentAgeIntoAgeFilters(
                            questionFilters.age!!,
                            respondentItem.age!!
                        )
                    ) continue

                    if (!TextUtils.isEmpty(questionFilters.householdIncome) && respondentItem.householdIncome == null) continue
                    if (!TextUtils.isEmpty(questionFilters.householdIncome) && !isRespondentValueIntoFilters(
                            questionFilters.householdIncome!!,
                            respondentItem.householdIncome!!
                        )
                    ) continue

                    filteredRespondentsList.add(respondentItem)
                    clonedQuestionsItem.textAnswers.add(respondentItem as TextAnswersItem)
                }
            }
            if (resultType == "detailed") {
                if (filteredRespondentsList.size == 0) {
                    var avgAgePercent = 0
                    var femalePercent = 0
                    var malePercent = 0
                    var otherPercent = 0

                    var sumOfAges = 0
                    var sumOfFemale = 0
                    var sumOfMale = 0
                    var sumOfOther = 0

                    result.numberOfRespondents = respondentsList.size
                    for (respondentsItem in respondentsList) {
                        sumOfAges += if (respondentsItem.age != null) respondentsItem.age!!.toInt() else 22
                        sumOfFemale += if ("female" == respondentsItem.gender) 1 else 0
                        sumOfMale += if ("male" == respondentsItem.gender) 1 else 0
                        sumOfOther += if ("male" != respondentsItem.gender && "female" != respondentsItem.gender) 1 else 0
                    }

                    avgAgePercent = if (sumOfAges != 0 && respondentsList.size != 0) sumOfAges / respondentsList.size else 0
                    femalePercent = if (respondentsList.size != 0) sumOfFemale * 100 / respondentsList.size else 0
                    malePercent = if (respondentsList.size != 0) sumOfMale * 100 / respondentsList.size else 0
                    otherPercent = if (respondentsList.size != 0) sumOfOther * 100 / respondentsList.size else 0

                    result.avgAgeRespondents = if (sumOfAges != 0 && respondentsList.size != 0) avgAgePercent.toString() else "0"
                    result.percentFemaleRespondents = if (respondentsList.size != 0) femalePercent.toString() else "0"
                    result.percentMaleRespondents = if (respondentsList.size != 0) malePercent.toString() else "0"
                    result.percentMaleRespondents = if (respondentsList.size != 0) malePercent.toString() else "0"
                    result.percentOtherGenderRespondents = if (respondentsList.size != 0) otherPercent.toString() else "0"
                    result.numberFemaleRespondents = sumOfFemale
                    result.numberMaleRespondents = sumOfMale
                    result.numberOtherGenderRespondents = sumOfOther
                } else {
                    var avgAgePercent = 0
                    var femalePercent = 0
                    var malePercent = 0
                    var otherPercent = 0

                    var sumOfAges = 0
                    var sumOfFemale = 0
                    var sumOfMale = 0
                    var sumOfOther = 0

                    result.numberOfRespondents = filteredRespondentsList.size

                    for (respondentsItem in filteredRespondentsList) {
                        sumOfAges += if (respondentsItem.age != null) respondentsItem.age!!.toInt() else 22
                        sumOfFemale += if ("female" == respondentsItem.gender) 1 else 0
                        sumOfMale += if ("male" == respondentsItem.gender) 1 else 0
                        sumOfOther += if ("male" != respondentsItem.gender && "female" != respondentsItem.gender) 1 else 0
                    }

                    avgAgePercent = if (sumOfAges != 0 && filteredRespondentsList.size != 0) sumOfAges / filteredRespondentsList.size else 0
                    femalePercent = if (filteredRespondentsList.size != 0) sumOfFemale * 100 / filteredRespondentsList.size else 0
                    malePercent = if (filteredRespondentsList.size != 0) sumOfMale * 100 / filteredRespondentsList.size else 0
                    otherPercent = if (filteredRespondentsList.size != 0) sumOfOther * 100 / filteredRespondentsList.size else 0

                    result.avgAgeRespondents = if (sumOfAges != 0 && filteredRespondentsList.size != 0) avgAgePercent.toString() else "0"
                    result.percentFemaleRespondents = if (filteredRespondentsList.size != 0) femalePercent.toString() else "0"
                    result.percentMaleRespondents = if (filteredRespondentsList.size != 0) malePercent.toString() else "0"
                    result.percentMaleRespondents = if (filteredRespondentsList.size != 0) malePercent.toString() else "0"
                    result.percentOtherGenderRespondents = if (filteredRespondentsList.size != 0) otherPercent.toString() else "0"
                    result.numberFemaleRespondents = sumOfFemale
                    result.numberMaleRespondents = sumOfMale
                    result.numberOtherGenderRespondents = sumOfOther
                }
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            } else {
                result.numberOfRespondents = questionsItem.questionNumberRespondents.toInt()
                result.avgAgeRespondents = mResult?.avgAgeRespondents ?: "0"
                result.percentFemaleRespondents = mResult?.percentFemaleRespondents ?: "0"
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            }
            return clonedQuestionsItem
        }
        // With nothing to filter, the loaded question itself is returned and the demographic
        // summary keeps its previous text.
        return mOriginalQuestionsItem!!
    }

    /**
     * Returns true when the respondent's value equals one of the ", "-separated filter entries,
     * ignoring case. For example, the filter "Single, Married" matches "married" but not
     * "Divorced".
     */
    private fun isRespondentValueIntoFilters(
        filters: String,
        respondentValue: String
    ): Boolean {
        val filtersList: List<String> = filters.split(", ")
        if (filtersList.isEmpty()) return false

        for (filterValue in filtersList) {
            if (filterValue.equals(respondentValue, ignoreCase = true)) return true
        }
        return false
    }

    /**
     * Returns true when the age falls within any of the listed ranges. For example, the filter
     * "18–24, 65+" accepts 20 and 70 but rejects 40.
     */
    private fun isRespondentAgeIntoAgeFilters(
        filters: String,
        respondentValue: String
    ): Boolean {
        val filtersList = filters.split(", ")
        if (filtersList.isEmpty()) return false

        for (filterValue in filtersList) {
            if (ageIsBetween(filterValue, respondentValue)) return true
        }
        return false
    }

    // Filters are either open-ended ("65+") or ranges separated by an en dash
    private fun ageIsBetween(filter: String, age: String): Boolean {
        // Both ends are inclusive. "65+" accepts 65 and above, and "18–24" accepts 18 through 24.
        // The all_uppercase placeholder accepts every age. Any other filter, or an age, that is
        // not numeric throws NumberFormatException.
        if (filter == getString(R.string.all_uppercase)) return true
        if (filter.contains("+")) {
            // "65+" splits to "65", which becomes the lower bound; there is no upper bound.
            val lastIntMinValue = Integer.parseInt(filter.split("+")[0])
            if (Integer.parseInt(age) < lastIntMinValue) return false
        } else {
            // Splits on the en dash U+2013, not a hyphen. "18–24" gives 18 and 24, so an age of 24
            // passes and 25 fails.
            val min = Integer.parseInt(filter.split("\u2013")[0])
            val max = Integer.parseInt(filter.split("\u2013")[1])
            val actualAge = Integer.parseInt(age)
            if (min > actualAge || max < actualAge) {
                return false
            }
        }
        return true
    }

    /**
     * Loads the chart through getPieData, which sorts the item's choices by percent in place, then
     * sets the chart options, a tap handler for detailed results and the legend layout. onEvent
     * later swaps only the data and keeps the settings made here.
     */
    fun setDataForPieChart(filteredQuestionsItem: QuestionsItem?) {
        // Setting the data
        pieChart.data = getPieData(filteredQuestionsItem)

        pieChart.setDrawSliceText(false)
        pieChart.isDrawHoleEnabled = false
        // Values are drawn as percentages and formatted by the CustomPercentFormatter that
        // getPieData sets.
        pieChart.setUsePercentValues(true)
        pieChart.setDescription("")
        pieChart.isRotationEnabled = false
        // Clears any earlier highlight before the chart is redrawn.
        pieChart.highlightValues(null)
        pieChart.invalidate()

        if (resultType == "detailed") {
            // For detailed results only, a tapped slice opens PollRespondentsActivity with the
            // filtered question and the slice index stored as filterItem.choicePosition.
            // getPieData sorted that item's choices in place, so the slice index points at the
            // same position in its choices list.
            pieChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry, dataSetIndex: Int, h: Highlight) {
                    val intent = Intent(activity, PollRespondentsActivity::class.java)
                    if (filteredQuestionsItem != null) {
                        filteredQuestionsItem.filterItem?.choicePosition = e.xIndex
                    }
                    intent.putExtra("question_item", filteredQuestionsItem)
                    intent.putExtra("poll_id", mResult!!.pollId)
                    startActivity(intent)
                }

                override fun onNothingSelected() {

                }
            })
        }


        val legend = pieChart.legend
        legend.position = Legend.LegendPosition.BELOW_CHART_LEFT
        legend.xEntrySpace = 7f
        legend.yEntrySpace = 0f
        legend.yOffset = 5f
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // widthPixels / densityDpi is integer division, roughly the width in inches. For example,
        // 1080 / 420 = 2 gives an xOffset of -1.
        val width = dm.widthPixels / dm.densityDpi
        val height = dm.heightPixels / dm.densityDpi
        legend.xOffset = (-width / 2).toFloat()
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        legend.isWordWrapEnabled = true
        // The legend may take at most half of the chart's size and wraps its entries.
        legend.maxSizePercent = .5f
        legend.textColor = ThemeManager.getTextOnBackgroundPrimary()
        legend.typeface = FontManager.getFont(context)

    }

    /**
     * For choice questions, builds one slice per choice. When there are more than seven choices it
     * keeps the six largest and folds the rest into one "Others" slice. Other question types get
     * an empty data set.
     */
    private fun getPieData(filteredQuestionsItem: QuestionsItem?): PieData {
        // The `!!` requires choices to be present. The list is the item's own, so the sort below
        // also reorders the caller's item.
        var choicesItems = filteredQuestionsItem?.choices!!
        // Biggest shares first, so the smallest ones end up in "Others"
        choicesItems.sortWith(Comparator { first, second -> second.choicePercent.compareTo(first.choicePercent) })

        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        if ("choice" == mOriginalQuestionsItem?.questionType) {
            // Example: 9 choices sorted by percent keep indexes 0 to 5 and add the counts and
            // percents of 6, 7 and 8 into "Others", for 7 slices. With exactly 7 choices, all of
            // them are shown.
            if (choicesItems.size > 7) {
                val choicesItemsTemp = ArrayList<ChoicesItem>()
                choicesItemsTemp.addAll(choicesItems.subList(0, 6))
                val othersChoice = ChoicesItem()
                othersChoice.choiceText = "Others"
                for (i in 6 until choicesItems!!.size) {
                    othersChoice.choiceCount = othersChoice.choiceCount + choicesItems[i].choiceCount
                    othersChoice.choicePercent = othersChoice.choicePercent + choicesItems[i].choicePercent
                }
                choicesItemsTemp.add(othersChoice)
                choicesItems = choicesItemsTemp
            }

            for (i in 0 until choicesItems!!.size) {
                val choicesItem = choicesItems[i]
                // A slice's value is the choice percent and its x index is the choice's position,
                // which the tap handler reads back.
                entries.add(Entry(choicesItem.choicePercent.toFloat(), i))
                labels.add(choicesItem.choiceText)
            }
        }


        val dataset = PieDataSet(entries, "")
        dataset.sliceSpace = 3f
        dataset.selectionShift = 5f

        // Four palettes are joined, so many slices get distinct colours before the colours repeat.
        val colors = ColorTemplate.COLORFUL_COLORS.plus(ColorTemplate.JOYFUL_COLORS).plus(ColorTemplate.VORDIPLOM_COLORS).plus(ColorTemplate.LIBERTY_COLORS)
        dataset.setColors(colors)

        // The labels are indexed like the entries, so each slice gets its own choice text.
        val data = PieData(labels, dataset)
        data.setValueFormatter(CustomPercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.WHITE)
        return data
    }

    /**
     * Chooses the menu for the current mode. During a selection it inflates the selection menu and
     * shows the number of selected rows in the title; otherwise it inflates the questions menu and
     * titles the page "Q" with its 1-based pager position. The selection callbacks invalidate the
     * options menu so that this choice is made again.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: Context) {
        if (mPollChoiceAnswersAdapter.isInMultiSelectMode || (mFreeFormsAdapter.itemCount > 0 && mFreeFormsAdapter.isInMultiSelectMode)) {
            inflater.inflate(R.menu.choices_selection, menu)
            // The count adds selected choice rows, selected text answers and selected free-form
            // rows; for example, 2 + 0 + 1 shows 3.
            mContext.title = getString(R.string.title_conversations_selected,
                    (mPollChoiceAnswersAdapter.selectedItems.size + mPollChoiceAnswersAdapter.selectedTextItems.size + mFreeFormsAdapter.selectedItems.size).toString())
            super.onCreateOptionsMenu(menu, inflater)
        } else {
            inflater.inflate(R.menu.poll_result_questions_menu, menu)
            // view_pager is found in the activity; a currentItem of 0 titles the page "Q 1".
            mContext.title = "Q " + (mContext.findViewById<View>(R.id.view_pager) as ViewPager).currentItem.plus(1).toString()
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * Asks the owner to set winners. The positive button checks eligibility again and asks the
     * choice adapter to select. If its setSelected() returns false, the free-form adapter is tried
     * when it has rows; otherwise a centred toast explains that no option is eligible.
     */
    fun showDialogToSelectWinner() {
        val dialog = CADialog()
        dialog.context = mContext
        dialog.title = getString(R.string.winners_for_poll)
        dialog.message = getString(R.string.set_winners_force)
        dialog.setPositiveButton(R.string.set_winners) {
            Log.d(TAG, "Setting winners")
            if (resultType == "detailed" && !winnerAwarded && !bidType.equals("general", ignoreCase = true)) {
                if (!mPollChoiceAnswersAdapter.setSelected()) {
                    if (mFreeFormsAdapter.itemCount > 0) {
                        mFreeFormsAdapter.setSelected()
                    } else {
                        val toast = Toast.makeText(mContext, mContext.getString(R.string.option_not_elegible_no_votes_wait),
                                Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }
        }
        dialog.setNegativeButton(R.string.cancel) { }
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Marking winners is handed to the pager activity's onFabClick. The cast fails if the
            // fragment is hosted by a different activity.
            R.id.menu_mark_winner -> {
                (mContext as PollResultQuestionsPagerActivity).onFabClick()
                return true
            }
            // Cancel leaves multi-select mode in both adapters.
            R.id.menu_cancel -> {
                mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                mFreeFormsAdapter.disableMultiSelectMode(true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * A closed poll uploads at once. For an open poll the owner confirms first, and cancelling
     * clears the selections in both adapters.
     */
    fun setPollWinners(selectedWinners: ArrayList<WinnersItem>) {
        if (mResult!!.status.equals("closed", ignoreCase = true)) {
            uploadWinners(selectedWinners)
        } else {
            val dialog = CADialog()
            dialog.context = mContext
            dialog.title = getString(R.string.winners_for_poll)
            dialog.message = getString(R.string.set_winners_confirmation)
            dialog.setPositiveButton(R.string.yes) {
                uploadWinners(selectedWinners)
            }
            dialog.setNegativeButton(R.string.cancel) {
                mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                mFreeFormsAdapter.disableMultiSelectMode(true)
            }
            dialog.show()
        }
    }

    /**
     * Sends the chosen winners as a JSON file in a multipart POST to WebService.SET_WINNERS,
     * together with the user ids and the poll id, and shows a progress dialog meanwhile. On a
     * SUCCESS reply it clears the selections, deletes the temporary file and reloads the results
     * through fetchPollDetails. Other replies and failures show a snackbar.
     */
    fun uploadWinners(selectedWinners: ArrayList<WinnersItem>) {
        Log.d(TAG, "Sending winners")
        mContext.progressMessage = "Uploading your winners"
        mContext.showProgressDialog()
        val params = RequestParams()
        // Serialised as a plain list, so that JSONArray can parse it back.
        val selectedWinnersJson = Gson().toJson(selectedWinners, ArrayList::class.java)
        try {
            val winnersObject = JSONObject()
            try {
                // The file body is {"winners": [...]}. If the list JSON fails to parse, the object
                // is saved without that key.
                winnersObject.put("winners", JSONArray(selectedWinnersJson))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Saved to local storage as "poll_winners.json" before sending. The file reference is
            // kept so that both callbacks can delete it.
            val finalMyFile = com.zenrilor.poll.utils.Utils.saveToLocalMemory(mContext, "poll_winners.json", winnersObject)
            params.put("json_file", finalMyFile, ContentType.MULTIPART_FORM_DATA.toString())
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
            params.put("poll_id", mResult!!.pollId)
            CACompatActivity.getAsyncHttpClient().post(WebService.SET_WINNERS, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, bytes: ByteArray?) {
                    // A null body becomes an empty string. Gson then returns null, and the reply
                    // is ignored once the dialog is hidden.
                    val s = if (bytes != null) String(bytes) else ""
                    Log.e(TAG, s)
                    mContext.hideProgressDialog()
                    val result = Gson().fromJson(s, CreatePollResponse::class.java)
                    if (result != null) {
                        // Only an exact "SUCCESS" result counts; any other result shows
                        // result.error.
                        if ("SUCCESS" == result.result) {
                            mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                            mFreeFormsAdapter.disableMultiSelectMode(true)
                            com.zenrilor.poll.utils.Utils.deleteFile(finalMyFile)
                            fetchPollDetails()
                        } else {
                            Snackbar.make(rootView, result.error, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, bytes: ByteArray?, error: Throwable) {
                    val apiErrorUtils = ApiErrorUtils()
                    mContext.hideProgressDialog()
                    val message = apiErrorUtils.getErrorMessage(error, statusCode)
                    Log.e(TAG, message)
                    // The failure path also deletes the saved file before showing the error
                    // message.
                    com.zenrilor.poll.utils.Utils.deleteFile(finalMyFile)
                    Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
                }
            })
        } catch (e: JSONException) {
            // Reached when building the request fails before any network call; it closes the
            // progress dialog opened above.
            mContext.hideProgressDialog()
            e.printStackTrace()
            Snackbar.make(rootView, e.localizedMessage, Snackbar.LENGTH_SHORT).show()
        } catch (e: FileNotFoundException) {
            mContext.hideProgressDialog()
            e.printStackTrace()
            Snackbar.make(rootView, e.localizedMessage, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Reloads the poll results after winners are set and restarts the pager activity on the same
     * question. It is called only from uploadWinners after a SUCCESS reply, so both outcomes
     * report the winners as set.
     */
    private fun fetchPollDetails() {
        mContext.setProgressMessage("Refreshing the data")
        mContext.showProgressDialog()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        // Asks for the results as JSON, which is parsed below into a PollResult.
        params.put("filetype", "json")
        params.put("poll_id", mResult!!.pollId)
        val postUrl = WebService.GET_POLL_RESULTS
        CACompatActivity.getAsyncHttpClient2().get(postUrl, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<cz.msebera.android.httpclient.Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                Log.d(TAG, "fetchPollDetails -> Success")
                mContext.hideProgressDialog()
                if (response != null) {
                    val gson = Gson()
                    val details = gson.fromJson(response.toString(), PollResult::class.java)
                    // The re-serialised text goes into the shared holder under "poll_result", the
                    // key onCreate reads, so the restarted pages see the new winners. If storing
                    // it throws, the object travels in the intent instead.
                    val postUrl = gson.toJson(details, PollResult::class.java)
                    val resultIntent = Intent(mContext, PollResultQuestionsPagerActivity::class.java)
                    resultIntent.putExtra("position", pagerPosition)
                    resultIntent.putExtra("result_type", details.resultType)
                    // CLEAR_TOP clears any activities above an existing pager instance, and
                    // NO_ANIMATION skips the transition.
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
                    // Transitions are overridden both before and after finish(), so neither the
                    // closing nor the reopening is animated.
                    mContext.overridePendingTransition(0, 0)
                    mContext.finish()
                    mContext.overridePendingTransition(0, 0)
                    mContext.startActivity(resultIntent)
                }
            }

            // On an error the reply is not used; restartPagerActivity reopens the poll through
            // PollResultActivity instead.
            override fun onFailure(statusCode: Int, headers: Array<cz.msebera.android.httpclient.Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                mContext.hideProgressDialog()
                restartPagerActivity()
                ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "fetchPollDetails -> Fail -> $errorResponse")
            }

            // A reply that is not JSON, such as an error page, arrives here instead.
            override fun onFailure(statusCode: Int, headers: Array<cz.msebera.android.httpclient.Header>?, responseString: String?, throwable: Throwable) {
                super.onFailure(statusCode, headers, responseString, throwable)
                mContext.hideProgressDialog()
                restartPagerActivity()
                Log.d(TAG, "fetchPollDetails -> Fail -> $responseString")
            }
        })
    }

    /**
     * Finishes the current activity and reopens the poll through PollResultActivity.launch, using
     * a PollItem built from the loaded result's id, status, SMS flag and title. It shows the same
     * toast as the success path.
     */
    fun restartPagerActivity(){
        val pollItem = PollItem()
        pollItem.pollId = mResult!!.pollId
        pollItem.status = mResult!!.status
        pollItem.isSmsType = mResult!!.isSmsType
        pollItem.title = mResult!!.title
        Console.toastThemed(getString(R.string.poll_winners_selected_successfully), true, TimeUnit.SECONDS.toMillis(5).toInt())
        mContext.overridePendingTransition(0, 0)
        mContext.finish()
        mContext.overridePendingTransition(0, 0)
        PollResultActivity().launch(mContext, pollItem, true)
    }

    /**
     * Registered only between onStart and onStop, so a stopped page receives no filter events;
     * onStop unregisters to keep the two calls paired.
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
        // Every registered page receives every FilterEvent, so the question id check limits each
        // page to its own question. The event's item carries the filters, and its choices are
        // filtered into a new copy.
        mOriginalQuestionsItem?.let {
            if(it.questionId == filterEvent.questionsItem.questionId){
                val filteredQuestionsItem = updateDataByFilter(filterEvent.questionsItem)
                // Choice questions refresh the chart, the answer list, the free-form list and the
                // chips; other types refresh only the answer list and the chips.
                if("choice" == mOriginalQuestionsItem?.questionType){
                    pieChart.data = getPieData(filteredQuestionsItem)
                    pieChart.notifyDataSetChanged()
                    pieChart.invalidate()
                    mPollChoiceAnswersAdapter.setData(filteredQuestionsItem)
                    mPollChoiceAnswersAdapter.notifyDataSetChanged()
                    // setNonOfAboveAnswers assigns a new mFreeFormsAdapter, so the notify call
                    // that follows reaches the new adapter.
                    setNonOfAboveAnswers(filteredQuestionsItem)
                    mFreeFormsAdapter.notifyDataSetChanged()
                    // The chips are rebuilt from the event's item, so a later chip removal edits
                    // that item.
                    setFilteredItemsChip(filterEvent.questionsItem)
                }else{
                    mPollChoiceAnswersAdapter.setData(filteredQuestionsItem)
                    mPollChoiceAnswersAdapter.notifyDataSetChanged()
                    setFilteredItemsChip(filterEvent.questionsItem)
                }

            }
        }
    }

    /**
     * Refreshes the menu and the filter button's icon: a done icon while selecting, a winner icon
     * when winners may be chosen, and otherwise a bidding icon. The icon is tinted with the
     * theme's colour for text on the primary colour.
     */
    override fun onMultiSelectStateChanged(enabled: Boolean) {
        mContext.invalidateOptionsMenu()

        val canCustomSelect = if(resultType == "detailed" && !winnerAwarded &&
                !"general".equals(bidType, true)) true else false

        mContext.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).setImageResource(if(enabled) R.drawable.ic_winner_bid_done_01 else if(canCustomSelect)
            R.drawable.ic_winner_bid_01 else R.drawable.ic_biding_on_08)
        mContext.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * The selection count changed, so the menu is invalidated and inflateToolbar redraws the title
     * count.
     */
    override fun onItemAdded(itemId: Long) {
        mContext.invalidateOptionsMenu()
    }

    override fun onItemRemoved(itemId: Long) {
        mContext.invalidateOptionsMenu()
    }

    /**
     * A tap matters only while either list is selecting. The tapped view's id decides whether the
     * choice list or the free-form list toggles the item.
     */
    override fun onItemClick(choice: ChoicesItem?, view: View?) {

        if(mPollChoiceAnswersAdapter.isInMultiSelectMode() || mFreeFormsAdapter.isInMultiSelectMode()){
            if(view!!.id == R.id.item_choices_answer )
                mPollChoiceAnswersAdapter.toggleSelection(choice)
        }
        if(mPollChoiceAnswersAdapter.isInMultiSelectMode() || mFreeFormsAdapter.isInMultiSelectMode()){
            if(view!!.id == R.id.free_forms_item )
                mFreeFormsAdapter.toggleSelection(choice)
        }

    }

    /**
     * A long press toggles a row only when winner selection is allowed, using the same test as
     * onResume. A null view throws at the `!!`.
     */
    override fun onItemLongClick(choice: ChoicesItem?, view: View?) {
        if(resultType == "detailed" && !winnerAwarded &&
            !"general".equals(bidType, true)) {
            if (view!!.id == R.id.item_choices_answer)
                mPollChoiceAnswersAdapter.toggleSelection(choice)
            else if (view.id == R.id.free_forms_item)
                mFreeFormsAdapter.toggleSelection(choice)
        }
    }

    /**
     * Text answers come only from the choice adapter, so only its row id is checked.
     */
    override fun onItemClick(textAnswersItem: TextAnswersItem?, view: View?) {
        if(mPollChoiceAnswersAdapter.isInMultiSelectMode() || mFreeFormsAdapter.isInMultiSelectMode()) {
            if (view!!.id == R.id.item_choices_answer)
                mPollChoiceAnswersAdapter.toggleSelection(textAnswersItem)
        }
    }

    /**
     * A long press on a text answer follows the same eligibility test as one on a choice row.
     */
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
         * Stores the result as JSON text in the application holder under "poll_result" and passes
         * only the result type and the pager position as arguments. Only if storing throws does
         * the result itself go into the arguments as a Serializable, the copy that onCreate falls
         * back to. Every call writes the same key, so each page's onCreate reads the result stored
         * most recently.
         */
        fun newInstance(resultType: String, result: PollResult, pagerPosition: Int): QuestionFragment {
            val bundle = Bundle()
            bundle.putString("result_type", resultType)
            bundle.putInt("pager_position", pagerPosition)
            val gson = Gson()
            val postUrl = gson.toJson(result, PollResult::class.java)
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
