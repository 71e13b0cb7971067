/*
 * Shows a bottom sheet that lists a question's filter options and, when the tick is tapped, passes
 * the question's filterItem to a listener and closes. newInstance must run first, because it
 * stores the listener, question and caller in companion fields shared by every instance.
 * onViewCreated reads those fields to build a FilterAdapter and to apply theme colors. If the
 * fields were never set in this process, the sheet closes itself instead.
 */
package com.zenrilor.poll.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenrilor.R.id
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.poll.adapters.FilterAdapter
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.QuestionsItem

class FilterFragment : BottomSheetDialogFragment() {

    private var mContext: Context? = null

    companion object {
        /**
         * These live in the companion, not in arguments, so a later newInstance call replaces the
         * values seen by any sheet still showing.
         */
        private lateinit var mQuestionsItem: QuestionsItem
        private lateinit var mFilterListener: FilterListener
        private lateinit var mInvokedFrom: String

        /**
         * Intended values for invokedFrom, which is passed unchanged to FilterAdapter.
         */
        val INVOKED_FROM_DETAIL = "detail"
        val INVOKED_FROM_LIST = "list"

        /**
         * Fills the shared fields before creating the fragment, so callers must use this rather
         * than the constructor.
         */
        fun newInstance(
            listener: FilterListener,
            questionsItem: QuestionsItem,
            invokedFrom: String
        ): FilterFragment {
            mFilterListener = listener
            mQuestionsItem = questionsItem
            mInvokedFrom = invokedFrom
            return FilterFragment()
        }

        /** False in a process where newInstance has not run, as when the system restores a sheet. */
        fun isPrepared() = ::mInvokedFrom.isInitialized
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // onViewCreated unwraps this with !!, relying on onCreate having run first.
        mContext = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false).apply {
            ButterKnife.bind(this@FilterFragment, this ?: return null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet restored after process death has no arguments, so it closes.
        if (!isPrepared()) return dismissAllowingStateLoss()

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.iv_tick).setOnClickListener {
            applyFilter()
        }
        val adapter = FilterAdapter(mContext!!, mQuestionsItem, mInvokedFrom)
        requireView().findViewById<RecyclerView>(R.id.rv_filter).layoutManager =
            LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rv_filter).adapter = adapter

        // The header takes the theme color, and the title and icons below take the matching
        // on-primary text color so they stay readable against it.
        requireView().findViewById<RelativeLayout>(R.id.rl_top)
            .setBackgroundColor(ThemeManager.getColor())
        requireView().findViewById<CATextView>(R.id.filter_text_view)
            .setTextColor(ThemeManager.getTextOnColorPrimary())
        // SRC_ATOP recolors only the icon's drawn pixels and keeps its transparent areas.
        requireView().findViewById<ImageView>(R.id.iv_back).getDrawable()
            .setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.iv_tick).getDrawable()
            .setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<RelativeLayout>(R.id.root)
            .setBackgroundColor(ThemeManager.getBackgroundColor())
    }

    private fun applyFilter() {
        Toast.makeText(activity, "Filter applied!", Toast.LENGTH_SHORT).show()
        // The listener gets the filterItem object held by the question and is called before the
        // sheet is dismissed.
        mFilterListener.onFilterDone(mQuestionsItem.filterItem)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface FilterListener {
        fun onFilterDone(filterItem: FilterItem)
    }
}
