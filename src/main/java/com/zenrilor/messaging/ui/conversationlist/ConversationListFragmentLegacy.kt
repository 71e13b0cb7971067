/*
 * Shows the SMS conversation threads for one label or folder box in a RecyclerView, loading rows
 * from the conversations content provider through a CursorLoader with id 0. The fragment arguments
 * decide the mode in onCreate: they set blocked, folder or label filtering, and a background task
 * fetches the matching thread id list from ContactsDatabase. onCreateLoader turns that state into
 * a SQL selection, and onLoadFinished swaps the cursor into the adapter and shows or hides the
 * empty-state views. In multi-select mode the options menu follows majority weights over the
 * selected conversations, and each bulk action works on the selected thread ids and then leaves
 * multi-select mode. Pin, block, blocked-state changes and blocked-observable updates restart the
 * loader through initLoaderManager, which does nothing unless the app is the default SMS handler.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.Manifest
import android.app.role.RoleManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.Telephony
import android.util.AttributeSet
import android.util.Log
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView

import butterknife.OnClick

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.BuildConfig
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DialogHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.PinnedConversationHelper
import com.zenrilor.messaging.common.PollFollowConversationHelper
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity
import com.zenrilor.messaging.ui.dialog.BlastDialog
import com.zenrilor.messaging.ui.labels.LabelsFragment
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.FolderTabLayout
import com.zenrilor.messaging.ui.view.LinearLayoutManagerWrapper
import com.zenrilor.messaging.utils.ArrayUtils
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * Serves as the loader callbacks for cursor id 0 and as the item-click and multi-select listener
 * of its own adapter. It also observes the future-blocked-conversation observable, and each of
 * that observable's notifications restarts the loader.
 */
