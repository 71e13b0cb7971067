package com.zenrilor.poll.fragments

import android.text.TextUtils
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.RespondentsItem
import com.zenrilor.poll.models.TextAnswersItem

class QuestionFragment : CAFragment(), PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>,
    PollChoiceAnswersAdapter.MultiSelectListener, FreeFormsAdapter.ItemClickListener<ChoicesItem>, FreeFormsAdapter.MultiSelectListener, PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {
    // Applies the question's filters to its respondents or text answers and updates the demographic summary.
    private fun updateDataByFilter(questionsItem: QuestionsItem?): QuestionsItem {
        val result = PollResult()
        if (questionsItem?.choices != null && questionsItem.choices.size > 0) {
            // Work on a copy so the question's full respondent lists stay intact, and a later call
            // with different filters starts again from unfiltered data.
            val clonedQuestionsItem = questionsItem.cloneIt()

            val respondentsList: MutableList<RespondentsItem> = ArrayList()
            val filteredRespondentsList: MutableList<RespondentsItem> = ArrayList()

            // Filters are applied only in "detailed" mode. In any other mode the copy keeps its
            // respondent lists exactly as copied.
            if (resultType == "detailed") {
                if (questionsItem.choices != null && questionsItem.choices.size > 0) {
                    for (i in questionsItem.choices.indices) {
                        // The copy's list is emptied, and only respondents that pass every filter
                        // are added back to it.
                        clonedQuestionsItem.choices[i].respondents.clear()

                        val respondents = questionsItem.choices[i].respondents
                        for (j in respondents.indices) {
                            val respondentsItem = respondents[j]
                            // Store the choice index on each respondent so that one passing the
                            // filters can be put back under the same choice in the copy.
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
                // Filters combine with AND. A filter whose text is empty is inactive. When a
                // filter is active, a respondent with no value for that field is dropped, and this
                // null check runs before the non-null assertion below.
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

                    // The age filter lists ranges tested by ageIsBetween, not exact values like
                    // the other fields.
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
                    // choicePosition was set above from the original choice index, so it is always
                    // a valid index into the copy's choices.
                    clonedQuestionsItem.choices[respondentItem.choicePosition].respondents.add(
                        respondentItem
                    )
                }
            }
            if (resultType == "detailed") {
                // When no respondent passes the filters, the summary is built from all of the
                // question's respondents instead.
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
                        // A respondent with no age counts as 22 in the sum. For ages 30, none and
                        // 38, the average is (30 + 22 + 38) / 3 = 30.
                        sumOfAges += if (respondentsItem.age != null) respondentsItem.age!!.toInt() else 22
                        sumOfFemale += if ("female" == respondentsItem.gender) 1 else 0
                        sumOfMale += if ("male" == respondentsItem.gender) 1 else 0
                        // "Other" counts everyone whose gender is not exactly "male" or "female",
                        // including null and differently cased values. Filter matching, by
                        // contrast, ignores case.
                        sumOfOther += if ("male" != respondentsItem.gender && "female" != respondentsItem.gender) 1 else 0
                    }

                    // Integer division truncates. For 2 females out of 3, the result is 200 / 3 =
                    // 66. Three groups of 1 each give 33 + 33 + 33 = 99, so the percentages need
                    // not add up to 100.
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

                    // Same computation as the branch above, but over the filtered respondents
                    // only.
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
                // mResult must be set before this runs, or the assertion throws.
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            } else {
                // Outside "detailed" mode the count comes from the question, and age and female
                // share come from mResult, defaulting to "0". Male and other-gender fields are
                // left unset.
                result.numberOfRespondents =
                    questionsItem.questionNumberRespondents.toInt()
                result.avgAgeRespondents = mResult?.avgAgeRespondents ?: "0"
                result.percentFemaleRespondents = mResult?.percentFemaleRespondents ?: "0"
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            }
            if (resultType == "detailed") {
                for (i in clonedQuestionsItem.choices.indices) {
                    // Counts and percentages use only the filtered respondents. For 3 of 12
                    // filtered respondents, the percentage is 3 * 100 / 12f = 25.0.
                    clonedQuestionsItem.choices[i].choiceCount =
                        clonedQuestionsItem.choices[i].respondents.size
                    clonedQuestionsItem.choices[i].choicePercent =
                        (clonedQuestionsItem.choices[i].respondents.size * 100) / filteredRespondentsList.size.toFloat()
                }
            } else if (resultType == "aggregate") {
                // Aggregate results carry a precomputed sum per choice. Each percentage is its
                // share of the total: sums 1 and 3 give 25.0 and 75.0.
                var sum = 0
                for (i in clonedQuestionsItem.choices.indices) {
                    sum += clonedQuestionsItem.choices[i].sum
                }
                for (i in clonedQuestionsItem.choices.indices) {
                    clonedQuestionsItem.choices[i].choiceCount = clonedQuestionsItem.choices[i].sum
                    clonedQuestionsItem.choices[i].choicePercent =
                        (clonedQuestionsItem.choices[i].sum * 100).toFloat() / sum
                }
            }
            // Sorting runs last, after counts and percentages are filled in, so it uses
            // ChoicesItem's own ordering on the updated items.
            clonedQuestionsItem.choices.sort()
            return clonedQuestionsItem
        } else if (questionsItem?.textAnswers != null && questionsItem.textAnswers.size > 0) {
            // Free-text questions go through the same filtering, with each text answer treated as
            // a respondent.
            val clonedQuestionsItem = questionsItem.cloneIt()

            val respondentsList: MutableList<RespondentsItem> = ArrayList()
            val filteredRespondentsList: MutableList<RespondentsItem> = ArrayList()

            if (resultType == "detailed") {
                val respondents = questionsItem.textAnswers
                // The copy's text answers are rebuilt from the answers that pass the filters.
                clonedQuestionsItem.textAnswers.clear()
                for (i in respondents.indices) {
                    val respondentsItem = respondents[i]
                    // choicePosition is only set here, and placement uses the answer itself rather
                    // than this index.
                    respondentsItem.choicePosition = i
                }
                respondentsList.addAll(respondents)
                // Unlike the choice branch, this asserts that the question has a filter item, and
                // it throws if there is none.
                val questionFilters: FilterItem = questionsItem.filterItem!!
                for (k in respondentsList.indices) {
                    // Text answers are TextAnswersItem entries handled through their
                    // RespondentsItem fields.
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
            // The summary rules match the choice branch: fall back to all answers when none pass,
            // count a missing age as 22, and truncate by integer division.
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
                // Outside "detailed" mode the summary comes from the question count and mResult,
                // as in the choice branch.
                result.numberOfRespondents = questionsItem.questionNumberRespondents.toInt()
                result.avgAgeRespondents = mResult?.avgAgeRespondents ?: "0"
                result.percentFemaleRespondents = mResult?.percentFemaleRespondents ?: "0"
                result.resultType = mResult!!.resultType
                setDemographicData(result)
            }
            return clonedQuestionsItem
        }
        // A question with neither choices nor text answers returns the stored original unchanged
        // and updates no summary. mOriginalQuestionsItem must be set.
        return mOriginalQuestionsItem!!
    }

    /**
     * True when the respondent's value equals any entry of the filter list, ignoring case.
     */
    private fun isRespondentValueIntoFilters(
        filters: String,
        respondentValue: String
    ): Boolean {
        // Entries are separated by exactly ", ". "male, female" matches "Male", but "male,female"
        // is a single entry.
        val filtersList: List<String> = filters.split(", ")
        if (filtersList.isEmpty()) return false

        for (filterValue in filtersList) {
            if (filterValue.equals(respondentValue, ignoreCase = true)) return true
        }
        return false
    }

    /**
     * True when the respondent's age lies in any of the listed age ranges.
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

    /**
     * Returned as is when the question has neither choices nor text answers.
     */
    private var mOriginalQuestionsItem: QuestionsItem? = null
    /**
     * Supplies the resultType copied into every summary and the fallback age and female share
     * outside "detailed" mode.
     */
    private var mResult: PollResult? = null
    /**
     * Only "detailed" and "aggregate" are handled. Any other value, including null, leaves the
     * choice counts and percentages as copied.
     */
    private var resultType: String? = null
}
