/*
 * Finishes setting up a conversation screen after the fragment's views exist: it wires the scroll
 * button, the empty state action and the compose view, then starts contact sync, recipient checks,
 * poll follow-up lookups and intent message loading, in that order, from init(). All view fields
 * are looked up lazily from fragment.rootView, so they must not be touched before that view is
 * set. Background work runs on the application executor or a new thread and writes its results
 * back into fragment.argManager and the poll database. The MEI alert view is built by
 * initMeiAlertViewStub() or requestMeiAlert(), and showOrHideMeiAlertView() needs it to have been
 * built first.
 */
package com.zenrilor.messaging.ui.messagelist

import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.PollFollowConversationHelper
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.ContactList
import com.zenrilor.messaging.data.ContactSync
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.popup.OptInLocationBasedPopup
import com.zenrilor.messaging.ui.popup.OptInPollChatsPopup
import com.zenrilor.messaging.ui.popup.OptInPopup
import com.zenrilor.messaging.ui.popup.Rater
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.ComposeView
import com.zenrilor.messaging.ui.view.MeiAlertView
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.models.PollDiscussionsItem
import java.io.UnsupportedEncodingException
import java.util.Locale

/**
 Initializes the message list views lazily, after the non deferred initializer.
 */
class ViewInitializerDeferred(private val fragment: MessageListFragment) {
    /**
     * Stays null until initMeiAlertViewStub() passes its checks and gets a formatted sender
     * number; only this class can assign it.
     */
    var meiAlertView: MeiAlertView? = null
        private set

    /**
     * Lazy caches the first value read, so if this is first read before the fragment is attached
     * it stays null for the life of this object.
     */
    private val activity: FragmentActivity? by lazy {
        fragment.activity
    }

    private val toolbar: Toolbar by lazy {
        // The unsafe cast throws if rootView is null or the id is missing, so the first access
        // must come after the root view is set.
        fragment.rootView?.findViewById<View>(R.id.toolbar) as Toolbar
    }

    private val mEmptyStateAction: CATextView by lazy {
        fragment.rootView?.findViewById<View>(R.id.empty_state_action) as CATextView
    }

    private val scrollToBottom: ImageView by lazy {
        fragment.rootView?.findViewById<View>(R.id.scrollBottomButton) as ImageView
    }

    internal val mComposeView: ComposeView by lazy {
        fragment.rootView?.findViewById<View>(R.id.message_container) as ComposeView
    }

