/*
 * Shows a poll's results one question per page in a ViewPager, with a toolbar button whose action
 * depends on the result type and on winner-selection state. onCreate reads the PollResult from the
 * application's cached poll data, falling back to an intent extra, then builds the nested adapter
 * that makes one QuestionFragment per question. The activity finds the visible fragment through
 * the pager's fragment tag to read its selection adapters, save winners through PollsDBHelper,
 * open a filter dialog, or rebuild the toolbar menu. currentPage follows scrolling and decides
 * which winner-saving branch runs. The adapter must be assigned before the first title update, and
 * mViewPager must be set before any fragment lookup.
 */
package com.zenrilor.poll.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.poll.events.FilterEvent
import com.zenrilor.poll.fragments.FilterFragment
import com.zenrilor.poll.fragments.QuestionFragment
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem
import java.io.Serializable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.json.JSONException

class PollResultQuestionsPagerActivity : CACompatActivity() {
    /**
     * Index of the visible question; it starts from the "position" extra and is updated by the
     * page listener. onFabClick compares it with the question count to choose a branch.
     */
    private var currentPage: Int = 0
    private lateinit var mViewPager: ViewPager
    /**
     * Only "detailed" enables the details button, winner selection and filtering; if the extra is
     * missing it defaults to "aggregate".
     */
    private lateinit var resultType: String
    private lateinit var pollResult: PollResult
    private lateinit var questionsItemArrayList: ArrayList<QuestionsItem>
    /**
     * winnerAwarded and bidType are copied from the poll result. Winner selection is offered only
     * when the type is detailed, no winner has been rewarded and bidType is not "general",
     * ignoring case.
     */
    private var winnerAwarded = false
    private var bidType: String = "general"

