/*
 * Runs the message stream screen: it binds the layout, delegates view setup, message, poll, ad and
 * preview-card loading to helper objects, and drives the tags card and toolbar menu. Setup is
 * split in two steps. Non-deferred initialisation runs at once in onViewCreated. Poll, ad,
 * deferred-view and preview-card work is posted 250 ms later. Messages load only once the database
 * sync has finished; until then the fragment starts the sync and, as its ProgressUpdateListener,
 * shows the sync's progress. The companion holds flags shared by every instance and two helpers
 * that fill in respondent counts and per-choice percentages on poll results.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.job.JobManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.CursorUtil
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity
import com.zenrilor.messaging.crushh.views.TagSelectorFragment2
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactHelper
import com.zenrilor.messaging.enums.CAPreference.IS_DATABASE_SYNCED
import com.zenrilor.messaging.enums.CAPreference.MEI_DATA_LOGGED_IN
import com.zenrilor.messaging.enums.CAPreference.MESSAGING_STREAM
import com.zenrilor.messaging.enums.CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT
import com.zenrilor.messaging.enums.CAPreference.SHOW_STREAM_PRE_SHOWCASE
import com.zenrilor.messaging.enums.CAPreference.SHOW_STREAM_SHOWCASE_HIGHLIGHT
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.jobs.MeiJobCreator
import com.zenrilor.messaging.jobs.NewMessagesCheckJob
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.RespondentsItem
import com.robertlevonyan.views.chip.Chip
import java.util.Locale

class StreamListFragment : CAFragment(R.layout.fragment_stream_new), ProgressUpdateListener {
    /**
     * Assigned in onViewCreated. The lazy loaders and initializers below read it when first built,
     * so touching any of them before onViewCreated throws.
     */
    lateinit var binding: FragmentStreamNewBinding
    var data: Contact? = null
    private var detailsChoiceDialog: AlertDialog? = null
    private var rootView: View? = null
    /**
     * Evaluated once, on first access. Later reads return that same activity, or null if it was
     * first read while detached.
     */
    private val fragmentActivity: FragmentActivity? by lazy { activity }
    val argManager: StreamInstanceManager by lazy { StreamInstanceManager(this) }

    val streamLoader: StreamListLoader by lazy { StreamListLoader(this, binding) }

    /**
     * Set up synchronously in onViewCreated. It also receives the sync progress updates.
     */
    val nonDeferredInitializer: ViewInitializerNonDeferred by lazy {
        ViewInitializerNonDeferred(
            this, binding
        )
    }

    /**
     * Built and initialised inside the delayed block in onViewCreated, after the poll work has
     * been handed to the executor.
     */
    val deferredInitializer: ViewInitializerDeferred by lazy {
        ViewInitializerDeferred(
            this, binding
        )
    }

    val permissionHelper: Permissions by lazy { Permissions(fragmentActivity) }

    val adsLoader: AdListLoader by lazy { AdListLoader(this, binding) }

    val createCardLoader: CreateCardLoader by lazy { CreateCardLoader(this) }
    /**
     * Main-looper handler created in onViewCreated. Progress callbacks arriving before then are
     * dropped by the null-safe call.
     */
    private var handler: Handler? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentStreamNewBinding.bind(view)
        handler = Handler(Looper.getMainLooper())
        nonDeferredInitializer.init(savedInstanceState)

        // The block runs 250 ms later and returns early if the fragment has been removed by then.
        // Poll selection runs on the app executor: when logged in, a running PollUtils only
        // refills the list from the last stored polls if it is null or empty. Otherwise a fetch is
        // started and the stored polls are loaded only on success, with failures ignored. When not
        // logged in, the list is set empty.
        Handler(Looper.getMainLooper()).postDelayed({
            val isAdded = isAdded
            if (!isAdded) return@postDelayed
            MessagingApp.getApplication().mExecutor.execute {
                if (CAPreferences.getBoolean(MEI_DATA_LOGGED_IN)) {
                    if (PollUtils.isRunning) {
                        if (streamLoader.getPollItemsArrayList() == null || streamLoader.getPollItemsArrayList()
                                ?.isEmpty() == true
                        ) {
                            streamLoader.setPollItemsArrayList(
                                PollsDBHelper
                                    .getInstance(activity)
                                    .getLastPollsItemArrayList() as ArrayList<PollItem>
                            )
                        }
                    } else {
                        PollUtils.fetchPollList(requireContext(), object : OptPollingResponseListener {
                            override fun onSuccess(s: String) {
                                streamLoader.setPollItemsArrayList(
                                    PollsDBHelper
                                        .getInstance(activity)
                                        .getLastPollsItemArrayList() as ArrayList<PollItem>
                                )
                            }

                            override fun onFailure(s: String) {}
                        })
                    }
                } else {
                    streamLoader.setPollItemsArrayList(ArrayList())
                }
            }
            // Runs on the main thread right after the poll task is queued, without waiting for it.
            deferredInitializer.init()
            adsLoader.loadAds()

            // The preview card is only loaded once the message database has been synced.
            if (CAPreferences.getBoolean(IS_DATABASE_SYNCED)) {
                createCardLoader.loadPreviewCard()
            }
        }, 250)
        setHasOptionsMenu(true)
    }


    /**
     * Asks the system to make this package the default SMS app. The result comes back to the
     * activity under the request code given here.
     */
    fun onActionClick() {
        val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext?.packageName)
        mContext?.startActivityForResult(intent, 2354)
    }

    /**
     * The icon and title reflect the tags card: a GONE card shows the expand icon and "show tags",
     * otherwise the collapse icon and "hide tags". The NullPointerException branch logs to
     * Crashlytics and falls back to the collapsed state.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: MainActivity) {
        inflater.inflate(R.menu.feed_menu, menu)
        val title = context.getString(R.string.feed_activity_title).uppercase(Locale.ROOT)
        context.setTitle(title)
        val menuTag = menu.findItem(R.id.menu_tag)
        try {
            menuTag.setIcon(
                if (binding.cardView.visibility == View.GONE) R.drawable.ic_expand_more_black_24dp
                else R.drawable.ic_expand_less_black_24dp
            )
            menuTag.setTitle(if (binding.cardView.visibility == View.GONE) R.string.show_tags else R.string.hide_tags)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            menuTag.setIcon(R.drawable.ic_expand_more_black_24dp)
            menuTag.setTitle(R.string.show_tags)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onStart() {
        super.onStart()

        // After 3 s, and only if the database is synced and an activity was captured, the
        // new-message check job is scheduled. On IllegalStateException, a JobManager is created
        // with MeiJobCreator added and scheduling is tried once more.
        Handler(Looper.getMainLooper()).postDelayed({
            if (CAPreferences.getBoolean(IS_DATABASE_SYNCED)
                && fragmentActivity != null
            ) try {
                NewMessagesCheckJob.scheduleNewMessageCheckJob()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                JobManager.create(requireContext()).addJobCreator(MeiJobCreator())
                NewMessagesCheckJob.scheduleNewMessageCheckJob()
            }
        }, 3000)
    }

    override fun onDestroyView() {
        if (rootView?.parent != null) {
            (rootView?.parent as ViewGroup?)?.removeView(rootView)
        }
        super.onDestroyView()
    }

    override fun onStop() {
        // The adapter is told to stop before the fragment itself stops.
        streamLoader.getAdapter()?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outstate: Bundle) {
        // Saves the argument manager's title, numbers, group flag, conversation id and
        // message-limit flag under StreamInstanceManager's ARG_ keys.
        outstate.run {
            putString(StreamInstanceManager.ARG_TITLE, argManager.title)
            putString(StreamInstanceManager.ARG_PHONE_NUMBERS, argManager.phoneNumbers)
            putBoolean(StreamInstanceManager.ARG_IS_GROUP, argManager.isGroup)
            putLong(StreamInstanceManager.ARG_CONVERSATION_ID, argManager.conversationId)
            putBoolean(StreamInstanceManager.ARG_LIMIT_MESSAGES, argManager.limitMessages)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Closes the adapter's message cursor when the fragment leaves its activity. A null
        // adapter passes null through to closeSilent.
        CursorUtil.closeSilent(streamLoader.getAdapter()?.getMessages())
    }

    /**
     * Always returns false after closing the details dialog, leaving the back press to the caller.
     */
    fun onBackPressed(): Boolean {
        dismissDetailsChoiceDialog()
        return false
    }

    /**
     * Does nothing while data is null. The add-tag button is toggled before finishing, while
     * pending changes exist, and again after TagDataHandler.finish, so its final state matches
     * whatever changes are still pending.
     */
    fun updateTags() {
        if (data != null) {
            Log.d(TAG, "updateTags: pendingchanges size" + TagDataHandler.getPendingChanges().size)
            this.toggleAddTagButton()
            TagDataHandler.finish(ContactHelper.parseNumber(data))
            this.toggleAddTagButton()
        }
    }

    /**
     * Detaching and reattaching the same adapter makes the RecyclerView drop and rebind every
     * visible tag view.
     */
    private fun resetAdapterState() {
        val adapter = adsLoader.tagsView.adapter as RecyclerView.Adapter<*>
        adsLoader.tagsView.adapter = null
        adsLoader.tagsView.adapter = adapter
    }

    /**
     * Any pending tag change or pending timestamp change locks editing: the add_tag chip is
     * disabled and every tag is made non-closable. With none pending, both are re-enabled. Either
     * way, the tag list is then refreshed and rebound.
     */
    private fun toggleAddTagButton() {
        if (TagDataHandler.getPendingChanges() != null && !TagDataHandler.getPendingChanges().isEmpty()
            || (TagDataHandler.getPendingTimestampChanges() != null
                    ) && !TagDataHandler.getPendingTimestampChanges().isEmpty()
        ) {
            val addTag =
                if (mContext != null) mContext?.findViewById<View>(R.id.add_tag) else null
            (addTag as Chip).isEnabled = false
            addTag.invalidate()
            Log.d(TAG, "updateTags: add tag button disabled!")
            // The closable flag on each tag model only shows after the adapter refresh below.
            for (item in adsLoader.tagsView.tags) {
                item.closable = false
            }
            if (adsLoader.tagsView.adapter != null) {
                adsLoader.tagsView.adapter!!.notifyDataSetChanged()
                this.resetAdapterState()
                adsLoader.tagsView.invalidate()
            }
        } else {
            val addTag =
                if (mContext != null) mContext?.findViewById<View>(R.id.add_tag) else null
            (addTag as Chip).isEnabled = true
            addTag.invalidate()
            for (item in adsLoader.tagsView.tags) {
                item.closable = true
            }
            if (adsLoader.tagsView.adapter != null) {
                adsLoader.tagsView.adapter!!.notifyDataSetChanged()
                this.resetAdapterState()
                adsLoader.tagsView.invalidate()
            }
            Log.d(TAG, "updateTags: add tag button enabled!")
        }
    }

    /**
     * Both handled items return true. Anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (mContext != null) {
                    // A callback that runs updateTags() on back is added, and then a back press is
                    // dispatched. The callback removes itself and hands the press on.
                    mContext?.onBackPressedDispatcher?.addCallback(object :
                        OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            updateTags()
                            remove()
                            mContext?.onBackPressedDispatcher?.onBackPressed()
                        }
                    })
                }
                mContext?.onBackPressed()
                true
            }

            R.id.menu_tag -> {
                // check whether list is shown or not
                if (binding.cardView.visibility == View.GONE) {
                    // The tag handler learns the user's number and loads the tag choices, as
                    // ContactDetailsActivity's does, while the card comes in.
                    TagDataHandler()
                    // 0 is the value of View.VISIBLE, so the card is left shown after sliding in.
                    AnimatorUtils.slideToBottom(binding.cardView, 0, object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {

                        }

                        override fun onAnimationEnd(animation: Animation) {
                            // Rebuilds the menu so inflateToolbar picks up the card's new
                            // visibility for the icon and title.
                            mContext?.invalidateOptionsMenu()
                            mContext?.findViewById<ImageButton>(R.id.tags_help)?.setOnClickListener({
                                ContactDetailsActivity.showTagsHelp(mContext)
                            })
                            ((if (mContext != null) mContext?.findViewById<View>(R.id.add_tag) else null) as Chip).setOnClickListener({
                                val phoneNumber = CAPreferences
                                    .getString(
                                        MY_PHONE_NUMBER_CRUSHH_ACCOUNT
                                    )

                                // The contact is looked up from the user's own stored number, so
                                // the tag selector edits that contact's tags.
                                data = Contact.get(phoneNumber, false, false)
                                val fragment = TagSelectorFragment2.newInstance(data)
                                // When the selector closes, updateTags commits the pending changes
                                // for this contact and resets the add-tag button.
                                fragment.mOnDismissListener = object : DialogInterface.OnDismissListener {
                                    override fun onDismiss(dialog: DialogInterface?) {
                                        updateTags()
                                    }
                                }
                                fragment.show(this@StreamListFragment.parentFragmentManager, "DialogFragment")
                            })
                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }

                    })
                } else {
                    // The card slides out and ends GONE. Rebuilding the menu afterwards switches
                    // it back to "show tags".
                    AnimatorUtils.slideToTop(binding.cardView, View.GONE, object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {

                        }

                        override fun onAnimationEnd(animation: Animation) {
                            mContext?.invalidateOptionsMenu()
                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }

                    })
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun dismissDetailsChoiceDialog() {
        // The field is cleared after dismissing, so a repeated call does nothing.
        if (detailsChoiceDialog != null && detailsChoiceDialog!!.isShowing) {
            detailsChoiceDialog!!.dismiss()
            detailsChoiceDialog = null
        }
    }

    fun onPageSelected() {
        // While the pre-showcase flag is set, opening this page turns off the showcase highlight
        // and, inside MainActivity, stops the tab animation and hides the fab.
        if (CAPreferences.getBoolean(SHOW_STREAM_PRE_SHOWCASE)) {
            CAPreferences.setBoolean(SHOW_STREAM_SHOWCASE_HIGHLIGHT, false)
            if (activity is MainActivity) {
                (activity as MainActivity).slidingTabsFragment.mSlidingTabLayout.stopCircularAnimation()
                (activity as MainActivity)
                    .slidingTabsFragment.fab.visibility =
                    View.GONE
            }
        }

        if (Console.isValidContext(requireActivity()))
            KeyboardUtils.hide(requireActivity())

        // With the stream enabled, an unsynced database starts a sync that reports back to this
        // fragment. A synced one loads messages unless a load is already marked in progress. This
        // is the same sequence as startDataBaseSync.
        if (CAPreferences.getBoolean(MESSAGING_STREAM)) {
            if (!CAPreferences.getBoolean(IS_DATABASE_SYNCED)) {
                Log.d(TAG, "Running the sync")
                DatabaseSync(this).setListener()
                DatabaseSync.startDatabaseSync(requireContext())
            } else if (!isLoadingMessages) {
                streamLoader.loadMessages()
            }
        }

    }

    /**
     * Same choice as the end of onPageSelected, but without the showcase and keyboard steps.
     */
    fun startDataBaseSync() {
        if (CAPreferences.getBoolean(MESSAGING_STREAM)) {
            if (!CAPreferences.getBoolean(IS_DATABASE_SYNCED)) {
                Log.d(TAG, "Running the sync")
                DatabaseSync(this).setListener()
                DatabaseSync.startDatabaseSync(requireContext())
            } else if (!isLoadingMessages) {
                streamLoader.loadMessages()
            }
        }
    }

    fun setTitle() {
        mContext.setTitle(argManager.title)
    }


    /**
     * May be called off the main thread, so the UI update is posted to the main-looper handler.
     */
    override fun onProgressUpdate(progressPercent: Int) {
        handler?.post {
            nonDeferredInitializer.onProgressChanged(progressPercent, "Optimizing your stream experience")
        }
    }

    override fun onDone() {
        // The synced flag is stored before loading, so later page selections load messages instead
        // of starting another sync.
        CAPreferences.setBoolean(IS_DATABASE_SYNCED, true)
        handler?.post { nonDeferredInitializer.onProgressChanged(90, "Almost done") }
        if (CAPreferences.getBoolean(MESSAGING_STREAM)) {
            activity?.runOnUiThread {
                streamLoader.loadMessages()
            }
        }
    }

    companion object {
        private val TAG = StreamListFragment::class.java.simpleName
        /**
         * Companion fields are shared by every instance of the fragment.
         */
        var enabledFromPreview: Boolean = false
        var isLoadingMessages: Boolean = false

        @JvmStatic
        fun setComplementaryData(
            mContext: Context,
            questionsItem: QuestionsItem,
            pollResult: PollResult,
            respondentsArrayList: ArrayList<RespondentsItem>,
            richCard: RichCard
        ) {
            // A "detailed" result, matched case-insensitively, counts respondents from the list
            // size. Any other type takes the count stored on the question. Either way, the card
            // content is the number_of_respondents string filled with that count.
            if (pollResult.resultType.equals("detailed", ignoreCase = true)) {
                pollResult.numberOfRespondents = respondentsArrayList.size
                richCard.setContent(
                    mContext.getString(
                        R.string.number_of_respondents,
                        "" + pollResult.numberOfRespondents
                    )
                )
            } else {
                pollResult.numberOfRespondents =
                    questionsItem.questionNumberRespondents.toInt()
                richCard.setContent(
                    mContext.getString(
                        R.string.number_of_respondents,
                        "" + pollResult.numberOfRespondents
                    )
                )
            }
        }

        @JvmStatic
        fun setCountAndPercent(
            pollResult: PollResult,
            respondentsArrayList: ArrayList<RespondentsItem>,
            questionsItem: QuestionsItem
        ) {
            // Detailed results compute each choice's share of all respondents. For example, 3 of
            // 12 respondents gives 3 * 100 / 12 = 25.0. With an empty respondent list the division
            // is 0 / 0.0, which is NaN and is replaced by 0.
            if (pollResult.resultType.equals("detailed", ignoreCase = true)) {
                for (i in questionsItem.choices.indices) {
                    questionsItem.choices[i].choiceCount =
                        questionsItem.choices[i].respondents.size
                    questionsItem.choices[i].choicePercent =
                        (questionsItem.choices[i].respondents.size * 100).toFloat() / respondentsArrayList.size
                    if (questionsItem.choices[i].choicePercent.isNaN()) {
                        questionsItem.choices[i].choicePercent = 0f
                    }
                }
            } else {
                // Other result types use each choice's stored sum against the total of all sums.
                // For example, sums 2 and 6 give an overall of 8 and percentages of 25.0 and 75.0.
                var overall: Int = 0
                for (i in questionsItem.choices.indices) {
                    overall += questionsItem.choices[i].sum
                }
                for (i in questionsItem.choices.indices) {
                    questionsItem.choices[i].choiceCount =
                        questionsItem.choices[i].sum
                    questionsItem.choices[i].choicePercent =
                        (questionsItem.choices[i].sum * 100).toFloat() / overall
                    // If every sum is zero, each percentage is 0 / 0.0 = NaN and is set to 0.
                    if (questionsItem.choices[i].choicePercent.isNaN()) {
                        questionsItem.choices[i].choicePercent = 0f
                    }
                }
            }
        }
    }
}
