package com.zenrilor.messaging.ui.messagelist

import android.app.role.RoleManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.model.RowIdsParcelable
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.ComposeView
import com.zenrilor.messaging.ui.view.MeiAlertView
import com.zenrilor.messaging.ui.view.MessageListRecyclerView
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import java.util.regex.Pattern

/**
 * The thread view over the system SMS/MMS store. It reads the messages of one Telephony thread
 * (content://mms-sms/conversations/<threadId>) into MessageListAdapterLegacy, marks them read
 * while the screen is shown, starts at the newest message (or at the message it was opened for)
 * and hosts the composer. A ContentObserver on the SMS/MMS store reloads the list whenever a
 * message arrives, is sent or changes. Opened with search results, it steps between them. With
 * the assistant on, the contact's alerts show on the card above the messages.
 */
@AndroidEntryPoint
class MessageListFragmentLegacy : Hilt_MessageListFragmentLegacy(), MeiAlertView.IMeiAlertViewListener {

    // Views set by MessageListFragmentLegacy_ViewBinding.
    @JvmField var mRecyclerView: MessageListRecyclerView? = null
    @JvmField var mRootView: ConstraintLayout? = null
    @JvmField var mComposeView: ComposeView? = null
    @JvmField var mDisabledReplies: CATextView? = null
    @JvmField var alertLayoutViewStub: ViewStub? = null
    @JvmField var searchLayout: ConstraintLayout? = null
    @JvmField var goForwardImage: ImageView? = null
    @JvmField var goPreviousImage: ImageView? = null
    @JvmField var closeSearch: AppCompatImageView? = null
    @JvmField var resultsSummary: CATextView? = null
    @JvmField var scrollToBottom: ImageView? = null
    @JvmField var scrollBottomView: LinearLayout? = null
    @JvmField var sendButton: AppCompatImageButton? = null
    @JvmField var skipView: CATextView? = null
    @JvmField var mEmptyStateIcon: ImageView? = null
    @JvmField var mEmptyStateText: CATextView? = null
    @JvmField var mEmptyStateAction: CATextView? = null

    /**
     * The arguments this fragment was made with; null before onCreate.
     */
    var argManager: ArgManager? = null
        private set

    /**
     * The system thread shown, with its recipients. Set in onCreate.
     */
    lateinit var mConversation: Conversation
        private set

    private var adapter: MessageListAdapterLegacy? = null
    private var meiAlertView: MeiAlertView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var unbinder: Unbinder? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A query is running; changes reported meanwhile ask for one more load after it.
     */
    private var loading = false
    private var reloadRequested = false

    /**
     * The first load scrolls to the starting message; later ones follow new messages.
     */
    private var initialScrollDone = false

    /**
     * Whether the last load held unread messages, which are marked read while the screen is
     * resumed.
     */
    private var hasUnread = false

    /**
     * Search results, sorted so that forward always goes to a later message.
     */
    private var searchRowIds: List<Long> = emptyList()
    private var searchIndex = 0