class ConversationListFragmentLegacy : CAFragment(),
    LoaderManager.LoaderCallbacks<Cursor>,
    RecyclerCursorAdapter.ItemClickListener<Conversation?>,
    RecyclerCursorAdapter.MultiSelectListener,
    Observer {

    /**
     * Created once in onCreate and readable from outside, but only this class assigns it; every
     * selection-based menu decision reads its selectedItems.
     */
    var inboxAdapterLegacy: ConversationListAdapterLegacy? = null
        private set
    /**
     * Built in onCreateView, and set on the recycler again whenever a load comes back empty.
     */
    private var mLayoutManager: LinearLayoutManagerWrapper? = null
    private var permissions: Permissions? = null

    /**
     * True when the arguments describe a folder box rather than a label; it picks folder or label
     * filtering in onCreate and controls the blast menu item.
     */
    private var isBox = false

    /**
     * Fed to BlockedConversationHelper.getCursorSelection, so it decides whether blocked threads
     * are part of the query.
     */
    private var mShowBlocked = false

    var mEmptyStateIcon: ImageView? = null
        private set
    private var mEmptyStateText: CATextView? = null
    private var mEmptyStateAction: CATextView? = null

    var inboxRecyclerView: RecyclerView? = null
        private set

    /**
     * When non-zero at load time, onLoadFinished scrolls to it, clamped to the last row, and then
     * resets it to 0.
     */
    private var mPosition = 0

    /**
     * Set only at the end of onCreateView, so the theme callback registered in onCreate skips
     * recoloring until the views exist.
     */
    private var mViewHasLoaded = false
    private var mPrefs: SharedPreferences? = null

    /**
     * curFolder and curLabel are kept mutually exclusive by setFolderView and setLabelView, and -1
     * means none; both go into getFilteredThreadList.
     */
    private var curFolder: Long = -1
    private var curLabel: Long = -1

    /**
     * Start mark for the elapsed-time log lines; each lifecycle method logs now minus this value
     * and then resets it.
     */
    private var time = DateFormatter.now()
    /**
     * Thread id string placed inside "_id IN (...)" by onCreateLoader; once it is non-null, later
     * loads reuse it as is rather than recomputing it.
     */
    private var list: String? = null

    /**
     * Raw argument values, defaulting to -1 when absent; labelId is also passed to BlastDialog.
     */
    private var labelId: Long = -1
    private var boxId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        Log.v(
            TAG,
            "ConversationListFragment onCreate"
        )
        // Resets the timer before super so the onCreate log line measures this method alone.
        time = DateFormatter.now()

        super.onCreate(savedInstanceState)
        // Keeps only a weak reference, so the companion's instance returns the latest created
        // fragment without holding it in memory.
        conversationListFragment = WeakReference(this)
        // Arguments win over saved state; the saved bundle is only consulted when no arguments
        // were given.
        if (arguments != null) {
            isBox = arguments!!.getBoolean("is_box", false)
            labelId = arguments!!.getLong("label_id", -1)
            boxId = arguments!!.getLong("box_id", -1)
        } else if (savedInstanceState != null) {
            isBox = savedInstanceState.getBoolean("is_box", false)
            labelId = savedInstanceState.getLong("label_id", -1)
            boxId = savedInstanceState.getLong("box_id", -1)
        }
        // Example: a box with the blocked box id shows blocked threads with no folder or label;
        // the all-tab box clears every filter; any other box id becomes the folder; a non-box uses
        // label_id as the label.
        if (isBox) {
            if (boxId == FolderTabLayout.BLOCKED_FOLDER_BOX.toLong()) {
                // setShowingBlocked only acts when the value changes, so here, going from false to
                // true, it also updates the title and asks for a loader restart.
                setShowingBlocked(true)
                setFolderView(-1)
                setLabelView(-1)
            } else if (boxId == FolderTabLayout.ALL_TAB_FOLDER_BOX.toLong()) {
                setShowingBlocked(false)
                setFolderView(-1)
                setLabelView(-1)
            } else {
                setFolderView(boxId)
                // Passing false while the flag is already false is a no-op, because
                // setShowingBlocked compares against the current value.
                setShowingBlocked(false)
            }
        } else {
            setLabelView(labelId)
            setShowingBlocked(false)
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // One adapter per fragment instance; stable ids let the RecyclerView match rows across
        // cursor swaps by id.
        inboxAdapterLegacy = ConversationListAdapterLegacy(mContext)
        val adapter = inboxAdapterLegacy
        adapter!!.setItemClickListener(this)
        adapter.setMultiSelectListener(this)
        adapter.setHasStableIds(true)
        setHasOptionsMenu(true)
        val activity = mContext
        val fragmentManager = childFragmentManager
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Computes the thread id list off the main thread from the curFolder and curLabel just
        // chosen; if the loader is created before this finishes, onCreateLoader computes the list
        // itself.
        MessagingApp.getApplication().mExecutor.execute {
            val dbHelper = ContactsDatabase(mContext)
            val labelArray = arrayOf(curLabel)
            list = dbHelper.getFilteredThreadList(labelArray, curFolder)
        }
        // Theme changes recolor the empty-state icon, but only once the view has been built.
        LiveViewManager.registerView(
            CAPreference.THEME,
            this
        ) {
            if (!mViewHasLoaded) {
                return@registerView
            }
            if (mEmptyStateIcon != null) {
                mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
        }
        // The first load and the blocked observer registration only happen when contacts, SMS and
        // phone-state read permissions are all granted.
        permissions = Permissions(getActivity())
        if (permissions!!.hasPermissionsToReadContacts()
            && permissions!!.hasPermissionsToReadSMS()
            && permissions!!.hasPermissionsToReadPhoneState()
        ) {
            // Posting with a 250 ms delay lets the fragment finish being added, since
            // initLoaderManager restarts the loader only while isAdded is true.
            Handler().postDelayed({ initLoaderManager() }, 250)
            BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().addObserver(this)
        }
        Log.v(
            TAG,
            "ConversationListFragment onCreate Finished: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        Log.v(
            TAG,
            "ConversationListFragment onCreateView: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()

        // Binds the empty-state icon, text and action views, plus the list, from the inflated
        // layout.
        val rootView = inflater.inflate(R.layout.fragment_inbox2, container, false)
        this.mEmptyStateIcon = rootView!!.findViewById(R.id.empty_state_icon)
        this.mEmptyStateText = rootView.findViewById(R.id.empty_state_text)
        this.mEmptyStateAction = rootView.findViewById(R.id.empty_state_action)
        inboxRecyclerView = rootView.findViewById(R.id.inboxRecyclerView)
        permissions = Permissions(activity)
        // The empty-state action asks to become the default SMS app through onActionClick.
        val clickListener = View.OnClickListener { v: View? -> onActionClick() }
        mEmptyStateAction!!.setOnClickListener(clickListener)
        this.mLayoutManager = LinearLayoutManagerWrapper(mContext)
        inboxRecyclerView!!.layoutManager = mLayoutManager
        inboxRecyclerView!!.adapter = inboxAdapterLegacy
        // On every full data change, refreshes the unread count and muted state of MainActivity's
        // tab layout; a NullPointerException from a missing tab fragment or layout is printed and
        // recorded in Crashlytics instead of crashing.
        inboxAdapterLegacy!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                try {
                    if (mContext is MainActivity) {
                        (mContext as MainActivity).slidingTabsFragment.mSlidingTabLayout.updateUnreadCount()
                        (mContext as MainActivity).slidingTabsFragment.mSlidingTabLayout.updateTabMuted()
                    }
                } catch (ex: NullPointerException) {
                    ex.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        })
        // Clearing the item animator turns off change animations when the cursor is swapped.
        inboxRecyclerView!!.itemAnimator = null
        mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        mContext.setProfileImage(null, true, true)
        // From here on, the theme callback is allowed to touch the empty-state icon.
        mViewHasLoaded = true
        Log.v(
            TAG,
            "ConversationListFragment onCreateView Finished: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        Log.v(
            TAG,
            "ConversationListFragment onViewCreated: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
        super.onViewCreated(view, savedInstanceState)
        permissions = Permissions(activity)
        // Three cases: not the default SMS app shows the default-handler prompt with its action
        // button; all permissions granted only tints the icon and leaves visibility to
        // onLoadFinished; anything else shows the permission text with no action button.
        if (!Utils.isDefaultSmsApp(
                mContext
            )
        ) {
            mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText!!.setText(R.string.mei_default_handler)
            ViewUtil.showViews(mEmptyStateAction, mEmptyStateIcon, mEmptyStateText)
            mEmptyStateAction!!.setText(R.string.set_default)
        } else if (permissions!!.hasPermissionsToReadContacts()
            && permissions!!.hasPermissionsToReadSMS() && permissions!!.hasPermissionsToReadPhoneState()
        ) {
            mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        } else {
            mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText!!.setText(R.string.read_sms_permission)
            ViewUtil.showViews(mEmptyStateText, mEmptyStateIcon)
        }
        Log.v(
            TAG,
            "ConversationListFragment onViewCreated Finished: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
    }

    /**
     * Updates the title, the blocked menu item and the loader only on a real change, so calling it
     * twice with the same value costs nothing.
     */
    fun setShowingBlocked(showBlocked: Boolean) {
        if (mShowBlocked != showBlocked) {
            mShowBlocked = showBlocked
            mContext.setTitle(if (mShowBlocked) R.string.title_blocked else R.string.Inbox)
            BlockedConversationHelper.bindBlockedMenuItem(
                mContext,
                mPrefs,
                null,
                mShowBlocked
            )
            // Restarting makes onCreateLoader rebuild the selection with the new blocked flag.
            initLoaderManager()
        }
    }

    /**
     * Switching to a folder clears the label. Example: with curLabel 3, setFolderView(5) leaves
     * curFolder 5 and curLabel -1; calling it again with 5 changes nothing.
     */
    fun setFolderView(folder: Long) {
        if (curFolder != folder) {
            curFolder = folder
            curLabel = -1
        }
    }

    /**
     * Mirror of setFolderView: choosing a label clears the folder, and an unchanged value leaves
     * both untouched.
     */
    fun setLabelView(label: Long) {
        if (curLabel != label) {
            curLabel = label
            curFolder = -1
        }
    }
    /**
     * Does nothing until the fragment has a view. A theme background image is loaded by Glide with
     * no disk cache and drawn behind the list; when there is no image or loading fails, the root
     * view gets the plain theme background color instead.
     */
    override fun bindBackground() {
        if (view != null) {
            val uri = ThemeManager.getBackgroundUri()
            // Compares by identity against Uri.EMPTY rather than by equality.
            if (uri != null && uri !== Uri.EMPTY) {
                val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                val requestBuilder = Glide.with(mContext).asBitmap()
                requestBuilder.load(uri).apply(requestOptions).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val bitmapDrawable = BitmapDrawable(
                            mContext.resources,
                            resource
                        )
                        // Alpha 65 out of 255 draws the image at roughly a quarter opacity, so
                        // rows stay readable.
                        bitmapDrawable.alpha = 65
                        if (inboxRecyclerView != null) inboxRecyclerView!!.background =
                            bitmapDrawable
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        view?.background = null
                        view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                        super.onLoadFailed(errorDrawable)
                    }
                })
            } else {
                requireView().background = null
                requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        }
    }

    /**
     * Called with MainActivity's menu and builds one of two menus: the selection menu while
     * multi-select is on, or the normal inbox menu. Item states are derived from the weight
     * getters over the current selection.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: MainActivity) {
        if (inboxAdapterLegacy != null && inboxAdapterLegacy!!
                .isInMultiSelectMode()
        ) {
            inflater.inflate(
                R.menu.conversations_selection,
                menu
            )
            context.setTitle(
                context.getString(
                    R.string.title_conversations_selected,
                    inboxAdapterLegacy!!.selectedItems.size().toString()
                )
            )
            // Labelling is offered only for exactly one selection, because the label action opens
            // the manager for valueAt(0).
            menu.findItem(R.id.menu_label)
                .isVisible = inboxAdapterLegacy!!.selectedItems.size() == 1
            menu.findItem(R.id.menu_block)
                .isVisible = mPrefs!!.getBoolean("pref_key_blocked_enabled", false)
            // A weight of zero or more means at least as many unread as read selections, so ties
            // offer mark read. Example: two unread and two read give 0, which shows mark read.
            menu.findItem(R.id.menu_mark_read)
                .setIcon(
                    if (unreadWeight >= 0) R.drawable.ic_mark_read else R.drawable.ic_mark_unread
                )
            menu.findItem(R.id.menu_mark_read)
                .setTitle(
                    if (unreadWeight >= 0) R.string.menu_mark_read else R.string.menu_mark_unread
                )
            // Unblock is offered only when blocked selections are a strict majority; a tie offers
            // block.
            menu.findItem(R.id.menu_block)
                .setTitle(
                    if (blockedWeight > 0) R.string.menu_unblock_conversations else R.string.menu_block_conversations
                )
            menu.findItem(R.id.menu_block)
                .setIcon(
                    if (blockedWeight > 0) R.drawable.ic_lock_open_black_24dp else R.drawable.ic_lock_outline_black_24dp
                )
            // As with block, a strict pinned majority offers unpin and a tie offers pin.
            menu.findItem(R.id.menu_pin_conversation)
                .setTitle(
                    if (pinnedWeight > 0) R.string.menu_unpin_conversations else R.string.menu_pin_conversations
                )
            // Delete failed appears only when at least one selected conversation has an error.
            menu.findItem(R.id.menu_delete_failed).isVisible = doSomeHaveErrors()
            super.onCreateOptionsMenu(menu, inflater)
        } else {
            inflater.inflate(R.menu.conversations, menu)
            context.setTitle(R.string.Inbox)
            // Only a plain label's threads can be blasted; boxes are not in labels_to_threads.
            menu.findItem(R.id.menu_blast).isVisible = !isBox
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_SMS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                BlockedConversationHelper.bindBlockedMenuItem(
                    context,
                    mPrefs,
                    null,
                    mShowBlocked
                )
            }
            // Shown only on a release build of the dev flavor with the analytics feature
            // preference on; the personality item below uses the same test.
            menu.findItem(R.id.menu_show_mei_messages)
                .isVisible = BuildConfig.BUILD_TYPE == "release" && BuildConfig.FLAVOR == "dev" && CAPreferences.getBoolean(
                CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES
            )
            menu.findItem(R.id.menu_my_personality)
                .isVisible = BuildConfig.BUILD_TYPE == "release" && BuildConfig.FLAVOR == "dev" && CAPreferences.getBoolean(
                CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES
            )
            val userLoggedIn = CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
            val isPersonalityFeatureEnabled =
                CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
            val isWholeDatabaseUploadedOnce =
                CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
            val isMessagingStream =
                CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
            /*  shown if the user is logged in and either the feature is enabled with the database uploaded once, or messaging stream is on  */
            menu.findItem(R.id.menu_my_credits)
                .isVisible =
                userLoggedIn && isPersonalityFeatureEnabled && isWholeDatabaseUploadedOnce || userLoggedIn && isMessagingStream
            // Uses the same visibility condition as the credits item above.
            menu.findItem(R.id.menu_redeem_code)
                .isVisible =
                userLoggedIn && isPersonalityFeatureEnabled && isWholeDatabaseUploadedOnce || userLoggedIn && isMessagingStream
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * Adds 1 for each blocked selected conversation and subtracts 1 for each unblocked one, so its
     * sign gives the majority. Example: three blocked and one open give 2; an empty selection
     * gives 0.
     */
    private val blockedWeight: Int
        get() {
            var weight = 0
            for (conversation in Utils.getValuesFromSparseArray(
                inboxAdapterLegacy!!.selectedItems
            )) {
                weight += if (BlockedConversationHelper.isConversationBlocked(mPrefs, conversation.threadId)) 1 else -1
            }
            return weight
        }

        /**
         * Same counting as blockedWeight, using the pinned state.
         */
        private val pinnedWeight: Int
            get() {
                var weight = 0
                for (conversation in Utils.getValuesFromSparseArray(
                    inboxAdapterLegacy!!.selectedItems
                )) {
                    weight += if (PinnedConversationHelper.isConversationPinned(
                            mPrefs,
                            conversation.threadId
                        )
                    ) 1 else -1
                }
                return weight
            }

        /**
         * Returns true at the first selected conversation with an error, and false for an empty
         * selection.
         */
        private fun doSomeHaveErrors(): Boolean {
            for (conversation in Utils.getValuesFromSparseArray(
                inboxAdapterLegacy!!.selectedItems
            )) {
                if (conversation.hasError()) {
                    return true
                }
            }
            return false
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.menu_blast -> {
                    // Uses the label id and the label_name argument that newInstance stored.
                    BlastDialog.newInstance(labelId, arguments?.getString("label_name")).setContext(mContext).show()
                    return true
                }
                R.id.menu_settings -> {
                    startActivity(
                        Intent(
                            activity,
                            SettingsActivity::class.java
                        )
                    )
                    return true
                }
                R.id.menu_delete_failed -> {
                    // The key set is built before multi-select is disabled on the next line, so
                    // the dialog still gets the selected thread ids.
                    DialogHelper.showDeleteFailedMessagesDialog(
                        (mContext as MainActivity),
                        Utils.getKeySetForMessage(
                            inboxAdapterLegacy!!.selectedItems
                        )
                    )
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                    return true
                }
                R.id.menu_delete -> {
                    DialogHelper.showDeleteConversationsDialog(
                        mContext,
                        Utils.getKeySetForMessage(
                            inboxAdapterLegacy!!.selectedItems
                        )
                    )
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                    return true
                }
                R.id.menu_pin_conversation -> {
                    // The direction is decided once before the loop, so every selected
                    // conversation is pinned or every one is unpinned, never a mix.
                    val unpin = pinnedWeight > 0
                    for (conversation in Utils.getValuesFromSparseArray(
                        inboxAdapterLegacy!!.selectedItems
                    )) {
                        if (unpin) {
                            // Each pin or unpin runs on its own new thread; the loader restart
                            // below does not wait for these threads.
                            Thread(Runnable {
                                PinnedConversationHelper.unpinConversation(
                                    mPrefs, conversation.threadId
                                )
                            }).start()
                        } else {
                            Thread(Runnable {
                                PinnedConversationHelper.pinConversation(
                                    mPrefs, conversation.threadId
                                )
                            }).start()
                        }
                    }
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                    initLoaderManager()
                    return true
                }
                R.id.menu_mark_read -> {
                    // Creates a ConversationLegacy for each selected thread id; the selection is
                    // unchanged during the loop, so unreadWeight gives the same answer on every
                    // pass.
                    for (threadId in Utils.getKeySetForMessage(
                        inboxAdapterLegacy!!.selectedItems
                    )) {
                        val conversation =
                            ConversationLegacy(
                                mContext,
                                threadId
                            )
                        if (unreadWeight >= 0) {
                            conversation.markRead()
                        } else {
                            conversation.markUnread()
                        }
                    }
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                    return true
                }
                R.id.menu_block -> {
                    // Like pinning, the direction is fixed from the majority before the loop;
                    // these calls run on the calling thread before the loader restart.
                    val unblock = blockedWeight > 0
                    for (threadId in Utils.getKeySetForMessage(
                        inboxAdapterLegacy!!.selectedItems
                    )) {
                        if (unblock) {
                            BlockedConversationHelper.unblockConversation(
                                mPrefs, threadId
                            )
                        } else {
                            BlockedConversationHelper.blockConversation(
                                mPrefs, threadId
                            )
                        }
                    }
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                    initLoaderManager()
                    return true
                }
                R.id.menu_done -> {
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                    return true
                }
                R.id.menu_show_mei_messages -> {
                    val intent =
                        Intent(
                            mContext,
                            MeiMessagesActivity::class.java
                        )
                    val contact =
                        CrushhUtils.getLoggedInUser(mContext)
                    // Passes the logged-in user's id to the activity as contact_id.
                    intent.putExtra("contact_id", contact.id)
                    startActivity(intent)
                    return true
                }
                R.id.menu_my_credits -> {
                    startActivity(
                        Intent(
                            mContext,
                            CreditBalanceActivity::class.java
                        )
                    )
                    return true
                }
                R.id.menu_label -> {
                    // Opens the label manager for the first selected conversation; this branch has
                    // no return, so the result comes from super.
                    spawnLabelManager(
                        inboxAdapterLegacy!!.selectedItems.valueAt(0)
                    )
                    inboxAdapterLegacy!!.disableMultiSelectMode(true)
                }
            }
            return super.onOptionsItemSelected(item)
        }

        /**
         * Adds 1 for each selected conversation with unread messages and subtracts 1 for each
         * without, read by the mark-read menu item and action.
         */
        private val unreadWeight: Int
            get() {
                var weight = 0
                for (conversation in Utils.getValuesFromSparseArray(
                    inboxAdapterLegacy!!.selectedItems
                )) {
                    weight += if (conversation.hasUnreadMessages()) 1 else -1
                }
                return weight
            }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onResume() {
            super.onResume()
        }

        override fun onSaveInstanceState(savedInstanceState: Bundle) {
            super.onSaveInstanceState(savedInstanceState)
        }

        /**
         * The only path to a loader restart, used by lifecycle, menu and observer code alike. It
         * does nothing unless the app is the default SMS handler, and it hops to the UI thread
         * because observer callbacks may arrive from other threads.
         */
        fun initLoaderManager() {
            if (mContext != null && Utils.isDefaultSmsApp(mContext)) {
                mContext.runOnUiThread {
                    // Skips the restart once the fragment is no longer attached to its activity.
                    if (this@ConversationListFragmentLegacy.isAdded) {
                        // restartLoader with id 0 drops the previous load and calls onCreateLoader
                        // again, so the selection is rebuilt from the current state.
                        LoaderManager.getInstance(this@ConversationListFragmentLegacy)
                            .restartLoader(0, null, this@ConversationListFragmentLegacy)
                    }
                }
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            when (requestCode) {
                // After the default SMS role request returns, MainActivity reloads its fragment
                // whatever the result code.
                SMS_DEFAULT_APP_REQUEST_CODE -> {
                    (mContext as MainActivity).reloadViewFragment()
                }
            }
            super.onActivityResult(requestCode, resultCode, data)
        }

        override fun onDestroy() {
            super.onDestroy()
            // Stops loader restarts triggered by the blocked observable after destruction.
            BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().deleteObserver(this)
            // Stops here if the view was never created.
            val r: RecyclerView = inboxRecyclerView ?: return
            // Detaches contact listeners from the view holders that are currently attached; any
            // exception during this walk is swallowed.
            try {
                val children = r.childCount
                for (i in 0 until children) {
                    val view = r.getChildAt(i)
                    val holder = r.getChildViewHolder(view)
                    if (holder is ConversationListViewHolderLegacy) {
                        Contact.removeListener(holder)
                    }
                }
            } catch (e: Exception) {
            }
        }

    /**
     * Two branches. The unread tab filters with the blocked selection plus "read = 0" and ignores
     * the thread list; every other view adds the "_id IN" thread list when one exists. Both append
     * the poll/follow selection and pass blocked ids followed by follow ids as arguments, sorted
     * newest first.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        if (curFolder == FolderTabLayout.UNREAD_TAB_FOLDER_BOX.toLong()){
            // Loads preferences here when they are not yet set, because the selection helpers need
            // them.
            if (mPrefs == null)
                mPrefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext)
            // The read filter goes between the blocked part and the poll/follow part, so the
            // placeholders still line up with the blocked-then-follow argument order.
            val cursorSelection = BlockedConversationHelper.getCursorSelection(mPrefs!!, mShowBlocked) + " AND read = 0"
            val selection = cursorSelection + PollFollowConversationHelper.getCursorSelection(
                mPrefs,
                false
            )
            // Refreshes the tab unread and muted indicators at load time, after checking that the
            // tab fragment and layout exist.
            if (mContext is MainActivity) {
                val mainActivity =
                    mContext as MainActivity
                if (mainActivity.slidingTabsFragment != null) {
                    if (mainActivity.slidingTabsFragment.mSlidingTabLayout != null) {
                        mainActivity.slidingTabsFragment.mSlidingTabLayout.updateUnreadCount()
                        mainActivity.slidingTabsFragment.mSlidingTabLayout.updateTabMuted()
                    }
                }

            }
            return CursorLoader(
                mContext,
                SmsHelper.CONVERSATIONS_CONTENT_PROVIDER,
                Conversation.ALL_THREADS_PROJECTION,
                selection,
                ArrayUtils.concat(
                    String::class.java, BlockedConversationHelper
                        .getBlockedConversationArray(mPrefs),
                    PollFollowConversationHelper.getFollowConversationsArray(mPrefs)
                ),
                "date DESC"
            )
        }
        else {
            if (mPrefs == null)
                mPrefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext)
            var selection = BlockedConversationHelper.getCursorSelection(mPrefs!!, mShowBlocked)

            // Example: a list "12,15" adds " AND _id IN (12,15)" to the selection.
            if (list != null) {
                selection += " AND _id IN ($list)"
            } else {
                // Computes the list on the calling thread when the background task in onCreate has
                // not finished; a null result leaves the query without a thread filter.
                val dbHelper = ContactsDatabase(mContext)
                val labelArray = arrayOf(curLabel)
                list = dbHelper.getFilteredThreadList(labelArray, curFolder)
                if (list != null) {
                    selection += " AND _id IN ($list)"
                }
            }
            // Appended after the thread filter, in the same order used by the argument array.
            selection += PollFollowConversationHelper.getCursorSelection(mPrefs, false)
            if (mContext is MainActivity) {
                val mainActivity =
                    mContext as MainActivity
                if (mainActivity.slidingTabsFragment != null) {
                    if (mainActivity.slidingTabsFragment.mSlidingTabLayout != null) {
                        mainActivity.slidingTabsFragment.mSlidingTabLayout.updateUnreadCount()
                        mainActivity.slidingTabsFragment.mSlidingTabLayout.updateTabMuted()
                    }
                }
            }
            return CursorLoader(
                mContext,
                SmsHelper.CONVERSATIONS_CONTENT_PROVIDER,
                Conversation.ALL_THREADS_PROJECTION,
                selection,
                ArrayUtils.concat(
                    String::class.java, BlockedConversationHelper
                        .getBlockedConversationArray(mPrefs),
                    PollFollowConversationHelper.getFollowConversationsArray(mPrefs)
                ),
                "date DESC"
            )
        }
    }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            // Make sure this loader is currently the active one
            if (loader.id == 0) {
                if (inboxAdapterLegacy != null) {
                    // changeCursor swaps the new cursor into the adapter.
                    inboxAdapterLegacy!!.changeCursor(data)
                    // Example: mPosition 30 with 10 rows scrolls to row 9.
                    if (mPosition != 0) {
                        inboxRecyclerView!!
                            .scrollToPosition(
                                mPosition.coerceAtMost(
                                    data!!.count - 1
                                )
                            )
                        mPosition = 0
                    }
                }
                // A null or empty cursor shows the no-messages hint and puts the layout manager
                // and adapter back on the list.
                if (data != null && data.count > 0) {
                    ViewUtil.hideViews(mEmptyStateIcon, mEmptyStateText, mEmptyStateAction)
                } else {
                    mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                    mEmptyStateText!!.setText(R.string.hint_no_messages)
                    mEmptyStateIcon!!.visibility = View.VISIBLE
                    mEmptyStateText!!.visibility = View.VISIBLE
                    ViewUtil.showViews(mEmptyStateIcon, mEmptyStateText)
                    inboxRecyclerView!!.layoutManager = mLayoutManager
                    inboxRecyclerView!!.adapter = inboxAdapterLegacy
                }
            }
        }


        /**
         * Drops the adapter's cursor when loader 0 is reset.
         */
        override fun onLoaderReset(loader: Loader<Cursor>) {
            if (inboxAdapterLegacy != null) {
                if (loader.id == 0) {
                    inboxAdapterLegacy!!.changeCursor(null)
                }
            }
        }

        /**
         * In multi-select mode a tap toggles the conversation; otherwise it opens the thread,
         * treated as a group when it has more than one recipient.
         */
        override fun onItemClick(model: Conversation?, view: View?) {
        if (inboxAdapterLegacy!!.isInMultiSelectMode()) {
            inboxAdapterLegacy!!.toggleSelection(model!!.threadId, model)
        } else {
            val threadId = model!!.threadId
            val isGroup = model.recipients.size > 1
            MessageListActivity.launchLegacy(
                mContext,
                threadId,
                -1,
                null,
                true,
                null,
                false,
                isGroup,
                -1,
                ""
            )
        }
    }

        /**
         * Removes any existing "labels" dialog in the same transaction and adds it to the back
         * stack before showing the new one; a null conversation opens the manager with thread id
         * -1.
         */
        fun spawnLabelManager(conversation: Conversation?) {
            val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
            val prev: Fragment? = childFragmentManager.findFragmentByTag("labels")
            if (prev != null) {
                transaction.remove(prev)
            }
            transaction.addToBackStack(null)

            // Create and show the dialog.
            var df: LabelsFragment? = null
            if (conversation != null) {
                df = LabelsFragment.newInstance(conversation.threadId)
            } else {
                df = LabelsFragment.newInstance(-1)
            }


            df.show(transaction, "labels")
            // The listener is attached after show; each interaction refreshes MainActivity's tabs.
            df.setListener(object : LabelsFragment.OnFragmentInteractionListener {
                override fun onFragmentInteraction(id: Long?) {
                    val mainActivity =
                        mContext as MainActivity
                    mainActivity.slidingTabsFragment.updateTabs()
                }
            })
        }

        /**
         * Outside multi-select a long press starts a drag that carries the thread id as plain text
         * under the label "thread". If the drag ends without being accepted, the conversation's
         * selection is toggled, so a long press that is not dropped anywhere selects it; inside
         * multi-select it just toggles.
         */
        override fun onItemLongClick(model: Conversation?, view: View?) {
            if (!inboxAdapterLegacy!!.isInMultiSelectMode()) {
                val cdString = model!!.threadId.toString()
                val item = ClipData.Item(cdString)
                val dragData = ClipData(
                    "thread",
                    arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                    item
                )
                // The listener sits on the fragment's root view and removes itself when the drag
                // ends.
                requireView().setOnDragListener(object : View.OnDragListener {
                    override fun onDrag(view: View, event: DragEvent): Boolean {
                        when (event.action) {
                            // Returning true for the start event keeps this listener receiving the
                            // end event.
                            DragEvent.ACTION_DRAG_STARTED -> {
                                view.visibility = View.VISIBLE
                            }
                            DragEvent.ACTION_DRAG_ENDED -> {
                                view.visibility = View.VISIBLE
                                if (!event.result) {
                                    inboxAdapterLegacy!!.toggleSelection(model.threadId, model)
                                }

                                // Turn off the listener, this drag is dead
                                view.setOnDragListener(null)
                            }
                            else -> return false
                        }
                        return true
                    }
                })
                if (view != null) {
                    // The drag shadow is drawn from the long-pressed item view.
                    view.startDrag(dragData, View.DragShadowBuilder(view), null, 0)
                }
            } else {
                inboxAdapterLegacy!!.toggleSelection(model!!.threadId, model)
            }
        }

        /**
         * Rebuilding the options menu makes inflateToolbar switch between the two menus; the
         * floating button shows accept while selecting and add otherwise, tinted with the theme's
         * on-primary color.
         */
        override fun onMultiSelectStateChanged(enabled: Boolean) {
            mContext.invalidateOptionsMenu()
            (mContext as MainActivity).slidingTabsFragment.fab.setImageResource(
                if (enabled) R.drawable.ic_accept else R.drawable.ic_add
            )
            val imageView: ImageButton =
                (mContext as MainActivity).slidingTabsFragment.fab
            imageView.drawable.setColorFilter(
                ThemeManager.getTextOnColorPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        /**
         * The menu titles depend on the selection counts, so each added or removed item rebuilds
         * the menu.
         */
        override fun onItemAdded(id: Long) {
            mContext.invalidateOptionsMenu()
        }

        override fun onItemRemoved(id: Long) {
            mContext.invalidateOptionsMenu()
        }

        override fun onStart() {
            Log.d(TAG, "onStarted")
            Log.v(
                TAG,
                "ConversationListFragment onStarted: " + (DateFormatter.now() - time)
            )
            time = DateFormatter.now()

            // Stats are fetched only when the user is logged in, the analytics feature is on, the
            // whole database has been uploaded once and the user is a subscriber; an encoding
            // failure is only printed.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                && CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
                try {
                    UploadUtil.fetchMEIMessageUserLevelStats(mContext, false, null)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }

            Log.d(TAG, "Event Bus Registered")
            super.onStart()
            Log.v(
                TAG,
                "ConversationListFragment onStarted Finished: " + (DateFormatter.now() - time)
            )
            time = DateFormatter.now()
        }

        fun onPageSelected() {
        }

        override fun onStop() {
            Log.d(TAG, "onStopped")
            Log.d(TAG, "Event Bus Unregistered")
            super.onStop()
        }

        /**
         * Any notification from the blocked observable, whatever its argument, reloads the list.
         */
        override fun update(o: Observable?, arg: Any?) {
            initLoaderManager()
        }

        /**
         * From Android Q on, requests the SMS role through RoleManager and only logs if the role
         * is already held; older versions send the default-SMS change intent with this package.
         * Both routes report back to onActivityResult.
         */
        @OnClick
        fun onActionClick() { // Make sure that we are currently the default sms app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager =
                    mContext.getSystemService(RoleManager::class.java)
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                        Log.d(ConversationListFragment.TAG, "role")
                    } else {
                        val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                        startActivityForResult(intent, SMS_DEFAULT_APP_REQUEST_CODE)
                    }
                }
            } else {
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                intent.putExtra(
                    Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.packageName
                )
                startActivityForResult(intent, SMS_DEFAULT_APP_REQUEST_CODE)
            }
        }

    companion object {
        private var TAG = ConversationListFragmentLegacy::class.java.simpleName

        /**
         * Request code that onActivityResult checks after the default SMS request.
         */
        private const val SMS_DEFAULT_APP_REQUEST_CODE = 2354

        private var conversationListFragment: WeakReference<CAFragment>? = null

        /**
         * Null when no instance has been created yet or the last one has been collected.
         */
        val instance: ConversationListFragmentLegacy?
            get() = if (conversationListFragment != null) conversationListFragment!!.get() as ConversationListFragmentLegacy? else null

        /**
         * Stores the keys that onCreate reads, plus label_name for the blast dialog.
         */
        @JvmStatic
        fun newInstance(conversation: Label): ConversationListFragmentLegacy {
            val args = Bundle()
            args.putBoolean("is_box", conversation.isBox)
            args.putLong("label_id", conversation.labelId)
            args.putLong("box_id", conversation.boxId)
            args.putString("label_name", conversation.name)
            val fragment =
                ConversationListFragmentLegacy()
            fragment.arguments = args
            return fragment
        }
    }
}