    /**
     * Splits the recipient string on ", " and drops trailing empty parts, so "111, 222, " yields
     * ["111", "222"].
     */
    private fun syncContacts() {
        val phoneNumbers = ArrayList<String>()
        phoneNumbers.addAll(fragment.argManager!!.phoneNumbers.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())

        // The sync runs off the calling thread; its result callbacks are empty and any exception
        // is only printed.
        MessagingApp.getApplication().mExecutor.execute{
            val dbHelper = ContactsDatabase(MessagingApp.getApplication().applicationContext)
            val activeDeviceUID = dbHelper.myActiveUserID
            // Sync is skipped unless the user is logged in and the contacts database reports an
            // active user ID other than -1.
            if(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && activeDeviceUID != -1) {
                try {
                    ContactSync.syncContacts(ContactList.getByNumbers(phoneNumbers, false),
                            PreferenceManager.getDefaultSharedPreferences(MessagingApp.getApplication()).edit(), false, false,
                            object : GeneralResponseListener {
                                override fun onSuccess(result: String?) {}
                                override fun onFailure(error: String?) {}
                            })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Nullable lazy lookup, so after the stub is inflated and replaced this still returns the same
     * stub object.
     */
    val alertLayoutViewStub: ViewStub? by lazy {
        fragment.rootView!!.findViewById<ViewStub>(R.id.view_mei_alert_view_stub)
    }

    /**
     * For an empty recipient string the split leaves no entries, so the loop never runs and
     * nothing is disabled, even for an ended conversation.
     */
    private fun validatePhoneNumber() {
        val numbers = fragment.argManager!!.phoneNumbers.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val length = numbers.size

        var i = 0
        while (i < length) {
            // The ended check sits inside the loop, so an ended conversation disables replies on
            // the first pass; otherwise the first malformed address does.
            if (!PhoneNumberUtils.isReallyWellFormedSmsAddress(numbers[i]) || fragment.isConversationEnded()) {
                // Shows the disabled replies banner; its text is replaced only when the
                // conversation has ended, otherwise it keeps its existing text.
                fragment.nonDeferredInitializer.mDisabledReplies.visibility = View.VISIBLE
                if (fragment.isConversationEnded()) {
                    fragment.nonDeferredInitializer.mDisabledReplies
                            .text = activity!!.getString(R.string.follow_conversation_chat_ended)
                }
                fragment.nonDeferredInitializer.mDisabledReplies.setBackgroundColor(ThemeManager.getNeutralBubbleColor())
                // Width follows the constraints and the height is a fixed 50 pixels, applied
                // before the compose view is hidden.
                val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                        50)
                fragment.nonDeferredInitializer.mComposeView.layoutParams = params
                fragment.nonDeferredInitializer.mComposeView.visibility = View.GONE
                // One failing recipient is enough, so the loop stops after the first hit.
                break
            }
            i++
        }
    }

    fun init() {
        mEmptyStateAction.setOnClickListener({ fragment.onActionClick() })


        scrollToBottom.setOnClickListener {
            fragment.messageListLoader.messageList.stopScroll()
            val lastVisiblePos = fragment.messageListLoader.manager.findFirstVisibleItemPosition()
            // With 100 items, a first visible position at or below 100 minus SMOOTH_SCROLL_MAX
            // jumps straight to item 99; closer positions smooth scroll to it.
            if (lastVisiblePos <= fragment.messageListLoader.adapter!!.itemCount - MessageListFragment.SMOOTH_SCROLL_MAX) {
                fragment.messageListLoader.manager.scrollToPosition(fragment.messageListLoader.adapter!!.itemCount - 1)
            } else {
                fragment.messageListLoader.manager.smoothScrollToPosition(fragment.messageListLoader.messageList,
                        null, fragment.messageListLoader.adapter!!.itemCount - 1)
            }
        }

        // When the keyboard should open it is still hidden on devices whose manufacturer
        // lowercases to "blackberry"; in every other case it is hidden.
        if (fragment.argManager!!.shouldOpenKeyboard) {
            if (Build.MANUFACTURER.toLowerCase(Locale.ROOT) == "blackberry") {
                KeyboardUtils.hide(activity, toolbar)
            }
        } else {
            KeyboardUtils.hide(activity, toolbar)
        }

        // All listeners and launchers are attached before onOpenConversation so the compose view
        // can use them while it opens.
        mComposeView.setActivityLauncher(fragment)
        mComposeView.setPermissionLauncher(fragment)
        mComposeView.setOnSendListener(fragment)
        mComposeView.setOnSentSuccessListener(fragment)
        mComposeView.setOnSecondNumberListListener(fragment)
        mComposeView.setOnTheoreticalSendListener(fragment)
        mComposeView.setOnFollowMessageSendListener(fragment)
        mComposeView.setLabel("MessageList")
        mComposeView.onOpenConversation(fragment)


        // Contact sync, recipient checks, follow-up setup and draft loading run in this order on
        // each init call.
        syncContacts()
        validatePhoneNumber()

        followOnConversationHandler()
        loadMessageFromIntent()
    }


    private fun followOnConversationHandler() {
        // An ID of -1 means no poll was passed; otherwise a new thread writes a poll discussion
        // record for this conversation, updating the stored one if found or creating a fresh one,
        // with the same three fields in both cases.
        if (fragment.argManager!!.argPollId != -1L) {
            Thread {
                // insert DB record
                var pollDiscussionsItem: PollDiscussionsItem? = PollsDBHelper
                        .getInstance(fragment.activity).getPollDiscussionItem(fragment.argManager!!.conversationId)
                if (pollDiscussionsItem != null) {
                    pollDiscussionsItem.participationType = fragment.argManager!!.argRecipientType
                    pollDiscussionsItem.pollId = fragment.argManager!!.argPollId.toInt()
                    pollDiscussionsItem.threadId = fragment.argManager!!.conversationId.toString()

                    PollsDBHelper.getInstance(fragment.activity).add(pollDiscussionsItem)
                } else {
                    pollDiscussionsItem = PollDiscussionsItem()
                    pollDiscussionsItem.participationType = fragment.argManager!!.argRecipientType
                    pollDiscussionsItem.pollId = fragment.argManager!!.argPollId.toInt()
                    pollDiscussionsItem.threadId = fragment.argManager!!.conversationId.toString()

                    PollsDBHelper.getInstance(fragment.activity).add(pollDiscussionsItem)
                }
            }.start()
        }

        // Group chats and recipient strings without the "+859" prefix are marked as not followed
        // and skip all remaining lookups.
        if (fragment.argManager!!.isGroup || !fragment.argManager!!.phoneNumbers.startsWith("+859")) {
            fragment.mConversationPrefs!!.putBoolean("pref_key_is_follow_conversation", false)
            return
        }

        fragment.mConversationPrefs!!.putBoolean("pref_key_is_follow_conversation", true)

        // Records the conversation ID as followed in the default shared preferences.
        PollFollowConversationHelper.setFollowConversation(PreferenceManager.getDefaultSharedPreferences(activity),
                fragment.argManager!!.conversationId)


        // When the poll ID and a non-empty recipient type both came in the arguments there is
        // nothing to look up.
        if (fragment.argManager!!.argPollId != -1L && !fragment.argManager!!.argRecipientType!!.isEmpty()) {
            return
        }

        // Check for pollId and ParticipationType from DB
        MessagingApp.getApplication().mExecutor.execute {
            var pollDiscussionsItem: PollDiscussionsItem?

            pollDiscussionsItem = PollsDBHelper
                    .getInstance(activity).getPollDiscussionItem(fragment.argManager!!.conversationId)
            // A stored item counts only if it has a non-empty participation type and a poll ID
            // other than -1; then it fills the missing arguments.
            if (pollDiscussionsItem != null && pollDiscussionsItem.participationType != null &&
                    !pollDiscussionsItem.participationType.isEmpty() && pollDiscussionsItem.pollId != -1) {
                fragment.argManager!!.argRecipientType = pollDiscussionsItem.participationType
                fragment.argManager!!.argPollId = pollDiscussionsItem.pollId.toLong()
            } else {
                // Without a usable stored item the details are requested from the web service, and
                // on success the database is read again rather than parsing the returned JSON.
                WebService.fetchFollowOnDiscussionsPollDetails(activity, object : OptPollingResponseListener {
                    override fun onSuccess(json: String) {
                        pollDiscussionsItem = PollsDBHelper
                                .getInstance(activity).getPollDiscussionItem(fragment.argManager!!.conversationId)
                        if (pollDiscussionsItem != null && pollDiscussionsItem!!.participationType != null &&
                                !pollDiscussionsItem!!.participationType.isEmpty() && pollDiscussionsItem!!.pollId != -1) {
                            fragment.argManager!!.argRecipientType = pollDiscussionsItem!!.participationType
                            fragment.argManager!!.argPollId = pollDiscussionsItem!!.pollId.toLong()
                        }
                    }

                    // A failed request leaves the arguments unchanged.
                    override fun onFailure(error: String) {

                    }
                })
            }
        }
    }

    private fun loadMessageFromIntent() {
        // The && binds before ||, so a draft loads when the body is non-empty or when a URI is
        // present on its own.
        if (fragment.argManager!!.argBody != null && fragment.argManager!!.argBody!!.isNotEmpty() || fragment.argManager!!.argUri != null) {
            mComposeView.loadMessageFromIntent(fragment.argManager!!.argBody, fragment.argManager!!.argUri)
        }
    }

    fun initMeiAlertViewStub() {
        // The alert needs a logged-in user, stats analytics enabled, a completed full database
        // upload, a one-to-one chat and a conversation that is not with the user.
        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) ||
                !CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) ||
                !CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) ||
                fragment.argManager!!.isGroup ||
                fragment.isMe) {
            return
        }
        // A ViewStub loses its parent once inflated, so this inflates the layout only on the first
        // call.
        if (alertLayoutViewStub?.getParent() != null) {
            alertLayoutViewStub?.inflate()
        }

