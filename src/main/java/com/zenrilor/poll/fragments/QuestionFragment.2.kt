package com.zenrilor.poll.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem
import com.zenrilor.poll.views.MyPieChart

class QuestionFragment : CAFragment(), PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>, PollChoiceAnswersAdapter.MultiSelectListener,
        FreeFormsAdapter.ItemClickListener<ChoicesItem>,FreeFormsAdapter.MultiSelectListener, PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {

    lateinit var rootView : View

    lateinit var tvQuestion: TextView
    lateinit var rvAnswers: RecyclerView
    lateinit var mPollChoiceAnswersAdapter: PollChoiceAnswersAdapter
    private var mOriginalQuestionsItem: QuestionsItem? =null
    lateinit var picturePollQuestion : AppCompatImageView



    private var resultType: String? = null
    private var winnerAwarded: Boolean = false
    private var bidType: String? = null

    private var mResult: PollResult? = null

    lateinit var pieChart : MyPieChart

    lateinit var rlTable : RelativeLayout
    lateinit var rlPie : RelativeLayout
    lateinit var rlTableFreeForms : RelativeLayout
    lateinit var complementaryInfo : CATextView

    lateinit var labelFilterApplied: CATextView
    lateinit var  filteredChipTagsView: ChipTagsView



    // Binds the view references, applies the theme backgrounds and fills the question area and the answer list.
    private fun initUI(){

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

        // Each background must be assigned before its color filter, because the filter goes on the
        // drawable that is currently set. ENHANCED and any other theme darken; only BALANCED
        // lightens.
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


        // Filtering runs on a clone so mOriginalQuestionsItem keeps the unfiltered answers. The
        // question text, picture and type below are still read from the original. A null original
        // gives a null filtered item here rather than throwing.
        val filteredQuestionsItem = updateDataByFilter(mOriginalQuestionsItem?.cloneIt())
        // The chips and the "none of the above" handling both use the filtered copy, so they match
        // what the chart and list show.
        setFilteredItemsChip(filteredQuestionsItem)

        setNonOfAboveAnswers(filteredQuestionsItem)


        // The literal is on the left, so a null item or null questionType goes to the else branch
        // instead of throwing.
        if ("choice" == mOriginalQuestionsItem?.questionType) {

                rlTable.visibility = View.VISIBLE
                rlPie.visibility = View.VISIBLE
                tvQuestion = rootView.findViewById(R.id.tv_question) as TextView



                picturePollQuestion = rootView.findViewById(R.id.picturePollQuestion) as (AppCompatImageView)

                // Precondition: mOriginalQuestionsItem must be set before initUI runs, or this
                // `!!` throws. The same holds for mResult in the adapter constructor.
                val hasPictureUrl = mOriginalQuestionsItem!!.isHasQuestionPicture

                if (hasPictureUrl) {

                    picturePollQuestion.setVisibility(View.VISIBLE)

                    val picUrl: String = mOriginalQuestionsItem!!.questionPictureUrl

                    // With an empty URL the image view stays visible, but nothing is loaded and no
                    // tap listener is attached.
                    if (picUrl.isNotEmpty()) {
                        //load if available

                        val options1 = RequestOptions()
                                .centerCrop()
                                .transform(RoundedCornersTransformation(getMContext(), 10, 0))
                                .override(500, 500)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery)

                        Glide.with(getMContext()).load(picUrl).apply(options1).into(picturePollQuestion)


                      picturePollQuestion.setOnClickListener(View.OnClickListener {

                          // The bitmap comes from whatever drawable is showing when tapped. If the
                          // load has not finished or has failed, that is the placeholder or error
                          // drawable, not the picture.
                          val cachedFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picturePollQuestion.drawable), "temp")

                          // If the file could not be created, the tap does nothing.
                          if (cachedFile != null) {
                              val intent = Intent(picturePollQuestion.context, FullscreenViewer::class.java)
                              intent.setDataAndType(Uri.fromFile(cachedFile), "image/jpg")
                              intent.putExtra("delete_content", true)
                              // Without a matching activity the user gets a toast instead of a
                              // crash.
                              try {
                                  picturePollQuestion.context.startActivity(intent)
                              } catch (e: ActivityNotFoundException) {
                                  Toast.makeText(this.getMContext(), this.getMContext().getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                              }

                          }

                      })
                    }
                } else {

                    picturePollQuestion.setVisibility(View.GONE)

                }
                tvQuestion.text = mOriginalQuestionsItem?.questionText
                tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary())





                // The chart is only filled with data for choice questions. The other branch hides
                // it.
                pieChart = rootView.findViewById(R.id.chart) as MyPieChart
                setDataForPieChart(filteredQuestionsItem)




                rvAnswers = rootView.findViewById(R.id.rv_answers) as RecyclerView
                rvAnswers.layoutManager = LinearLayoutManager(activity)

                // The adapter gets the filtered copy, so rows and counts reflect the active
                // filters.
                mPollChoiceAnswersAdapter = PollChoiceAnswersAdapter(getMContext(), filteredQuestionsItem, resultType, winnerAwarded, bidType, mResult!!.pollId)
                mPollChoiceAnswersAdapter.setItemClickListener(this)
                mPollChoiceAnswersAdapter.setMultiSelectListener(this)
                rvAnswers.adapter = mPollChoiceAnswersAdapter

        } else {
                rlTable.visibility = View.VISIBLE
                // Both containers stay visible for non-choice questions, even though the pie chart
                // inside rlPie is hidden below.
                rlPie.visibility = View.VISIBLE

                tvQuestion = rootView.findViewById(R.id.tv_question) as TextView

                picturePollQuestion = rootView.findViewById(R.id.picturePollQuestion) as (AppCompatImageView)

                // Like the choice branch, this needs a non-null mOriginalQuestionsItem.
                val bPolling = mOriginalQuestionsItem!!.isHasQuestionPicture
                if (bPolling) {

                    picturePollQuestion.setVisibility(View.VISIBLE)

                    val picUrl: String = mOriginalQuestionsItem!!.questionPictureUrl

                    if (picUrl.isNotEmpty()) {
                        //load if available

                        val options1 = RequestOptions()
                                .centerCrop()
                                .transform(RoundedCornersTransformation(getMContext(), 10, 0))
                                .override(500, 500)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery)

                        Glide.with(getMContext()).load(picUrl).apply(options1).into(picturePollQuestion)

                        picturePollQuestion.setOnClickListener(View.OnClickListener {

                            val cachedFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picturePollQuestion.drawable), "temp")

                            if (cachedFile != null) {
                                val intent = Intent(picturePollQuestion.context, FullscreenViewer::class.java)
                                intent.setDataAndType(Uri.fromFile(cachedFile), "image/jpg")
                                intent.putExtra("delete_content", true)
                                try {
                                    picturePollQuestion.context.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(getMContext(), getMContext().getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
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
                pieChart.visibility = View.GONE

                // The activity title is set to the question text only for non-choice questions.
                getMContext().title = mOriginalQuestionsItem?.questionText

                rvAnswers = rootView.findViewById(R.id.rv_answers) as RecyclerView
                rvAnswers.layoutManager = LinearLayoutManager(activity)

                mPollChoiceAnswersAdapter = PollChoiceAnswersAdapter(getMContext(), filteredQuestionsItem, resultType, winnerAwarded, bidType, mResult!!.pollId)
                mPollChoiceAnswersAdapter.setItemClickListener(this)
                mPollChoiceAnswersAdapter.setMultiSelectListener(this)
                // Only non-choice questions register the text-answer click listener, so taps on
                // TextAnswersItem rows reach this fragment only here.
                mPollChoiceAnswersAdapter.setItemClickListener2(this)
                rvAnswers.adapter = mPollChoiceAnswersAdapter

        }

    }





}
