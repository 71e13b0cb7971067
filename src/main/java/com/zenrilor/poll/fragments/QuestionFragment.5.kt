package com.zenrilor.poll.fragments

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.TextAnswersItem

class QuestionFragment : CAFragment(),
    PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>,
    PollChoiceAnswersAdapter.MultiSelectListener,
    FreeFormsAdapter.ItemClickListener<ChoicesItem>,
    FreeFormsAdapter.MultiSelectListener,
    PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {

    lateinit var complementaryInfo: CATextView

    // Builds the demographic summary text for a poll result and shows it in the
    // complementary info view, using one layout for detailed results and another otherwise.
    private fun setDemographicData(pollResult: PollResult?) {

        // pollResult must be non-null here. Any result type other than "detailed" takes this
        // simplified two-gender summary.
        if (pollResult!!.getResultType() != "detailed") {
            val respondents = pollResult.numberOfRespondents
            val percentFemaleRespondents = pollResult.percentFemaleRespondents
            // A missing female share counts as 0, so every respondent is then reported as male.
            val percentFemale = if (percentFemaleRespondents != null) percentFemaleRespondents.toInt() else 0
            val avgAgeRespondentsString = pollResult.avgAgeRespondents
            val percentMale = 100 - percentFemale
            // Counts are derived from the percentage. For example, 45% of 7 respondents is 3.15,
            // which rounds to 3 female. Math.rint rounds halves to even, so 50% of 5 gives 2.
            val numberFemaleRespondents = Math.rint((percentFemale * respondents).toDouble() / 100.0).toInt()
            // Taken as the remainder, so the female and male counts always sum to respondents.
            val numberMaleRespondents = respondents - numberFemaleRespondents

            // Argument order must match the placeholders in the string resource.
            complementaryInfo.setText(String.format(mContext.getString(R.string.respondents_complementary_info), "" + respondents, "" + percentFemale + "%", "" + numberFemaleRespondents, "" + percentMale + "%", "" + numberMaleRespondents, avgAgeRespondentsString.toString()))
        } else {
            val respondents = pollResult.numberOfRespondents
            val percentFemaleRespondents = pollResult.percentFemaleRespondents
            // Kept as Double, so whole values still print with a decimal, such as "45.0%".
            val femalePercentage = if (percentFemaleRespondents != null) percentFemaleRespondents.toDouble() else 0.0
            val percentMaleRespondents = pollResult.percentMaleRespondents
            val malePercentage = if (percentMaleRespondents != null) percentMaleRespondents.toDouble() else 0.0
            val percentOtherGenderRespondents = pollResult.percentOtherGenderRespondents
            val otherPercentage = if (percentOtherGenderRespondents != null) percentOtherGenderRespondents.toDouble() else 0.0
            val avgAgeRespondentsString = pollResult.avgAgeRespondents
            // This branch shows the result's own counts instead of deriving them from percentages.
            val femaleRespondents = pollResult.numberFemaleRespondents
            val maleRespondents = pollResult.numberMaleRespondents
            val otherRespondents = pollResult.numberOtherGenderRespondents

            complementaryInfo.setText(String.format(mContext.getString(R.string.respondents_complementary_info_other), "" + respondents, "" + femalePercentage + "%", "" + femaleRespondents, "" + malePercentage + "%", "" + maleRespondents, "" + otherPercentage + "%", "" + otherRespondents, avgAgeRespondentsString.toString()))
        }
    }

}