        // Separators are stripped and the number is formatted for the device country; a null
        // result skips both the stats fetch and the alert view.
        val senderNumber = CrushhUtils
                .formatNumberToNational(android.telephony.PhoneNumberUtils
                        .stripSeparators(fragment.argManager!!.phoneNumbers), MessagingApp.getApplication().deviceCountryCode)

        //Fetch stats if not available
        if (senderNumber != null && (!fragment.mConversationPrefs!!.hasInitialFetch())) {
            try {
                UploadUtil.fetchMEIMessageStatsAsync(activity,
                        senderNumber, false, false, null)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            fragment.mConversationPrefs!!.putBoolean("initial_mei_fetch", true)
        }

        if (senderNumber != null) {
            meiAlertView = MeiAlertView(activity, fragment.rootView,
                    senderNumber, fragment)
        }
    }

    /**
     * Each of the four popups gets its app_launched call before the alert view is toggled.
     */
    fun showOrHideMeiAlertView(){
        Rater.app_launched(activity, true)
        OptInPopup.app_launched(activity, true)
        OptInPollChatsPopup.app_launched(activity, true)
        OptInLocationBasedPopup.app_launched(activity, true)
        // Flips the alert view to the opposite of its current visibility; this throws if the view
        // was never built.
        if (meiAlertView!!.isVisible){
            meiAlertView!!.showMeiAlertView(false)
        } else {
            meiAlertView!!.showMeiAlertView(true)
        }
    }


