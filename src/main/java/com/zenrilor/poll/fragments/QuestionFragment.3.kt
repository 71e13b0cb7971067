package com.zenrilor.poll.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.RespondentsItem
import com.zenrilor.poll.models.TextAnswersItem
import java.util.ArrayList

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

// Builds the showcase tour over the filter button and the answers list, and sets up the
// free-form answer adapters for the chosen question.
class QuestionFragment : CAFragment(),
    PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>,
    PollChoiceAnswersAdapter.MultiSelectListener, FreeFormsAdapter.ItemClickListener<ChoicesItem>,
    FreeFormsAdapter.MultiSelectListener,
    PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {

    lateinit var rvAnswers: RecyclerView
    lateinit var rvAnswersFreeForms: RecyclerView
    lateinit var rlTableFreeForms: RelativeLayout
    lateinit var rootView: View



    private var winnerAwarded  =false

    private var mResult: PollResult?=null

    private var resultType= ""
    private var bidType: String?=null

    private val SHOWCASE_ID = "winner_poll"

    /**
     * Assigned only by setNonOfAboveAnswers. Reading it earlier throws.
     */
    lateinit var mFreeFormsAdapter: FreeFormsAdapter





    private fun presentShowcaseSequence() {

        val config = ShowcaseConfig()
        config.delay = 500 // half second between each showcase view

        config.maskColor = ThemeManager.adjustAlpha(ThemeManager.getColor(),0.8f)
        // The library records sequences by this id, so reusing SHOWCASE_ID keeps an already-seen
        // tour from replaying.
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

        // Items play in the order added: the filter button first, then the answers list.
        sequence.addSequenceItem(ifilter)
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
     * Builds the free-form table from the choice with id -1 whose text is "None of the above"
     * (case ignored). "detailed" results give one row per respondent; any other type gives one row
     * per answer text. mResult must be set first, because each adapter build reads
     * mResult!!.pollId and throws if it is null.
     */
    private fun setNonOfAboveAnswers(questionsItem: QuestionsItem){


        // Exact, case-sensitive match. The default empty resultType takes the else path.
        if(resultType.equals("detailed")) {

            if(questionsItem.choices!=null&&questionsItem.choices.size>0) {
                for (i in 0 until questionsItem.choices.size) {
                    if (questionsItem.choices[i].choiceId == -1 && questionsItem.choices[i].choiceText.equals("None of the above",true)) {


                        val items = ArrayList<ChoicesItem>()
                        val respondentsss: ArrayList<RespondentsItem> = questionsItem.choices[i].respondents

                        val winitem = questionsItem.filterItem

                        val respsize = respondentsss.size

                        // One row per respondent, each carrying a copy of the choice's data
                        for (k in 0 until respsize) {
                            val responde:RespondentsItem = respondentsss[k]
                            val newItem = ChoicesItem()
                            val respondents = ArrayList<RespondentsItem>()
                            respondents.add(responde)

                            newItem.answerTextList = questionsItem.choices[i].answerTextList
                            newItem.respondents = respondents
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

                        // With no rows, the adapter field is still assigned below, so later reads
                        // of the lateinit field do not throw. The adapter is not attached to the
                        // list, though.
                        if (items.size > 0) {

                            rlTableFreeForms.visibility = (View.VISIBLE)

                            // Looked up again on each call, so rootView must already be inflated.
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
                            // Listeners are registered only on this detailed path. The
                            // non-detailed adapter gets none.
                            mFreeFormsAdapter.setItemClickListener(this)
                            mFreeFormsAdapter.setMultiSelectListener(this)
                            rvAnswersFreeForms.adapter = mFreeFormsAdapter
                        }else{


                            // Only the detailed path hides the table. The other path leaves its
                            // visibility unchanged.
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


            // Covers every resultType other than "detailed".
            if(questionsItem.choices!=null&&questionsItem.choices.size>0) {
                for (i in 0 until questionsItem.choices.size) {
                    if (questionsItem.choices[i].choiceId == -1 && questionsItem.choices[i].choiceText.equals("None of the above",true)) {


                        val items = ArrayList<ChoicesItem>()
                        val winitem = questionsItem.filterItem


                        // One row per free-form answer text
                        val size = questionsItem.choices[i].answerTextList.size
                        for(j in 0 until size) {
                            val newItem = ChoicesItem()
                            newItem.choiceText=(questionsItem.choices[i].answerTextList[j].answerText)
                            newItem.isWinner=(questionsItem.choices[i].answerTextList[j].isWinner)
                            // Rows always start unselected. Only the winner flag is carried from
                            // the answer text.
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

                        // Runs for every choice that is not the match, so the field is replaced by
                        // an empty adapter. The recycler view keeps whichever adapter was attached
                        // earlier.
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



}
