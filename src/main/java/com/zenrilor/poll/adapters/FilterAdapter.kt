/*
 * Builds the rows of a survey filter screen, each a title above a multi-choice spinner. There are
 * nine fixed demographic rows, plus a row of the question's own choices unless the screen was
 * opened from the list. Binding a row reads its current value from the shared filter item,
 * pre-selects the matching spinner entries and, for demographic rows, writes that selection
 * straight back in normalized form. Each row's spinner adapter gets a listener that, on every
 * change, updates the spinner's text and stores the new selection in the same filter item. Each
 * demographic array holds a stored value (its first part) and a shown title (its second part) for
 * every entry, and the code pairs the two by index.
 */
package com.zenrilor.poll.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MASpinner
import com.zenrilor.poll.fragments.FilterFragment
import com.zenrilor.poll.interfaces.SpinnerOnItemSelectedListener
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.SpinnerItem
import com.zenrilor.surveyui.common.Utils
import java.util.HashSet

/**
 * Acts as its own spinner events listener, but only to log opening and closing; all filter state
 * is written from onBindViewHolder and its selection callback.
 */
class FilterAdapter(private val mContext: Context,
                    private val mQuestionsItem: QuestionsItem,
                    private val mInvokedFrom: String) : RecyclerView.Adapter<FilterAdapter.ViewHolder>(), MASpinner.OnSpinnerEventsListener {

    /**
     * Number of fixed demographic rows, at positions 0 to 8; the question row, when shown, is
     * position 9.
     */
    private val DEMOGRAPHICS_COUNT = 9
    /**
     * Filter object read from mQuestionsItem.filterItem once, at construction; every bind and
     * every spinner change below writes into it.
     */
    private val mFilterItem = mQuestionsItem.filterItem

    override fun onSpinnerOpened() {
        Log.d("FilterAdapter", "Spinner opened")
    }

    override fun onSpinnerClosed() {
        Log.d("FilterAdapter", "Spinner closed")
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        var title = ""
        // The age array stays the default for the question row, whose choices are in none of the
        // arrays.
        var spinnerArrayId = R.array.age_array
        var options = arrayOf<String>()
        var selectedValue: String? = null
        var selectedOption = 0
        val spinnerItemList = ArrayList<SpinnerItem>()

        if (position < DEMOGRAPHICS_COUNT) {
            when (position) {
                0 -> {
                    title = mContext.getString(R.string.age)
                    spinnerArrayId = R.array.age_array
                    selectedValue = mFilterItem.age
                }
                1 -> {
                    title = mContext.getString(R.string.gender)
                    spinnerArrayId = R.array.gender_array
                    selectedValue = mFilterItem.gender
                }
                2 -> {
                    title = mContext.getString(R.string.lbl_political_affiliation)
                    spinnerArrayId = R.array.political_array
                    selectedValue = mFilterItem.politicalParty
                }
                3 -> {
                    title = mContext.getString(R.string.lbl_education)
                    spinnerArrayId = R.array.education_array
                    selectedValue = mFilterItem.education
                }
                4 -> {
                    title = mContext.getString(R.string.lbl_occupation)
                    spinnerArrayId = R.array.occupation_array
                    selectedValue = mFilterItem.employmentStatus
                }
                5 -> {
                    title = mContext.getString(R.string.lbl_ethnicity)
                    spinnerArrayId = R.array.ethnicity
                    selectedValue = mFilterItem.race
                }
                6 -> {
                    title = mContext.getString(R.string.lbl_marital_status)
                    spinnerArrayId = R.array.marital_status
                    selectedValue = mFilterItem.maritalStatus
                }
                7 -> {
                    title = mContext.getString(R.string.lbl_parental_status)
                    spinnerArrayId = R.array.parental_status
                    selectedValue = mFilterItem.parentalStatus
                }
                8 -> {
                    title = mContext.getString(R.string.lbl_income)
                    spinnerArrayId = R.array.household_income
                    selectedValue = mFilterItem.householdIncome
                }
            }
            // Shown titles come from the second part and stored values from the first part, so
            // options[i] and allLists[i] describe the same entry.
            options = Utils.getSecondPartAsAList(mContext, spinnerArrayId).toTypedArray()

            val allLists = Utils.getFirstPartAsAList(mContext, spinnerArrayId)
            val size = options.size
            // An item starts selected when the stored value, or one of its ", "-joined values,
            // equals its first-part entry, ignoring case.
            for (index in 0 until size) {
                if (selectedValue != null) {
                    spinnerItemList.add(SpinnerItem(options[index], selectedValue.equals(allLists[index], true) ||
                            selectedValue.split(", ").any { it.equals(allLists[index], true) }))
                } else {
                    // With no stored value, every entry of the row starts unselected.
                    spinnerItemList.add(SpinnerItem(options[index], false))
                }
            }

            // First case-insensitive whole-value match, or -1 when the value is null, empty or
            // joined from several values.
            selectedOption = indexInFirstPart(mContext, spinnerArrayId, selectedValue)
        } else {
            // The question row needs questionText to be non-null; with null this throws.
            title = mQuestionsItem.questionText!!
            val temp = arrayListOf<String>()
            // Position 0 of the question row is the "All" entry, so choice k sits at list index k
            // + 1.
            temp.add(mContext.getString(R.string.all))
            val choicesLists: ArrayList<ChoicesItem>? = mQuestionsItem.choices
            if (choicesLists != null && choicesLists.size > 0) {
                val size = mQuestionsItem.choices.size
                for (index in 0 until size) {
                    temp.add(mQuestionsItem.choices[index].choiceText)
                }
            }
            options = temp.toTypedArray()
            options.forEach { spinnerItemList.add(SpinnerItem(it, false)) }
            // The question row's items start unchecked, so nothing below is pre-selected and its
            // choice is not written back here.
            selectedOption = mFilterItem.choicePosition
        }

        viewHolder.tvTitle.text = title
        // SRC_ATOP tints only the drawable's visible pixels, so both backgrounds keep their shapes
        // but take the theme colors.
        viewHolder.spinner.background.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        viewHolder.spinnerContainer.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        // Stays "All" when nothing is pre-selected; otherwise it becomes the selected titles
        // joined by ", ".
        var text: CharSequence = mContext.getString(R.string.all)

        val spinnerSelectedOption = HashSet<SpinnerItem>()
        val spinnerListTemp = ArrayList<SpinnerItem>()
        // The full list and the pre-selected subset are both handed to the spinner adapter, the
        // subset as its starting selection.
        for (currentItem in spinnerItemList) {
            spinnerListTemp.add(currentItem)
            if (currentItem.isSelected()) {
                spinnerSelectedOption.add(currentItem)
            }
        }

        // Normalizes the stored value on bind: with first parts ["a", "B"] and a stored "A, b",
        // both items start selected, and the field is rewritten as "a, B", ordered by the set's
        // iteration order rather than by the array.
        if (spinnerSelectedOption.size > 0) {
            val selectedSpinnerItems = arrayOfNulls<SpinnerItem>(spinnerSelectedOption.size)
            val tempSelected2 = arrayOfNulls<String>(spinnerSelectedOption.size)
            val tempSelected = arrayOfNulls<String>(spinnerSelectedOption.size)
            spinnerSelectedOption.toArray(selectedSpinnerItems)

            for (i in selectedSpinnerItems.indices) {
                tempSelected2[i] = selectedSpinnerItems[i]?.getTitle()

                val array1 = Utils.getFirstPartAsAList(mContext, spinnerArrayId)
                val array2 = Utils.getSecondPartAsAList(mContext, spinnerArrayId)

                // Each pre-selected title came from the second part, so this index maps it back to
                // its stored first-part value.
                val index = array2.indexOf(selectedSpinnerItems[i]?.getTitle())
                tempSelected[i] = array1[index]
            }

            text = tempSelected2.joinToString()

            // The field is picked by the row's title here, while the callback below picks it by
            // position; the question row has no pre-selected items and so never reaches this
            // branch.
            if (title.equals(mContext.getString(R.string.age), true)) {
                mFilterItem.age = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.gender), true)) {
                mFilterItem.gender = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_political_affiliation), true)) {
                mFilterItem.politicalParty = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_education), true)) {
                mFilterItem.education = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_occupation), true)) {
                mFilterItem.employmentStatus = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_ethnicity), true)) {
                mFilterItem.race = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_marital_status), true)) {
                mFilterItem.maritalStatus = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_parental_status), true)) {
                mFilterItem.parentalStatus = tempSelected.joinToString()
            } else if (title.equals(mContext.getString(R.string.lbl_income), true)) {
                mFilterItem.householdIncome = tempSelected.joinToString()
            }
        }

        // The cast holds because both the resource string and joinToString yield a String.
        val adapter = FilterSpinnerAdapter(mContext, text as String, spinnerListTemp, spinnerSelectedOption, object : SpinnerOnItemSelectedListener {
            override fun onItemSelected(spinnerSelectedOption: HashSet<SpinnerItem>?) {
                // The callback fails if the adapter passes a null set.
                val selectedSpinnerItems = arrayOfNulls<SpinnerItem>(spinnerSelectedOption!!.size)
                val tempSelected2 = arrayOfNulls<String>(spinnerSelectedOption.size)
                val tempSelected = arrayOfNulls<String>(spinnerSelectedOption.size)
                spinnerSelectedOption.toArray(selectedSpinnerItems)

                for (i in selectedSpinnerItems.indices) {
                    tempSelected2[i] = selectedSpinnerItems[i]?.getTitle()
                    // Both lists are reloaded from resources for every selected item.
                    val array1 = Utils.getFirstPartAsAList(mContext, spinnerArrayId)
                    val array2 = Utils.getSecondPartAsAList(mContext, spinnerArrayId)

                    val index = array2.indexOf(selectedSpinnerItems[i]?.getTitle())
                    // A choice of the question row is in no array, so its value is null.
                    tempSelected[i] = array1.getOrNull(index)
                }

                // An empty selection joins to an empty string, so the spinner falls back to
                // showing "All".
                text = tempSelected2.joinToString()

                if (text.isNotEmpty()) {
                    viewHolder.spinner.findViewById<CATextView>(R.id.text).setText(text)
                } else {
                    viewHolder.spinner.findViewById<CATextView>(R.id.text).setText(mContext.getString(R.string.all))
                }

                // Uses the position captured at bind time; row 9 writes the index of the one
                // ticked choice, or -1 (all choices) when none or several are ticked.
                when (position) {
                    // A demographic field with nothing ticked is stored as an empty string.
                    0 -> {
                        mFilterItem.age = tempSelected.joinToString()
                    }
                    1 -> {
                        mFilterItem.gender = tempSelected.joinToString()
                    }
                    2 -> {
                        mFilterItem.politicalParty = tempSelected.joinToString()
                    }
                    3 -> {
                        mFilterItem.education = tempSelected.joinToString()
                    }
                    4 -> {
                        mFilterItem.employmentStatus = tempSelected.joinToString()
                    }
                    5 -> {
                        mFilterItem.race = tempSelected.joinToString()
                    }
                    6 -> {
                        mFilterItem.maritalStatus = tempSelected.joinToString()
                    }
                    7 -> {
                        mFilterItem.parentalStatus = tempSelected.joinToString()
                    }
                    8 -> {
                        mFilterItem.householdIncome = tempSelected.joinToString()
                    }
                    9 -> {
                        // Example: ticking only the item at list index 3 stores 2; ticking only
                        // "All", at index 0, stores -1.
                        mFilterItem.choicePosition = maxOf(spinnerItemList.indexOf(selectedSpinnerItems.singleOrNull()), 0) - 1
                    }
                }
            }
        })

        viewHolder.spinner.setAdapter(adapter)
        // Always shows the spinner's first entry; the chosen items are carried by the adapter's
        // text and selection set, not by this position.
        viewHolder.spinner.setSelection(0)
        viewHolder.spinner.setSpinnerEventsListener(this)
    }

    /**
     * Inflated without attaching, because the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_filter, parent, false)
        return ViewHolder(view)
    }

    /**
     * Opened from the list, only the demographic rows are shown; from anywhere else, the
     * question-choice row is added as position 9.
     */
    override fun getItemCount(): Int {
        return if (mInvokedFrom == FilterFragment.INVOKED_FROM_LIST) {
            DEMOGRAPHICS_COUNT
        } else {
            DEMOGRAPHICS_COUNT + 1
        }
    }

    /**
     * Matches ignore case and return the first match; a value joined from several entries matches
     * none and gives -1.
     */
    private fun indexInFirstPart(context: Context, arrayId: Int, value: String?): Int {
        if (!TextUtils.isEmpty(value)) {
            val fromFirstList: List<String> = Utils.getFirstPartAsAList(context, arrayId)
            for (index in fromFirstList.indices) {
                if (fromFirstList[index].equals(value, true)) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Looks up the row's title, spinner and tinted container once per inflated view, so rebinding
     * reuses them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: CATextView = view.findViewById(R.id.tv_title)
        val spinner: MASpinner = view.findViewById(R.id.spinner)
        val spinnerContainer: RelativeLayout = view.findViewById(R.id.spinner_container)
    }
}
