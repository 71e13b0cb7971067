/*
 * Loads the stream-card messages of the current conversation off the UI thread and hands them to
 * the loader. It reads a message cursor, builds the contact maps by number and by title when
 * either is missing, and posts setMessages through the given handler. It then reads the latest
 * polls and, on the UI thread, either hides the empty state or shows it. When fewer than 3
 * messages came back it also calls loadMore directly. Both running flags are cleared at the end,
 * on success and after an exception.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Handler
import android.util.Log
import android.view.View
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.utils.ViewUtil

internal class MessageLoadRunnable(
    private val loader: StreamListLoader,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Returns before the try, so the running flags cleared below are left as they are.
        if (loader.activity == null) {
            return  // not attached to an activity
        }
        try {
            val source = DataSource
            val cursor = source.getAllStreamCardsMessages(
                loader.activity!!,
                loader.argManager!!.conversationId,
                8000
            )
            // cursor!! throws when the source returns null; the catch below then clears the flags.
            // The count drives both the empty-state choice and the loadMore check further down.
            loader.messageLoadedCount = cursor!!.getCount()
            val numbers = loader.argManager!!.phoneNumbers
            val title = loader.argManager!!.title
            // Contact lookups run only when either map is missing; later runs reuse both maps as
            // stored on the loader.
            if (loader.contactMap == null || loader.contactByNameMap == null) {
                val contacts = source.getContacts(loader.activity!!, numbers)
                val contactsByName = source.getContactsByNames(loader.activity!!, title)
                loader.contactMap = loader.fillMapByNumber(numbers, contacts)
                loader.contactByNameMap = loader.fillMapByName(title,contactsByName)
            }
            // setMessages runs on the handler's thread; this method hands the cursor over and
            // never closes it.
            handler.post(object : Runnable {
                override fun run() {
                    loader.setMessages(
                        cursor,
                        loader.contactMap!!,
                        loader.contactByNameMap!!
                    )
                }
            })
            // Runs on this thread right after posting, so it may finish before the posted
            // setMessages has run.
            val db: PollsDBHelper = PollsDBHelper.getInstance(loader.activity)
            loader.pollItemsArrayList = db.getLastPollsItemArrayList()
            Log.d(StreamListLoader.TAG, "pollItemsArrayList.size: " + loader.pollItemsArrayList.size)
            loader.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    // Example: 0 messages sets progress to 90 and shows the empty icon and text; 5
                    // messages hides the empty-state views and the progress view.
                    if (loader.messageLoadedCount > 0) {
                        ViewUtil.hideViews(
                            loader.binding.emptyStateIcon,
                            loader.binding.emptyStateText,
                            loader.binding.emptyStateAction,
                            loader.binding.progressOptimization
                        )
                    } else {
                        loader.binding.progressOptimization.setProgress(
                            90,
                            true
                        )
                        loader.binding.emptyStateIcon
                            .setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                        loader.binding.emptyStateText
                            .setText(R.string.hint_no_stream_cards)
                        ViewUtil.showViews(
                            loader.binding.emptyStateIcon,
                            loader.binding.emptyStateText
                        )
                    }
                }
            })
            // Example: 2 loaded messages call loadMore here on this thread; 3 or more do not.
            if (loader.messageLoadedCount < 3) {
                // The spinner is turned on only while the progress view is GONE; loadMore runs
                // either way.
                if ((loader.binding.progressOptimization
                        .visibility == View.GONE)
                ) loader.activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        loader.binding.swipeToRefresh
                            .isRefreshing = true
                    }
                })
                loader.loadMore()
            }
            StreamListLoader.running = false
            StreamListFragment.isLoadingMessages = false
        } catch (e: Exception) {
            // Any failure, including a null cursor or missing argManager, clears both flags the
            // same way as the normal path.
            e.printStackTrace()
            StreamListLoader.running = false
            StreamListFragment.isLoadingMessages = false
        }
    }
}
