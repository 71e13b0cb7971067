/*
 * Prepares the message list screen's views that are set up right away. It looks up views from the
 * fragment's root view, registers theme callbacks and picks the empty-state message. When the
 * launch arguments carry search-result row ids, it also inflates a bar that steps through the
 * matching messages. Both arrow listeners share one Position object that holds the current index
 * into the sorted ids, and each tap tries to scroll the list to that message's adapter position.
 * init must run after fragment.rootView exists, because every lazy lookup force-unwraps it on
 * first use.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CIELChEvaluator
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.ComposeView
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import java.util.Collections

class ViewInitializerNonDeferred(val fragment: MessageListFragment) {

    /**
     * Lazy, so the first value of fragment.activity is kept for later calls, even if that first
     * value was null.
     */
    private val activity: FragmentActivity? by lazy { fragment.activity }
    /**
     * Unlike the lazy fields, this getter reads fragment.argManager again on every access.
     */
    private val argManager: MessageInstanceManager?
        get() = fragment.argManager
    /**
     * Each of these lazy lookups runs findViewById once, on first access, and throws a
     * NullPointerException if fragment.rootView is still null at that moment.
     */
    internal val mEmptyStateIcon by lazy { fragment.rootView!!.findViewById<ImageView>(R.id.empty_state_icon) }
    internal val mEmptyStateText by lazy { fragment.rootView!!.findViewById<CATextView>(R.id.empty_state_text) }
    internal val mEmptyStateAction by lazy { fragment.rootView!!.findViewById<CATextView>(R.id.empty_state_action) }
    internal val mComposeView by lazy { fragment.rootView!!.findViewById<ComposeView>(R.id.message_container) }
    internal val mDisabledReplies by lazy { fragment.rootView!!.findViewById<CATextView>(R.id.disabled_replies) }
    internal val containerSearchResultsViewStub by lazy { fragment.rootView!!.findViewById<ViewStub>(R.id.container_search_results_view_stub) }
    internal val scrollToBottom by lazy { fragment.rootView!!.findViewById<ImageView>(R.id.scrollBottomButton) }
    internal val scrollBottomView by lazy { fragment.rootView!!.findViewById<LinearLayout>(R.id.scrollBottom) }
    private val skipView by lazy { fragment.rootView!!.findViewById<CATextView>(R.id.skip_view) }
    private val root by lazy { fragment.rootView!!.findViewById<View>(R.id.root) }
    private val alertLayoutViewStub by lazy { fragment.rootView!!.findViewById<ViewStub>(R.id.view_mei_alert_view_stub) }

    /**
     * Rebuilt from the conversation color and the theme color whenever the CONVERSATION_THEME
     * callback runs.
     */
    private var mCIELChEvaluator: CIELChEvaluator? = null


    fun init(savedInstanceState: Bundle?) {
        // The recycler is set up here only on a fresh start, when there is no saved state.
        if (savedInstanceState == null)
            fragment.messageListLoader.initRecycler()
        // Each registration ties a refresh callback to one preference key, with this object as its
        // owner.
        LiveViewManager.registerView(
                CAPreference.THEME,
                this,
                object : LiveView {
                    override fun refresh(key: String) {
                        mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                    }
                }
        )
        LiveViewManager.registerView(CAPreference.CONVERSATION_THEME, this, object : LiveView {
            override fun refresh(key: String) {
                // Force-unwraps argManager, so this callback throws if the fragment has no
                // argument manager when it runs.
                val color = fragment.argManager!!.color
                val themeColor = ThemeManager.getThemeColor()
                mCIELChEvaluator = CIELChEvaluator(color, themeColor)
            }
        })

        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String) {
                // The bubble tint is applied only while the disabled-replies banner is visible.
                if (mDisabledReplies.visibility == View.VISIBLE) {
                    mDisabledReplies.background.setColorFilter(ThemeManager.getNeutralBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                }
            }
        })
        // The scroll-to-bottom button gets an icon tinted with the secondary text color, a
        // theme-color background tint and 66% opacity.
        scrollToBottom.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        ViewCompat.setBackgroundTintList(scrollToBottom, ColorStateList.valueOf(ThemeManager.getThemeColor()))
        scrollToBottom.setAlpha(0.66f)


        // The default-SMS-app check wins over the permission check: a missing default role always
        // shows the set-default prompt, even when permissions are also missing.
        if (!Utils.isDefaultSmsApp(activity)) {
            mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText.setText(R.string.mei_default_handler)
            mEmptyStateAction.setText(R.string.set_default)
            ViewUtil.showViews(mEmptyStateAction, mEmptyStateIcon, mEmptyStateText)
        } else if (!fragment.permissionHelper.hasPermissionsToReadContacts() || !fragment.permissionHelper.hasPermissionsToReadSMS()
                || !fragment.permissionHelper.hasPermissionsToReadPhoneState()) {
            mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText.setText(R.string.read_sms_permission)
            mEmptyStateAction.setText(R.string.grant_permissions)
            ViewUtil.showViews(mEmptyStateText, mEmptyStateIcon, mEmptyStateAction)
        } else {
            // With both checks passed, only the icon and a loading text are shown, with no action
            // button.
            mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText.setText(R.string.loading_conversation)
            ViewUtil.showViews(mEmptyStateIcon, mEmptyStateText)
        }
        // The search navigation bar is built only when the arguments carry a row-id array.
        if(argManager!!.argRowIds != null){
            initSearchResultViewStub()
        }
    }

    fun initSearchResultViewStub(){
        // Inflating replaces the stub, so the views below can be found only after this call, and a
        // second inflate of the same stub would fail.
        containerSearchResultsViewStub.inflate()
        val containerSearchResults = fragment.rootView!!.findViewById<ConstraintLayout>(R.id.container_search_results)
        val goForwardImage = fragment.rootView!!.findViewById<ImageView>(R.id.go_forward_image)
        val goPreviousImage = fragment.rootView!!.findViewById<ImageView>(R.id.go_previous_image)
        val closeSearchButton = fragment.rootView!!.findViewById<AppCompatImageView>(R.id.close_search)
        val resultsSummary = fragment.rootView!!.findViewById<CATextView>(R.id.search_results_summary)
        containerSearchResults.visibility = View.VISIBLE
        val rowIds = argManager!!.argRowIds!!
        // A sorted copy makes the arrows move in ascending row-id order, whatever order the ids
        // arrived in.
        val rowIdSorted: MutableList<Long> = ArrayList(rowIds.asList())
        Collections.sort(rowIdSorted)
        val currentRow = argManager!!.argRowId
        // Throws IllegalArgumentException if argRowId is not among the row ids. Example: ids [30,
        // 10, 20] with current row 20 sort to [10, 20, 30], giving position 1 and summary
        // arguments 2 and 3.
        val rowId = Position(rowIdSorted, currentRow)
        // The position is shown 1-based, together with the total count.
        val summary = String.format(fragment.requireActivity().getString(R.string.text_results_summary), rowId.position+1, rowIdSorted.size)
        resultsSummary.text = summary
        // At either end of the list, the matching arrow is disabled and greyed with the secondary
        // text color.
        if (!rowId.hasNext()) {
            goForwardImage.isEnabled = false
            goForwardImage.drawable.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        }
        if (!rowId.hasPrevious()) {
            goPreviousImage.isEnabled = false
            goPreviousImage.drawable.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        }
        goForwardImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The hasNext guard means this call never reaches the wrap-around in
                // Position.next.
                val nextRow = if(rowId.hasNext())  rowId.next() else null
                val linearLayoutManager = fragment.messageListLoader.manager
                // The cursor counts as missing if either the adapter or its cursor is null.
                val cursor = if (fragment.messageListLoader.adapter !=null && fragment.messageListLoader.adapter!!.cursor != null) fragment.messageListLoader.adapter!!.cursor else null
                if (nextRow != null && cursor != null) {
                    Log.d(MessageListFragmentLegacy.TAG, "mRowId: $nextRow")
                    // A result of -1 means the row id was not found in the cursor.
                    val position = SmsMmsUtils.getPositionForMessageId(cursor, nextRow)
                    Log.d(MessageListFragmentLegacy.TAG, "position: $position")
                    if (position != -1) {
                        // Scrolling waits 600 ms, and the isAdded check stops the delayed work
                        // once the fragment is detached, where requireActivity would throw.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                if (!fragment.isAdded) return
                                linearLayoutManager.scrollToPosition(position)
                                // A further 400 ms lets the scroll lay out the row; before that,
                                // findViewHolderForAdapterPosition can return null and no shake
                                // happens.
                                Handler().postDelayed({
                                    val messageListViewHolder = fragment.messageListLoader.messageList.findViewHolderForAdapterPosition(position) as? MessageListViewHolder
                                    if (messageListViewHolder != null && fragment.isAdded)
                                        AnimatorUtils.shakeView(fragment.activity, messageListViewHolder.itemView)
                                }, 400)
                                val updatedSummary = String.format(fragment.requireActivity().getString(R.string.text_results_summary), rowId.position+1, rowIdSorted.size)
                                resultsSummary.text = updatedSummary
                                // After a forward step a previous row always exists, so the back
                                // arrow is re-enabled; the forward arrow is disabled only at the
                                // last row.
                                if (!rowId.hasNext()) {
                                    goForwardImage.isEnabled = false
                                    goForwardImage.drawable.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
                                }
                                if (rowId.hasPrevious()) {
                                    goPreviousImage.isEnabled = true
                                    goPreviousImage.drawable.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)

                                }
                            }
                        }, 600)

                    } else {
                        // Undoes the index advance, so Position stays on the row the user is still
                        // seeing when the target message is not in the cursor.
                        rowId.previous()
                    }
                } else if (nextRow != null) {
                    // The same undo applies when no cursor is available yet.
                    rowId.previous()
                }
            }
        })
        goPreviousImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val previousRow = if(rowId.hasPrevious())  rowId.previous() else null
                val layoutManager = fragment.messageListLoader.messageList.layoutManager
                // This cast throws if the list's layout manager is not a LinearLayoutManager.
                val linearLayoutManager = layoutManager as LinearLayoutManager
                val cursor = if (fragment.messageListLoader.adapter !=null && fragment.messageListLoader.adapter!!.cursor != null) fragment.messageListLoader.adapter!!.cursor else null
                if (previousRow != null && cursor != null) {
                    Log.d(MessageListFragmentLegacy.TAG, "mRowId: $previousRow")
                    val position = SmsMmsUtils.getPositionForMessageId(cursor, previousRow)
                    Log.d(MessageListFragmentLegacy.TAG, "position: $position")
                    if (position != -1) {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                if (!fragment.isAdded) return
                                linearLayoutManager.scrollToPosition(position)
                                Handler().postDelayed({
                                    val messageListViewHolder = fragment.messageListLoader.messageList.findViewHolderForAdapterPosition(position) as? MessageListViewHolder
                                    if (messageListViewHolder != null && fragment.isAdded)
                                        AnimatorUtils.shakeView(fragment.requireActivity(), messageListViewHolder.itemView)
                                }, 400)
                                val updatedSummary = String.format(fragment.requireActivity().getString(R.string.text_results_summary), rowId.position+1, rowIdSorted.size)
                                resultsSummary.text = updatedSummary
                                if (!rowId.hasPrevious()) {
                                    goPreviousImage.isEnabled = false
                                    goPreviousImage.drawable.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
                                }
                                if (rowId.hasNext()) {
                                    goForwardImage.isEnabled = true
                                    goForwardImage.drawable.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)

                                }
                            }
                        }, 600)

                    } else {
                        // Moves the index forward again to cancel the unsuccessful backward step.
                        rowId.next()
                    }
                } else if (previousRow != null) {
                    rowId.next()
                }
            }
        })
        closeSearchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeSearch()
            }
        })

    }

    private fun closeSearch() {
        // Calling overridePendingTransition(0, 0) both before and after finish suppresses the
        // transition animations for the close and for the relaunch.
        fragment.requireActivity().overridePendingTransition(0, 0)
        fragment.requireActivity().finish()
        fragment.requireActivity().overridePendingTransition(0, 0)
        // The conversation is rebuilt from the launch arguments, and the screen is then reopened
        // through MessageListActivity.launch.
        val conversation = Conversation().apply {
            id = argManager!!.conversationId
            color = argManager!!.color
            phoneNumbers = argManager!!.phoneNumbers
            title = argManager!!.title
        }
        MessageListActivity.launch(fragment.requireActivity() as CACompatActivity, conversation, -1L, null, true, null, true, -1L, "")
    }

    /**
     * Holds a movable index into a list of row ids and rejects a starting row that is not in the
     * list.
     */
    internal class Position(private val rowId: List<Long>, position: Long) {
        /**
         * Always between 0 and size - 1 after construction; only next and previous change it.
         */
        var position: Int = 0
            private set

        init {
            // Example: list [10, 20, 30] with row 20 gives index 1, while row 25 gives -1 and
            // throws.
            this.position = rowId.indexOf(position)
            if (this.position == -1) {
                throw IllegalArgumentException("Not a valid Row: $position")
            }
        }

        operator fun hasNext(): Boolean {
            // With size 3, this is true only for index 0 or 1.
            return position + 1 < rowId.size
        }

        fun hasPrevious(): Boolean {
            // This is false only at index 0.
            return position - 1 >= 0
        }

        // Wraps around to the first row after the last one
        operator fun next(): Long {
            // Example: with size 3 at index 2, the index wraps to 0 and row 10 of [10, 20, 30] is
            // returned.
            position++
            if (position >= rowId.size) {
                position = 0
            }
            return rowId[position]
        }

        // Wraps around to the last row before the first one
        fun previous(): Long {
            // Example: at index 0 with size 3, the index wraps to 2 and the last row is returned.
            position--
            if (position < 0) {
                position = rowId.size - 1
            }
            return rowId[position]
        }
    }
}
