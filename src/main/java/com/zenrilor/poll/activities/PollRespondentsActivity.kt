/*
 * Lists the respondents for one poll question passed in through the intent and lets the user
 * narrow them with a filter dialog. The question ("question_item") and the poll id ("poll_id", -1
 * if missing) are read first and given to PollRespondentsAdapter. The toolbar title then shows the
 * adapter's item count. The FAB opens FilterFragment, whose callback applies the chosen filter to
 * the adapter and refreshes the count, so the title tracks the filtered size.
 */
package com.zenrilor.poll.activities

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.poll.adapters.PollRespondentsAdapter
import com.zenrilor.poll.fragments.FilterFragment
import com.zenrilor.poll.models.FilterItem
import com.zenrilor.poll.models.QuestionsItem
import kotlinx.android.synthetic.main.activity_poll_respondents.*

class PollRespondentsActivity : CACompatActivity() {
    private var questionsItem: QuestionsItem? = null
    private var mPollId: Int = -1
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PollRespondentsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_respondents)

        // The cast throws if the extra is missing, because null cannot be cast to the non-null
        // QuestionsItem type.
        questionsItem = intent.getSerializableExtra("question_item") as QuestionsItem
        mPollId = intent.getIntExtra("poll_id", -1)

        showBackButton(true)
        showTokenBalance(false, false)

        mRecyclerView = findViewById(R.id.rv_respondents)
        mAdapter = PollRespondentsAdapter(this, questionsItem, mPollId)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.adapter = mAdapter
        // The count comes straight from the adapter. For example, 12 rows give the details label
        // followed by " (12)".
        setToolbarTitle(mAdapter!!.itemCount)

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onFabClick()
            }
        })

        // Theming
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Themed once in onCreate, and nothing is registered here to follow later theme or
            // background changes.
            fab.background = ThemeManager.getPressedColorRippleDrawable()
        } else {
            fab.background = ThemeManager.getPressedColorShapeDrawable(fab.width, fab.height)
        }
        fab.drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)

        root.setBackgroundColor(ThemeManager.getBackgroundColor())
    }

    fun onFabClick() {
        // INVOKED_FROM_DETAIL is passed so the fragment knows which screen opened it. The listener
        // runs when the fragment reports a finished filter.
        val filterFragment = FilterFragment.newInstance(object : FilterFragment.FilterListener {
            override fun onFilterDone(filterItem: FilterItem) {
                mAdapter?.applyFilter(filterItem)
                // Re-reads itemCount after filtering so the title matches the rows now shown.
                setToolbarTitle(mAdapter!!.itemCount)
            }
        }, questionsItem!!, FilterFragment.INVOKED_FROM_DETAIL)
        filterFragment.show(supportFragmentManager, "fragment_filter")
    }

    // Builds the title from the details label and a count. For example, count 3 gives the label
    // followed by " (3)".
    fun setToolbarTitle(count: Int) {
        title = getString(R.string.details) + " (" + count + ")"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
