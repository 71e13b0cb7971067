package com.zenrilor.poll.fragments

import android.util.Log
import android.view.View
import android.widget.ImageButton
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.poll.adapters.FreeFormsAdapter
import com.zenrilor.poll.adapters.PollChoiceAnswersAdapter
import com.zenrilor.poll.events.FilterEvent
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.TextAnswersItem
import com.zenrilor.surveyui.common.Utils
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener

/**
 * Fragment that receives item clicks and multi-select callbacks from both the choice and free-form
 * answer adapters. It also shows the active demographic filter as removable chips.
 */
class QuestionFragment : CAFragment(),
    PollChoiceAnswersAdapter.ItemClickListener<ChoicesItem>,
    PollChoiceAnswersAdapter.MultiSelectListener,
    FreeFormsAdapter.ItemClickListener<ChoicesItem>,
    FreeFormsAdapter.MultiSelectListener,
    PollChoiceAnswersAdapter.ItemClickListener2<TextAnswersItem> {

    /**
     * Must be assigned before setFilteredItemsChip runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filteredChipTagsView: ChipTagsView

    /**
     * Shown and hidden together with filteredChipTagsView, so the label never appears without the
     * chips.
     */
    lateinit var labelFilterApplied: CATextView

    /**
     * Sets the filtered items chip.
     *
     * @param filteredQuestionsItem the filtered questions item
     */
    private fun setFilteredItemsChip(filteredQuestionsItem: QuestionsItem) {
        // Chips show only when at least one of the nine filter fields holds a value other than the
        // all_uppercase string. A field that is null, empty or equal to that string counts as "no
        // filter". When every field is like that, both views are hidden instead.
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
            // Both views are made visible before the tags are built, so a failed lookup below
            // leaves them showing with the previous chips.
            labelFilterApplied.visibility = View.VISIBLE
            filteredChipTagsView.visibility = View.VISIBLE

            // Collects chips across all categories before the single setTags call below.
            val tagList = ArrayList<Tag>()

            // adapterId is captured and reassigned by the chip listener below. Each branch there
            // sets it before use, so its value here only matters for the first block.
            var adapterId: Int = R.array.age_array

            if (filteredQuestionsItem.filterItem?.age != null && !filteredQuestionsItem.filterItem?.age.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.age != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.age_array
                // Stored values are joined with ", " (comma plus space), the same separator
                // joinToString uses when a chip is removed. A value written as "A,B" stays one
                // element and is looked up whole. An entry repeated in the field produces repeated
                // chips.
                val ageList = filteredQuestionsItem.filterItem?.age.orEmpty().split(", ")
                // The empty strings are placeholders; every slot is overwritten in the loop.
                val ageValues = Array(ageList.size, { "" })
                // split always returns at least one element, so the loop runs for every non-empty
                // field.
                if (ageList.isNotEmpty())
                    for (x in ageList.indices) {
                        // The first and second lists from Utils are read as parallel arrays: the
                        // stored key's index in the first list selects the display label at the
                        // same index in the second. A key absent from the first list gives indexOf
                        // -1, and the lookup throws IndexOutOfBoundsException.
                        ageValues[x] =
                            Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(ageList[x])]
                        // The category string is what removeItem matches on. It must stay
                        // identical, ignoring case, to the label checked in the listener, or
                        // removing the chip will not clear the filter.
                        tagList.add(Tag(ageValues[x], "Age"))
                    }
            }

            if (filteredQuestionsItem.filterItem?.education != null && !filteredQuestionsItem.filterItem?.education.isNullOrEmpty() &&
                filteredQuestionsItem.filterItem?.education != getString(R.string.all_uppercase)
            ) {
                adapterId = R.array.education_array
                val educationList = filteredQuestionsItem.filterItem?.education.orEmpty().split(", ")
                val educationValues = Array(educationList.size, { "" })
                if (educationList.isNotEmpty())
                    for (x in educationList.indices) {
                        // Same key-to-label mapping as age, using the education arrays.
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
                        // Employment values use the occupation arrays.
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
                // Income values use the household_income arrays.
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
                // Race values use the ethnicity arrays.
                adapterId = R.array.ethnicity
                val raceList = filteredQuestionsItem.filterItem?.race.orEmpty().split(", ")
                val raceValues = Array(raceList.size, { "" })
                if (raceList.isNotEmpty())
                    for (x in raceList.indices) {
                        raceValues[x] = Utils.getSecondPartAsAList(mContext!!, adapterId)[Utils.getFirstPartAsAList(mContext!!, adapterId).indexOf(raceList[x])]
                        tagList.add(Tag(raceValues[x], "Race"))
                    }
            }

            // Tags are added in a fixed order: age, education, employment, gender, income,
            // marital, parental, political, race. This order does not follow the visibility check.
            filteredChipTagsView.setTags(tagList)

            // Removing a chip drops its value from the matching filter field and re-applies the filter
            filteredChipTagsView.setUpdateListener(object : ChipUpdatesListener {
                // The String overload is the one that edits the filter. name must match a category
                // label given to Tag above, ignoring case; a null or unknown name changes no field
                // but still re-fires the filter event. position is the chip's display label, not
                // an index.
                override fun removeItem(position: String?, name: String?) {
                    var list: List<String>?
                    var valueList: List<String>?

                    Log.d(TAG, "Chip removed: $position")
                    // name is nullable. The String? equals extension returns false for null, so a
                    // null name falls through every branch.
                    if (name.equals("Age", true)) {
                        adapterId = R.array.age_array
                        list = filteredQuestionsItem.filterItem?.age?.split(", ")
                        valueList = ArrayList()
                        // A null field skips the loop and is set to the all_uppercase string
                        // directly.
                        if (list != null && list.isNotEmpty()) {
                            for (x in list.indices) {
                                if (!position.isNullOrEmpty()) {
                                    // This is the reverse lookup: label index in the second list
                                    // gives the stored key from the first list. A label missing
                                    // from the second list gives index -1 and throws.
                                    val value = Utils.getFirstPartAsAList(mContext!!, adapterId)[Utils.getSecondPartAsAList(mContext!!, adapterId).indexOf(position)]
                                    // Matching is a case-insensitive substring test against the
                                    // removed key. So a stored entry is dropped if it equals the
                                    // removed key, or if it appears anywhere inside it. If
                                    // position is null or empty, nothing is kept and the field
                                    // falls back to the all_uppercase string.
                                    if (!value.contains(list[x], true))
                                        valueList.add(list[x])
                                }
                            }
                            // An emptied field is reset to the all_uppercase string rather than
                            // left empty, so the visibility check treats it as unfiltered. For
                            // example, "A, B" minus B gives "A"; then minus A gives the
                            // all_uppercase string.
                            if (valueList.isEmpty())
                                filteredQuestionsItem.filterItem?.age = getString(R.string.all_uppercase)
                            else
                                filteredQuestionsItem.filterItem?.age = valueList.joinToString(", ")
                        } else
                            filteredQuestionsItem.filterItem?.age = getString(R.string.all_uppercase)
                    } else if (name.equals("Education", true)) {
                        // Set before the lookup, because adapterId is shared by all branches and
                        // keeps whatever the last chip removal or tag block assigned.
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
                                    if (!value.contains(list[x], true))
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
                                    if (!value.contains(list[x], true))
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
                                    if (!value.contains(list[x], true))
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
                                    if (!value.contains(list[x], true))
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
                    // This runs after the filter item has been changed in place. The same
                    // filteredQuestionsItem instance is passed on, so the chips are rebuilt from
                    // the updated fields.
                    onEvent(FilterEvent(filteredQuestionsItem))
                }

                // Tapping a chip reopens the filter UI by clicking the ib_filter button in
                // mContext. mContext must hold a view with that id, or performClick runs on null
                // and throws.
                override fun clickItem(position: Int) {
                    mContext!!.findViewById<ImageButton>(com.zenrilor.R.id.ib_filter).performClick()
                }

                override fun removeItem(position: Int) {
                }
            })
        } else {
            labelFilterApplied.visibility = View.GONE
            filteredChipTagsView.visibility = View.GONE
        }
    }

}