    /**
     * Uses the same five checks as initMeiAlertViewStub and reports failure with an empty message
     * when any one fails.
     */
    fun requestMeiAlert(iapiResponseListener: IAPIResponseListener) {
        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) ||
                !CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) ||
                !CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) ||
                fragment.argManager!!.isGroup || fragment.isMe) {
            iapiResponseListener.onFailure("")
            return
        }
        // Builds the alert view first when the stub is still uninflated or no view exists yet.
        if (alertLayoutViewStub?.getParent() != null || meiAlertView == null) {
            initMeiAlertViewStub()
        }
        val senderNumber = CrushhUtils
                .formatNumberToNational(android.telephony.PhoneNumberUtils
                        .stripSeparators(fragment.argManager!!.phoneNumbers), MessagingApp.getApplication().deviceCountryCode)

        if (senderNumber != null) {
            try {
                // The listener passed in here receives the stats result, unlike the initial fetch,
                // which passes null.
                UploadUtil.fetchMEIMessageStatsAsync(activity,
                        senderNumber, false, true, iapiResponseListener)

            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                iapiResponseListener.onFailure(Unit.toString())
                e.printStackTrace()
            }
            // Advancing to the next alert is posted to the UI thread because this method may be
            // called from another thread.
            activity!!.runOnUiThread({meiAlertView!!.setNextAlert()})

        } else {
            // An unformattable sender number is reported as failure with an empty message.
            iapiResponseListener.onFailure("")
        }
    }
}