    private val messagesObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            loadMessages()
        }
    }

    private val threadId: Long
        get() = argManager!!.conversationId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        mConversation = Conversation.get(mContext, arguments.getLong(ARG_CONVERSATION_ID, -1L), false)
        argManager = ArgManager(arguments, mConversation)

        val args = argManager!!
        // Matches are highlighted only when a search opened the thread and asked for it.
        val highlight = if (args.highlight && !args.searchQuery.isNullOrEmpty())
            Pattern.compile(Pattern.quote(args.searchQuery!!), Pattern.CASE_INSENSITIVE)
        else
            null
        adapter = MessageListAdapterLegacy(mContext, highlight).apply {
            setIsGroupConversation(args.isGroup)
            setHasStableIds(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_message_list_legacy, container, false)
        unbinder = ButterKnife.bind(this, rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = argManager!!

        layoutManager = LinearLayoutManager(mContext).apply { stackFromEnd = true }
        mRecyclerView!!.layoutManager = layoutManager
        mRecyclerView!!.adapter = adapter
        mRecyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateScrollBottomButton()
            }
        })

        LiveViewManager.registerView(CAPreference.THEME, this, object : LiveView {
            override fun refresh(key: String) {
                mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                scrollToBottom?.let {
                    it.drawable?.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
                    ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(ThemeManager.getThemeColor()))
                }
                if (searchRowIds.isNotEmpty()) {
                    updateSearchSummary()
                }
            }
        })
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String) {
                mDisabledReplies?.let {
                    if (it.visibility == View.VISIBLE) {
                        it.setBackgroundColor(ThemeManager.getNeutralBubbleColor())
                    }
                }
            }
        })

        scrollToBottom!!.alpha = 0.66f
        scrollBottomView!!.visibility = View.GONE
        scrollToBottom!!.setOnClickListener { scrollToNewestFromButton() }

        showEmptyState()
        setUpComposer(args)
        val rowIds = args.rowIds
        if (rowIds != null && rowIds.asList().isNotEmpty()) {
            initSearchResults(rowIds)
        } else {
            searchLayout!!.visibility = View.GONE
        }
        initMeiAlertView(args)
    }

    /**
     * The contact's alert card, under the gate of the app's own threads: logged in, the assistant
     * on, the messages uploaded once, one-to-one and not the user's own number. MeiAlertView reads
     * the alerts that are due and tells when one is shown.
     */
    private fun initMeiAlertView(args: ArgManager) {
        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) ||
                !CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) ||
                !CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) || args.isGroup ||
                PhoneNumberUtils.compare(args.numbers.firstOrNull(), CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT))) {
            return
        }
        val senderNumber = CrushhUtils.formatNumberToNational(PhoneNumberUtils.stripSeparators(args.numbers.firstOrNull()),
                MessagingApp.getApplication().deviceCountryCode) ?: return
        alertLayoutViewStub!!.inflate()
        meiAlertView = MeiAlertView(mContext, mRootView, senderNumber, this)
    }

    override fun isViewAlive(): Boolean = isAdded && view != null && !mContext.isFinishing

    override fun onShowMeiAlertEvent(mContactId: String?, count: Int) {
        if (meiAlertView?.isVisible == false) {
            meiAlertView!!.showMeiAlertView(true)
        }
    }

    override fun onMeiAlertRespond() {}

    /**
     * The last alert was answered: the card closes.
     */
    override fun onPostNextAlert(mContactId: String?) {
        if (meiAlertView?.isVisible == true) {
            meiAlertView!!.showMeiAlertView(false)
        }
    }

    override fun onStart() {
        super.onStart()
        val resolver = mContext.contentResolver
        // The SMS and MMS providers notify their own URIs and content://mms-sms/.
        resolver.registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, messagesObserver)
        resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, messagesObserver)
        resolver.registerContentObserver(Telephony.Mms.CONTENT_URI, true, messagesObserver)
        // Changes made while stopped were not observed.
        loadMessages()
    }

    override fun onResume() {
        super.onResume()
        showEmptyState()
        // Permissions granted in the system dialog arrive here without another onStart.
        if (adapter?.cursor == null && !loading) {
            loadMessages()
        }
        markReadIfNeeded()
    }

    override fun onStop() {
        mContext.contentResolver.unregisterContentObserver(messagesObserver)
        super.onStop()
    }

    override fun onDestroyView() {
        val current = adapter?.cursor
        adapter?.changeCursor(null)
        if (current != null && !current.isClosed) {
            current.close()
        }
        // The next view starts at the newest message again.
        initialScrollDone = false
        mRecyclerView?.adapter = null
        unbinder?.unbind()
        unbinder = null
        super.onDestroyView()
    }

    /**
     * Returning from the default SMS app request or the permission screen may allow reading now.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SMS_DEFAULT_APP_REQUEST_CODE && view != null) {
            showEmptyState()
            loadMessages()
        }
    }

    /**
     * The empty-state action: asks to become the default SMS app, or, when the app already is,
     * for the permissions to read the messages.
     */
    fun onActionClick() {
        if (!Utils.isDefaultSmsApp(mContext)) {
            // From Q the SMS role is requested; nothing is launched when it is held or unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = mContext.getSystemService(RoleManager::class.java)
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)
                        && !roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS),
                            SMS_DEFAULT_APP_REQUEST_CODE)
                }
            } else {
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.packageName)
                startActivityForResult(intent, SMS_DEFAULT_APP_REQUEST_CODE)
            }
        } else {
            Permissions(mContext).requestAllPermission(mContext)
        }
    }

    /**
     * Shows why the list is empty while no message is shown: not the default SMS app, missing
     * read permissions, or still loading.
     */
    private fun showEmptyState() {
        val icon = mEmptyStateIcon ?: return
        val text = mEmptyStateText!!
        val action = mEmptyStateAction!!
        if ((adapter?.itemCount ?: 0) > 0) {
            ViewUtil.hideViews(icon, text, action)
            return
        }
        icon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        val permissions = Permissions(mContext)
        if (!Utils.isDefaultSmsApp(mContext)) {
            text.setText(R.string.mei_default_handler)
            action.setText(R.string.set_default)
            ViewUtil.showViews(icon, text, action)
        } else if (!permissions.hasPermissionsToReadContacts() || !permissions.hasPermissionsToReadSMS()
                || !permissions.hasPermissionsToReadPhoneState()) {
            text.setText(R.string.read_sms_permission)
            action.setText(R.string.grant_permissions)
            ViewUtil.showViews(icon, text, action)
        } else {
            text.setText(if (loading || !initialScrollDone) R.string.loading_conversation else R.string.hint_no_messages)
            ViewUtil.showViews(icon, text)
            action.visibility = View.GONE
        }
    }

    /**
     * Gives the composer this thread, the text or attachment the screen was opened with, and the
     * keyboard when asked for. Replies are disabled when a recipient is neither a number that can
     * take an SMS nor an email address.
     */
    private fun setUpComposer(args: ArgManager) {
        val composeView = mComposeView!!
        composeView.setLabel("MessageList")
        composeView.mConversationLegacy = ConversationLegacy(mContext, args.conversationId)
        if (!args.draftText.isNullOrEmpty() || args.uri != null) {
            composeView.loadMessageFromIntent(args.draftText, args.uri)
        }

        if (args.numbers.any { !PhoneNumberUtils.isWellFormedSmsAddress(it) && !Telephony.Mms.isEmailAddress(it) }) {
            composeView.visibility = View.GONE
            mDisabledReplies!!.setBackgroundColor(ThemeManager.getNeutralBubbleColor())
            mDisabledReplies!!.visibility = View.VISIBLE
        } else {
            mDisabledReplies!!.visibility = View.GONE
            if (args.showKeyboard) {
                KeyboardUtils.showAndFocus(mContext, composeView.messageEditText)
            }
        }
    }

    /**
     * Queries the thread off the main thread and hands the cursor to the adapter. A load asked
     * for while one runs is done once after it.
     */
    private fun loadMessages() {
        if (view == null) {
            return
        }
        if (loading) {
            reloadRequested = true
            return
        }
        if (!Permissions(mContext).hasPermissionsToReadSMS()) {
            showEmptyState()
            return
        }
        loading = true
        val resolver: ContentResolver = mContext.applicationContext.contentResolver
        val uri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId)
        MessagingApp.getApplication().mExecutor.execute {
            var cursor: Cursor? = null
            var unread = false
            try {
                // The provider's default order is oldest first, as the adapter expects.
                cursor = resolver.query(uri, MessageColumns.getProjectionForUri(uri), null, null, null)
                unread = hasUnreadMessages(cursor)
            } catch (e: SecurityException) {
                Log.w(TAG, "cannot read thread $threadId", e)
            } catch (e: SQLiteException) {
                Log.w(TAG, "cannot read thread $threadId", e)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "cannot read thread $threadId", e)
            }
            val result = cursor
            val resultUnread = unread
            mainHandler.post { onMessagesLoaded(result, resultUnread) }
        }
    }

    private fun hasUnreadMessages(cursor: Cursor?): Boolean {
        if (cursor == null) {
            return false
        }
        val readIndex = cursor.getColumnIndex("read")
        if (readIndex < 0 || !cursor.moveToFirst()) {
            return false
        }
        do {
            if (cursor.getInt(readIndex) == 0) {
                return true
            }
        } while (cursor.moveToNext())
        return false
    }

    private fun onMessagesLoaded(cursor: Cursor?, unread: Boolean) {
        loading = false
        val adapter = adapter
        // The view went away while the query ran.
        if (view == null || adapter == null) {
            cursor?.close()
            reloadRequested = false
            return
        }
        val previousCount = adapter.itemCount
        val wasAtBottom = isAtBottom()
        val previous = adapter.cursor
        adapter.changeCursor(cursor)
        if (previous != null && previous !== cursor && !previous.isClosed) {
            previous.close()
        }
        hasUnread = unread

        val count = adapter.itemCount
        if (!initialScrollDone) {
            initialScrollDone = true
            scrollToStart()
        } else if (count > previousCount && count > 0 && (wasAtBottom || adapter.getItemViewType(count - 1) == 1)) {
            // A message arrived while the newest was in view, or the user sent one.
            mRecyclerView!!.smoothScrollToPosition(count - 1)
        }
        showEmptyState()
        updateScrollBottomButton()
        markReadIfNeeded()

        if (reloadRequested) {
            reloadRequested = false
            loadMessages()
        }
    }

    /**
     * Marks the thread read, in the system store and in the app's own, once the user sees it, and
     * updates the notifications and the conversation list.
     */
    private fun markReadIfNeeded() {
        if (!hasUnread || !isResumed) {
            return
        }
        hasUnread = false
        val context = mContext.applicationContext
        val id = threadId
        MessagingApp.getApplication().mExecutor.execute {
            DataSource.readConversation(context, id, true)
            NotificationManager.update(context)
            EventBus.getDefault().postSticky(UpdateConversationListEvent(id, null, true))
        }
    }

    /**
     * The first position shown: the message the screen was opened for, else the newest.
     */
    private fun scrollToStart() {
        val args = argManager!!
        val count = adapter!!.itemCount
        if (count == 0) {
            return
        }
        val startId = if (args.rowId != -1L) args.rowId else args.scrollRowId
        val position = if (startId != -1L) positionOf(startId) else -1
        if (position != -1) {
            layoutManager!!.scrollToPositionWithOffset(position, 0)
        } else {
            layoutManager!!.scrollToPosition(count - 1)
        }
    }

    /**
     * The adapter position of a message id, or -1.
     */
    private fun positionOf(messageId: Long): Int {
        val adapter = adapter ?: return -1
        val cursor = adapter.cursor ?: return -1
        val columns = adapter.columnsMap ?: return -1
        if (cursor.isClosed || !cursor.moveToFirst()) {
            return -1
        }
        do {
            if (cursor.getLong(columns.mColumnMsgId) == messageId) {
                return cursor.position
            }
        } while (cursor.moveToNext())
        return -1
    }

    private fun isAtBottom(): Boolean {
        val manager = layoutManager ?: return true
        val count = adapter?.itemCount ?: 0
        return count == 0 || manager.findLastVisibleItemPosition() >= count - 1
    }

    private fun updateScrollBottomButton() {
        val button = scrollBottomView ?: return
        button.visibility = if (isAtBottom()) View.GONE else View.VISIBLE
    }

    /**
     * Far from the end the list jumps there; near it, it scrolls smoothly.
     */
    private fun scrollToNewestFromButton() {
        val count = adapter?.itemCount ?: 0
        if (count == 0) {
            return
        }
        mRecyclerView!!.stopScroll()
        if (layoutManager!!.findFirstVisibleItemPosition() <= count - SMOOTH_SCROLL_MAX) {
            layoutManager!!.scrollToPosition(count - 1)
        } else {
            mRecyclerView!!.smoothScrollToPosition(count - 1)
        }
    }

    private fun initSearchResults(rowIds: RowIdsParcelable) {
        searchRowIds = rowIds.asList().sorted()
        searchIndex = searchRowIds.indexOf(argManager!!.rowId).coerceAtLeast(0)
        searchLayout!!.visibility = View.VISIBLE
        goForwardImage!!.setOnClickListener { showSearchResult(searchIndex + 1) }
        goPreviousImage!!.setOnClickListener { showSearchResult(searchIndex - 1) }
        closeSearch!!.setOnClickListener { closeSearchResults() }
        updateSearchSummary()
    }

    /**
     * Moves to a result, scrolls it into view and shakes it once it is laid out.
     */
    private fun showSearchResult(index: Int) {
        if (index !in searchRowIds.indices) {
            return
        }
        searchIndex = index
        updateSearchSummary()
        val position = positionOf(searchRowIds[index])
        if (position == -1) {
            return
        }
        layoutManager!!.scrollToPositionWithOffset(position, 0)
        mRecyclerView!!.post {
            val holder = mRecyclerView?.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                AnimatorUtils.shakeView(mContext, holder.itemView)
            }
        }
    }

    /**
     * "n of m", with the arrow that has no result behind it disabled and greyed out.
     */
    private fun updateSearchSummary() {
        val summary = resultsSummary ?: return
        summary.text = String.format(getString(R.string.text_results_summary), searchIndex + 1, searchRowIds.size)
        setArrowEnabled(goForwardImage, searchIndex + 1 < searchRowIds.size)
        setArrowEnabled(goPreviousImage, searchIndex > 0)
    }

    private fun setArrowEnabled(arrow: ImageView?, enabled: Boolean) {
        if (arrow == null) {
            return
        }
        arrow.isEnabled = enabled
        arrow.drawable?.setColorFilter(
                if (enabled) ThemeManager.getTextOnBackgroundPrimary() else ThemeManager.getTextOnBackgroundSecondary(),
                PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Reopens the thread without the search, with no transition, so it seems to happen in place.
     */
    private fun closeSearchResults() {
        val activity = mContext
        activity.overridePendingTransition(0, 0)
        activity.finish()
        activity.overridePendingTransition(0, 0)
        MessageListActivity.launchLegacy(activity, threadId, -1L, null, true, null, false,
                argManager!!.isGroup, -1L, "")
    }

    /**
     * The arguments of newInstance. The recipients are the numbers passed in, or, without them,
     * those of the system thread.
     */
    class ArgManager(arguments: Bundle, conversation: Conversation) {
        val conversationId: Long = arguments.getLong(ARG_CONVERSATION_ID, -1L)
        val rowId: Long = arguments.getLong(ARG_ROW_ID, -1L)
        val searchQuery: String? = arguments.getString(ARG_SEARCH_QUERY)
        val highlight: Boolean = arguments.getBoolean(ARG_HIGHLIGHT, false)
        @Suppress("DEPRECATION")
        val rowIds: RowIdsParcelable? = arguments.getParcelable(ARG_ROW_IDS)
        val phoneNumbers: String? = arguments.getString(ARG_PHONE_NUMBERS)
        @Suppress("DEPRECATION")
        val uri: Uri? = arguments.getParcelable(ARG_URI)
        val showKeyboard: Boolean = arguments.getBoolean(ARG_SHOW_KEYBOARD, false)
        val scrollRowId: Long = arguments.getLong(ARG_SCROLL_ROW_ID, -1L)
        val draftText: String? = arguments.getString(ARG_DRAFT_TEXT)

        val numbers: List<String> = phoneNumbers
                ?.split(",", ";")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.takeIf { it.isNotEmpty() }
                ?: conversation.recipients.numbers.toList()

        val isGroup: Boolean
            get() = numbers.size > 1
    }

    companion object {
        const val TAG = "MessageListFragmentLegacy"

        /**
         * How long, in ms, the timestamps of the row before a just sent or received message stay
         * before they fade out, while the list scrolls to the new one.
         */
        const val DELAY_TO_SCROLL = 1000

        /**
         * From this many messages away the scroll-to-bottom button jumps instead of scrolling.
         */
        private const val SMOOTH_SCROLL_MAX = 50

        private const val SMS_DEFAULT_APP_REQUEST_CODE = 2355

        private const val ARG_CONVERSATION_ID = "conversation_id"
        private const val ARG_ROW_ID = "row_id"
        private const val ARG_SEARCH_QUERY = "search_query"
        private const val ARG_HIGHLIGHT = "highlight"
        private const val ARG_ROW_IDS = "row_ids"
        private const val ARG_PHONE_NUMBERS = "phone_numbers"
        private const val ARG_URI = "uri"
        private const val ARG_SHOW_KEYBOARD = "show_keyboard"
        private const val ARG_SCROLL_ROW_ID = "scroll_row_id"
        private const val ARG_DRAFT_TEXT = "draft_text"

        /**
         * The thread view of a system thread. startRowId or scrollRowId is the message to start at
         * (-1 for the newest); rowIds are search results to step through, highlighted with
         * searchQuery when highlight is set; draftText and uri go into the composer.
         */
        @JvmStatic
        fun newInstance(conversationId: Long, startRowId: Long, searchQuery: String?, highlight: Boolean,
                        rowIds: RowIdsParcelable?, phoneNumbers: String?, uri: Uri?, showKeyboard: Boolean,
                        scrollRowId: Long, draftText: String?): MessageListFragmentLegacy {
            val args = Bundle()
            args.putLong(ARG_CONVERSATION_ID, conversationId)
            args.putLong(ARG_ROW_ID, startRowId)
            args.putString(ARG_SEARCH_QUERY, searchQuery)
            args.putBoolean(ARG_HIGHLIGHT, highlight)
            args.putParcelable(ARG_ROW_IDS, rowIds)
            args.putString(ARG_PHONE_NUMBERS, phoneNumbers)
            args.putParcelable(ARG_URI, uri)
            args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard)
            args.putLong(ARG_SCROLL_ROW_ID, scrollRowId)
            args.putString(ARG_DRAFT_TEXT, draftText)
            val fragment = MessageListFragmentLegacy()
            fragment.arguments = args
            return fragment
        }
    }
}