    private var lastOffset = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_result_questions_pager)

        currentPage = intent.getIntExtra("position", 0)
        resultType = intent.getStringExtra("result_type") ?: "aggregate"

        // If reading the cached "poll_result" entry throws JSONException, the PollResult passed as
        // a serializable intent extra is used instead.
        try {
            val pollRes = MessagingApp.getApplication().appPollResultData.get("poll_result").toString()
            pollResult = Gson().fromJson(pollRes, PollResult::class.java)
        } catch (e: JSONException) {
            e.printStackTrace()
            pollResult = intent.getSerializableExtra("poll_result") as PollResult
        }

        questionsItemArrayList = pollResult.questions

        // The adapter must exist before onPageChange below, which reads its page title.
        questionsPagerAdapter = QuestionsPagerAdapter(
            supportFragmentManager,
            resultType, pollResult
        )

        bidType = pollResult.bidType
        winnerAwarded = pollResult.isWinnerRewarded

        // Sets the first title, for example "Q 3" for position 2, because the page listener is
        // only attached later.
        onPageChange(currentPage)

        showBackButton(true)
        showTokenBalance(false, false)

        findViewById<AppCompatButton>(com.zenrilor.R.id.btn_details).apply {
            if (resultType == "detailed") {

                this.setVisibility(View.VISIBLE)

                // The question is looked up by the pager's item at click time, not at setup time,
                // so the respondents screen always matches the visible page.
                this.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        val intent =
                            Intent(this@PollResultQuestionsPagerActivity, PollRespondentsActivity::class.java)
                        intent.putExtra("question_item", questionsItemArrayList[mViewPager.currentItem] as Serializable)
                        intent.putExtra("poll_id", pollResult.pollId)
                        startActivity(intent)
                    }
                })

            } else {
                this.setVisibility(View.GONE)
            }
        }

        // API 21 and later get ripple backgrounds. Older versions get a shape drawable sized from
        // the button's current width and height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<AppCompatButton>(com.zenrilor.R.id.btn_details).background = ThemeManager.getPressedColorRippleDrawableButton()
            findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).background = ThemeManager.getPressedColorRippleDrawable()
        } else {
            findViewById<AppCompatButton>(com.zenrilor.R.id.btn_details).background = ThemeManager.getPressedColorShapeDrawableButton(
                    findViewById<AppCompatButton>(com.zenrilor.R.id.btn_details).width, findViewById<AppCompatButton>(com.zenrilor.R.id.btn_details).height)
            findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).background = ThemeManager.getPressedColorRippleDrawable()
        }

        findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(),
            PorterDuff.Mode.SRC_ATOP
        )

        // The callback repaints the root layout whenever the BACKGROUND preference changes.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String?) {
                findViewById<RelativeLayout>(com.zenrilor.R.id.root)
                    .setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        })

        mViewPager = findViewById(R.id.view_pager)
        mViewPager.adapter = questionsPagerAdapter

        // Setting the item before the listener is attached means the initial jump does not pass
        // through onPageScrolled.
        mViewPager.currentItem = currentPage

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // While dragging, position is the leftmost visible page, so the title and currentPage
            // follow that page until the scroll settles. For example, dragging from page 1 toward
            // page 2 keeps reporting 1 until page 2 fully takes over.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val leftToRight = lastOffset > positionOffset

                onPageChange(position)
                currentPage = position
                lastOffset = positionOffset
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Chooses the winner icon when winners can still be chosen; otherwise the button keeps its
        // other icon.
        val hasWinnersToBeSelected: Boolean = resultType == "detailed"

                &&!winnerAwarded &&!bidType.equals("general", ignoreCase = true)

        findViewById<ImageButton?>(com.zenrilor.R.id.ib_filter).setImageResource(
            if (hasWinnersToBeSelected)
                R.drawable.ic_winner_bid_01
            else 2131231915
        )

        // The tint is applied again because setImageResource replaced the drawable tinted earlier.
        findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(),
            PorterDuff.Mode.SRC_ATOP
        )

        findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onFabClick()
            }
        })

    }

    private lateinit var questionsPagerAdapter: QuestionsPagerAdapter

    /**
     * Handles the toolbar button. If a selection is in progress, it saves it as the winners for
     * the current question. Otherwise, when winners can be chosen, it starts selection; when they
     * cannot, it opens the filter dialog. For non-detailed results it only shows a notice.
     */
    fun onFabClick() {
        val questionFragment = questionsPagerAdapter.getCurrentFragment(this)

        // A selection counts as in progress when the choices adapter is in multi-select mode, or
        // when the free-form adapter has items and is in multi-select mode.
        if (questionFragment.mPollChoiceAnswersAdapter.isInMultiSelectMode || (questionFragment.mFreeFormsAdapter.itemCount > 0 && questionFragment.mFreeFormsAdapter.isInMultiSelectMode))

        {
            // Choice winners merge selections from both adapters, while text winners come only
            // from the choices adapter.
            val selectedItems = ArrayList<ChoicesItem?>()
            selectedItems.addAll(questionFragment.mPollChoiceAnswersAdapter.selectedItems)

            if (questionFragment.mFreeFormsAdapter.itemCount > 0 && questionFragment.mFreeFormsAdapter.isInMultiSelectMode) {
                selectedItems.addAll(questionFragment.mFreeFormsAdapter.selectedItems)
            }

            val selectedTextItems = java.util.ArrayList<TextAnswersItem?>()
            selectedTextItems.addAll(questionFragment.mPollChoiceAnswersAdapter.selectedTextItems)

            // There are three cases: a page before the last of several, the last of several, and a
            // single question. The first two do the same work. The single-question case skips the
            // search and shows winners at once.
            if (questionsItemArrayList.size > 1 && currentPage < questionsItemArrayList.size - 1) {

 // Winners are stored under the poll id and the question id of the fragment's original question.
 PollsDBHelper.getInstance(this)
                    .addWinners(pollResult.pollId.toLong(), selectedItems, questionFragment.mOriginalQuestionsItem!!.questionId)

 PollsDBHelper.getInstance(this)
                    .addWinnersText(pollResult.pollId.toLong(), selectedTextItems, questionFragment.mOriginalQuestionsItem!!.questionId)

                questionsItemArrayList[currentPage].setWinnersSelected(true)

                var setWinnersStillPending = true

                // Moves to the first question that still has no winners. The flag stays true only
                // if every question has winners. For example, with three questions where only
                // question 1 lacks winners, the pager scrolls to page 1 and the winner list is not
                // shown yet.
                for (i in questionsItemArrayList.indices) {
                    if (!questionsItemArrayList[i].areWinnersSelected()) {
                        setWinnersStillPending = false
                        mViewPager.setCurrentItem(i, true)
                        break
                    }
                }

                if (setWinnersStillPending) {
                    // Once all questions are done, every winner stored for the poll is handed to
                    // the current fragment.
                    questionFragment.setPollWinners(PollsDBHelper.getInstance(this).getWinners(pollResult.pollId.toLong()))
                }
            } else if (questionsItemArrayList.size > 1 && currentPage == questionsItemArrayList.size - 1) {

 PollsDBHelper.getInstance(this)
                    .addWinners(pollResult.pollId.toLong(), selectedItems, questionFragment.mOriginalQuestionsItem!!.questionId)

                PollsDBHelper.getInstance(this)
                    .addWinnersText(pollResult.pollId.toLong(), selectedTextItems, questionFragment.mOriginalQuestionsItem!!.questionId)

                questionsItemArrayList[currentPage].setWinnersSelected(true)

                var setWinnersStillPending = true

                for (i in questionsItemArrayList.indices) {
                    if (!questionsItemArrayList[i].areWinnersSelected()) {
                        setWinnersStillPending = false
                        mViewPager.setCurrentItem(i, true)
                        break
                    }
                }

                if (setWinnersStillPending) {
                    questionFragment.setPollWinners(PollsDBHelper.getInstance(this).getWinners(pollResult.pollId.toLong()))
                }
            } else if (questionsItemArrayList.size == 1) {

                PollsDBHelper.getInstance(this)
                    .addWinners(pollResult.pollId.toLong(), selectedItems, questionFragment.mOriginalQuestionsItem!!.questionId)

                PollsDBHelper.getInstance(this)
                    .addWinnersText(pollResult.pollId.toLong(), selectedTextItems, questionFragment.mOriginalQuestionsItem!!.questionId)

                questionsItemArrayList[currentPage].setWinnersSelected(true)
                questionFragment.setPollWinners(PollsDBHelper.getInstance(this).getWinners(pollResult.pollId.toLong()))
            }
        } else if (resultType == "detailed") {


            // A first tap tries to enter selection in the choices adapter. If setSelected returns
            // false, the free-form adapter is tried instead, and if it is empty a centered toast
            // explains that the option cannot be chosen.
            if (resultType == "detailed" && !winnerAwarded && !bidType.equals(
                    "general", ignoreCase = true)
            ) {

                if (!questionFragment.mPollChoiceAnswersAdapter.setSelected()) {

                    if (questionFragment.mFreeFormsAdapter.itemCount > 0) {
                        questionFragment.mFreeFormsAdapter.setSelected()
                    } else {
                        val toast = Toast.makeText(
                            this@PollResultQuestionsPagerActivity,
                            getString(R.string.option_not_elegible_no_votes_wait),
                            Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            } else {

                // When winners cannot be chosen, the filter dialog opens. Its callback stores the
                // filter on the question at the pager's current item and posts a FilterEvent so
                // EventBus subscribers can react.
                val listener: FilterFragment.FilterListener = object: FilterFragment.FilterListener{

                    override fun onFilterDone(
                        filterItem: FilterItem
                    ) {
                        questionsItemArrayList[mViewPager.currentItem].let {
                            it.filterItem=filterItem
                        }


                        EventBus.getDefault().post(
                                FilterEvent(questionsItemArrayList[mViewPager.currentItem]))


                    }

                }

                FilterFragment.newInstance(listener, questionsItemArrayList[mViewPager.currentItem], FilterFragment.INVOKED_FROM_LIST)
                    .show(supportFragmentManager, "fragment_filter")
            }

        } else {
            // Non-detailed results only get a notice, shown for TimeUnit's 5 seconds, that is 5000
            // ms.
            Snackbar.make(findViewById<ImageButton>(com.zenrilor.R.id.ib_filter), R.string.only_available_creator, TimeUnit.SECONDS.toMillis(5).toInt()).show()
        }


    }

    private fun onPageChange(position: Int) {
        title = questionsPagerAdapter.getPageTitle(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> {

                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The menu is cleared and rebuilt on every prepare, so the toolbar shows only the items the
     * visible question's fragment inflates.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        menu.clear()
        questionsPagerAdapter.getCurrentFragment(this).inflateToolbar(menu, inflater, this)
        return super.onPrepareOptionsMenu(menu)
    }



    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible question fragment reaches the
     * resumed state.
     */
    class QuestionsPagerAdapter(
        fm: FragmentManager, private
        val resultType: String, private val pollResult: PollResult) :FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * The name follows FragmentPagerAdapter's tag format, "android:switcher:" plus the pager
         * view id, a colon and the item id, which by default is the position. Page 2 therefore
         * maps to a tag ending in ":2". The first lookup must find a fragment, because the
         * fallback field is lateinit.
         */
        fun getCurrentFragment(context: CACompatActivity): QuestionFragment {

            val fragment = context.supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + (context as PollResultQuestionsPagerActivity).mViewPager.currentItem)

            // Keep the last known fragment when the pager has not attached one yet
            if (fragment != null) {
                questionFragment = fragment as QuestionFragment
            }

            return questionFragment
        }



        /**
         * The pager calls this only when no fragment with the page's tag exists yet. Each fragment
         * receives the full result and its question index.
         */
        override fun getItem(index: Int): Fragment {

           return QuestionFragment.Companion.newInstance(
               resultType,

               pollResult, index)
        }




        /**
         * One page per question; questions must not be null here.
         */
        override fun getCount(): Int {
            return pollResult.questions!!.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return "Q " + (position + 1)
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed whenever notifyDataSetChanged
         * is called.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Holds the fragment from the last successful lookup and is returned when the tag lookup
         * finds nothing.
         */
        lateinit var questionFragment: QuestionFragment
    }
}
