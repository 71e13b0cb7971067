package com.zenrilor.poll.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R.id
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.CustomPercentFormatter
import com.zenrilor.poll.activities.PollRespondentsActivity
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem
import com.zenrilor.poll.models.WinnersItem
import com.zenrilor.poll.utils.Utils
import com.zenrilor.poll.views.MyPieChart
import com.zenrilor.surveyui.models.CreatePollResponse
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ContentType
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QuestionFragment : CAFragment(), PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>, PollChoiceAnswersAdapter.MultiSelectListener,
        FreeFormsAdapter.ItemClickListener<ChoicesItem>, FreeFormsAdapter.MultiSelectListener,
        PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {

    private var winnerAwarded: Boolean = false
    private var bidType: String? = null
    private var mOriginalQuestionsItem: QuestionsItem? = null

    lateinit var mPollChoiceAnswersAdapter: PollChoiceAnswersAdapter
    lateinit var mFreeFormsAdapter: FreeFormsAdapter
    lateinit var pieChart: MyPieChart
    lateinit var rootView: View
    var mResult: PollResult? = null
    val TAG: String = javaClass.simpleName

    // Filters are either open-ended ("65+") or ranges separated by an en dash
    private fun ageIsBetween(filter: String, age: String): Boolean {
        // Both ends are inclusive. "65+" accepts 65 and above, and "18–24" accepts 18 through 24.
        // A filter or age that is not numeric throws NumberFormatException.
        if (filter.contains("+")) {
            val lastIntMinValue = Integer.parseInt(filter.split("+")[0])
            if (Integer.parseInt(age) < lastIntMinValue) return false
        } else {
            val min = Integer.parseInt(filter.split("\u2013")[0])
            val max = Integer.parseInt(filter.split("\u2013")[1])
            val actualAge = Integer.parseInt(age)
            if (min > actualAge || max < actualAge) {
                return false
            }
        }
        return true
    }

    fun setDataForPieChart(filteredQuestionsItem: QuestionsItem?) {
        // Setting the data
        pieChart.data = getPieData(filteredQuestionsItem)

        pieChart.setDrawSliceText(false)
        pieChart.isDrawHoleEnabled = false
        pieChart.setUsePercentValues(true)
        pieChart.setDescription("")
        pieChart.isRotationEnabled = false
        // Clears any earlier slice selection before the chart is redrawn with new data.
        pieChart.highlightValues(null)
        pieChart.invalidate()

        if (resultType == "detailed") {
            pieChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry, dataSetIndex: Int, h: Highlight) {
                    val intent = Intent(activity, PollRespondentsActivity::class.java)
                    if (filteredQuestionsItem != null) {
                        // The x index is the slice position in the sorted and possibly collapsed
                        // list, not the original choice order. When "Others" exists, index 6
                        // points at that aggregate slice.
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
        // Integer division gives whole inches. A 1080 px wide screen at 480 dpi gives 2, so the
        // legend's x offset becomes -1.
        val width = dm.widthPixels / dm.densityDpi
        val height = dm.heightPixels / dm.densityDpi
        legend.xOffset = (-width / 2).toFloat()
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        legend.isWordWrapEnabled = true
        legend.maxSizePercent = .5f
        legend.textColor = ThemeManager.getTextOnBackgroundPrimary()
        legend.typeface = FontManager.getFont(context)

    }

    /**
     * Sorts the passed question's own choices list in place, biggest percentage first, so callers
     * see the new order too. A null question throws here. Only "choice" questions get slices; any
     * other type yields a chart with no entries.
     */
    private fun getPieData(filteredQuestionsItem: QuestionsItem?): PieData {
        var choicesItems = filteredQuestionsItem?.choices!!
        // Biggest shares first, so the smallest ones end up in "Others"
        choicesItems.sortWith(Comparator { first, second -> second.choicePercent.compareTo(first.choicePercent) })

        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        if ("choice" == mOriginalQuestionsItem?.questionType) {
            // At most 7 slices are drawn. With 9 choices the first 6 keep their slices and the
            // remaining 3 are summed into one "Others" slice. With exactly 7 choices all are shown
            // as they are.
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
                entries.add(Entry(choicesItem.choicePercent.toFloat(), i))
                labels.add(choicesItem.choiceText)
            }
        }


        val dataset = PieDataSet(entries, "")
        dataset.sliceSpace = 3f
        dataset.selectionShift = 5f

        // Four templates are joined so the palette has more colors than the 7 slices that can be
        // drawn.
        val colors = ColorTemplate.COLORFUL_COLORS.plus(ColorTemplate.JOYFUL_COLORS).plus(ColorTemplate.VORDIPLOM_COLORS).plus(ColorTemplate.LIBERTY_COLORS)
        dataset.setColors(colors)

        val data = PieData(labels, dataset)
        data.setValueFormatter(CustomPercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.WHITE)
        return data
    }

    var resultType: String? = null
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: Context) {
        // The selection menu replaces the normal one while either adapter is multi-selecting.
        // Free-form selection counts only when that adapter has items. The title shows the total
        // selected across choices, text answers and free forms.
        if (mPollChoiceAnswersAdapter.isInMultiSelectMode || (mFreeFormsAdapter.itemCount > 0 && mFreeFormsAdapter.isInMultiSelectMode)) {
            inflater.inflate(R.menu.choices_selection, menu)
            mContext.title = getString(R.string.title_conversations_selected,
                    (mPollChoiceAnswersAdapter.selectedItems.size + mPollChoiceAnswersAdapter.selectedTextItems.size + mFreeFormsAdapter.selectedItems.size).toString())
            super.onCreateOptionsMenu(menu, inflater)
        } else {
            inflater.inflate(R.menu.poll_result_questions_menu, menu)
            // The ViewPager index is 0-based, so the first page shows "Q 1".
            mContext.title = "Q " + (mContext.findViewById<View>(id.view_pager) as ViewPager).currentItem.plus(1).toString()
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    fun showDialogToSelectWinner() {
        val dialog = CADialog()
        dialog.context = mContext
        dialog.title = getString(R.string.winners_for_poll)
        dialog.message = getString(R.string.set_winners_force)
        dialog.setPositiveButton(R.string.set_winners) {
            Log.d(TAG, "Setting winners")
            // Winners can be picked only on detailed results that have no winner yet. A null
            // bidType passes this check because the nullable equals returns false. Choice answers
            // are tried first, and free-form answers only when the choice adapter selects nothing.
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
            R.id.menu_mark_winner -> {
                (mContext as PollResultQuestionsPagerActivity).onFabClick()
                return true
            }
            R.id.menu_cancel -> {
                // This leaves multi-select mode in both adapters, which lets the toolbar return to
                // the question menu.
                mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                mFreeFormsAdapter.disableMultiSelectMode(true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun setPollWinners(selectedWinners: ArrayList<WinnersItem>) {
        // A closed poll uploads at once. An open poll asks for confirmation first, and cancelling
        // also leaves multi-select mode.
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

    fun uploadWinners(selectedWinners: ArrayList<WinnersItem>) {
        Log.d(TAG, "Sending winners")
        mContext.progressMessage = "Uploading your winners"
        mContext.showProgressDialog()
        val params = RequestParams()
        // The winners are serialized to a JSON array string, then wrapped as {"winners": [...]}
        // and written to a file. The file is sent as a multipart upload.
        val selectedWinnersJson = Gson().toJson(selectedWinners, ArrayList::class.java)
        try {
            val winnersObject = JSONObject()
            try {
                winnersObject.put("winners", JSONArray(selectedWinnersJson))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val finalMyFile = Utils.saveToLocalMemory(mContext, "poll_winners.json", winnersObject)
            params.put("json_file", finalMyFile, ContentType.MULTIPART_FORM_DATA.toString())
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
            params.put("poll_id", mResult!!.pollId)
            CACompatActivity.getAsyncHttpClient().post(WebService.SET_WINNERS, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>, bytes: ByteArray?) {
                    // An empty body becomes "", which Gson parses to null, so no message is shown
                    // in that case.
                    val s = if (bytes != null) String(bytes) else ""
                    Log.e(TAG, s)
                    mContext.hideProgressDialog()
                    val result = Gson().fromJson(s, CreatePollResponse::class.java)
                    if (result != null) {
                        if ("SUCCESS" == result.result) {
                            mPollChoiceAnswersAdapter.disableMultiSelectMode(true)
                            mFreeFormsAdapter.disableMultiSelectMode(true)
                            Utils.deleteFile(finalMyFile)
                            // After a successful upload the poll is reloaded, so the awarded state
                            // and winners shown come from the server.
                            fetchPollDetails()
                        } else {
                            Snackbar.make(rootView, result.error, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, bytes: ByteArray, error: Throwable) {
                    val apiErrorUtils = ApiErrorUtils()
                    // The progress dialog is hidden on every path, including both catch blocks, so
                    // it never stays on screen after the request ends.
                    mContext.hideProgressDialog()
                    val message = apiErrorUtils.getErrorMessage(error, statusCode)
                    Log.e(TAG, message)
                    Utils.deleteFile(finalMyFile)
                    Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
                }
            })
        } catch (e: JSONException) {
            mContext.hideProgressDialog()
            e.printStackTrace()
            Snackbar.make(rootView, e.localizedMessage, Snackbar.LENGTH_SHORT).show()
        } catch (e: FileNotFoundException) {
            mContext.hideProgressDialog()
            e.printStackTrace()
            Snackbar.make(rootView, e.localizedMessage, Snackbar.LENGTH_SHORT).show()
        }
    }

}
