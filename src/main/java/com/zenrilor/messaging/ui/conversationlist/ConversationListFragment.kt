/*
 * Shows one tab of the conversation inbox: a plain label, a folder box, the all-conversations box
 * or the blocked box. The mode comes from the fragment arguments and is kept in curFolder,
 * curLabel and mShowBlocked. loadConversations uses these to pick a DataSource query on a worker
 * thread, and setConversations then feeds the cursor to a ConversationListAdapter on the main
 * thread. The toolbar switches between a normal menu and a multi-select menu whose actions write
 * through helpers and DataSource and then reload. Reloads are also started by onStart, a sticky
 * EventBus event, the blocked-conversation observable and label edits, and they can be deferred
 * through shouldRefreshOnReenter.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.Manifest
import android.app.role.RoleManager
import android.content.ClipData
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
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Telephony
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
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
import com.zenrilor.messaging.common.SectionType
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity
import com.zenrilor.messaging.ui.credits.RedeemCreditsActivity
import com.zenrilor.messaging.ui.dialog.BlastDialog
import com.zenrilor.messaging.ui.gallery.GalleryActivity
import com.zenrilor.messaging.ui.labels.LabelsFragment
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.stream.ConversationListPagerAdapter
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.FolderTabLayout
import com.zenrilor.messaging.ui.view.LinearLayoutManagerWrapper
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConversationListFragment : CAFragment(), RecyclerCursorAdapter.ItemClickListener<Conversation>,
    RecyclerCursorAdapter.MultiSelectListener, Observer {
    companion object {
        val TAG = ConversationListFragment::class.java.simpleName

        /**
         * Weak reference to the most recently created fragment, set in onCreate, so that a static
         * lookup cannot keep a destroyed fragment alive.
         */
        private var conversationListFragment: WeakReference<CAFragment>? = null

        val instance: ConversationListFragment?
            get() = conversationListFragment?.get() as? ConversationListFragment

        @JvmStatic
        fun newInstance(label: Label): ConversationListFragment {
            // onCreate reads these four keys back; label_name is read only by the blast action.
            val args = Bundle()

            args.putBoolean("is_box", label.isBox)
            args.putLong("label_id", label.labelId)
            args.putLong("box_id", label.boxId)
            args.putString("label_name", label.name)

            val fragment = ConversationListFragment()

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Created lazily by the first setConversations call; later loads only swap its cursor.
     */
    var adapter: ConversationListAdapter? = null
        private set

    private var isBox: Boolean = false
    /**
     * Time of the last load applied on the main thread. It starts at 0, so the first onStart
     * always reloads because any current time minus 0 exceeds one hour.
     */
    var lastRefreshTime: Long = 0L

    /**
     * Built on first access, which happens when a load decides whether ads can be shown.
     */
    val adsLoader: ConversationAdListLoader by lazy { ConversationAdListLoader(this) }

    @JvmField
    var curFolder: Long = -1
    @JvmField
    var curLabel: Long = -1

    var labelId: Long = -1
        private set

    private var boxId: Long = -1
    private var mLayoutManager: LinearLayoutManagerWrapper? = null
    @JvmField
    var mPrefs: SharedPreferences? = null

    var recyclerView: RecyclerView? = null
        private set

    /**
     * Becomes true in onCreateView; until then the theme callback skips its work because the
     * empty-state icon is not bound yet.
     */
    private var mViewHasLoaded: Boolean = false

    private var rootView: View? = null

    var mEmptyStateIcon: ImageView? = null
        private set
    private var mEmptyStateText: CATextView? = null

    private var mEmptyStateAction: CATextView? = null

    private var permissions: Permissions? = null

    /**
     * Last scroll target applied when the adapter was created: 0 or 1.
     */
    private var mPosition: Int = 0
    @JvmField
    var shouldRefreshOnReenter: Boolean = false
    private var list: String? = null
    /**
     * Start mark for the lifecycle timing logs; each step logs the elapsed time and then resets
     * it.
     */
    private var time: Long = DateFormatter.now()

    @JvmField
    var mShowBlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        Log.v(TAG, "ConversationListFragment onCreate")
        time = DateFormatter.now()
        super.onCreate(savedInstanceState)
        conversationListFragment = WeakReference(this)
        val bundle = arguments
        // Arguments take precedence; saved state with the same keys is read only when there are no
        // arguments.
        if (bundle != null) {
            isBox = bundle.getBoolean("is_box", false)
            labelId = bundle.getLong("label_id", -1)
            boxId = bundle.getLong("box_id", -1)
        } else if (savedInstanceState != null) {
            isBox = savedInstanceState.getBoolean("is_box", false)
            labelId = savedInstanceState.getLong("label_id", -1)
            boxId = savedInstanceState.getLong("box_id", -1)
        }
        // Maps the mode onto the three switches. For example, a box with id 7 that is neither
        // special box gives curFolder 7 and curLabel -1, while a label with id 3 gives curLabel 3
        // and curFolder -1.
        if (isBox) {
            when (boxId) {
                FolderTabLayout.BLOCKED_FOLDER_BOX -> {
                    // mShowBlocked starts false, so this call changes it and starts a load at
                    // once. That load reads curFolder and curLabel on its worker thread.
                    setShowingBlocked(true)
                    setFolderView(-1)
                    setLabelView(-1)
                }
                FolderTabLayout.ALL_TAB_FOLDER_BOX -> {
                    // No effect here, since mShowBlocked is already false; setShowingBlocked only
                    // acts on a change.
                    setShowingBlocked(false)
                    setFolderView(-1)
                    setLabelView(-1)
                }
                else -> {
                    setFolderView(boxId)
                    setShowingBlocked(false)
                }
            }
        } else {
            setLabelView(labelId)
            setShowingBlocked(false)
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        setHasOptionsMenu(true)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            MessagingApp.getApplication().mExecutor.execute {
                val contactsDatabase = ContactsDatabase(mContext)
                list = contactsDatabase.getFilteredThreadList(
                    arrayOf(this.curLabel),
                    this.curFolder
                )
            }
        }
        // Recolors the empty-state icon whenever the theme preference changes, but only after the
        // view exists.
        LiveViewManager.registerView(
            CAPreference.THEME,
            this
        ) { key ->
            if (!this@ConversationListFragment.mViewHasLoaded) {
                return@registerView
            }
            if (this@ConversationListFragment.mEmptyStateIcon != null) {
                this@ConversationListFragment.mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
        }
        this.permissions = Permissions(activity)
        // The first load and the blocked-conversation observer both need contacts, SMS and
        // phone-state permission. Without them the list stays unloaded and onViewCreated shows the
        // permission hint.
        if (this.permissions!!.hasPermissionsToReadContacts() && this.permissions!!.hasPermissionsToReadSMS() && this.permissions!!.hasPermissionsToReadPhoneState()) {
            // Delays the first load by 250 ms on the main thread; the ad decision is made first so
            // that the adapter sees the ads state.
            Handler().postDelayed({
                if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
                    adsLoader.loadAds()
                } else {
                    adsLoader.canShowAds = false
                }
                loadConversations()
            }, 250)

            // Blocked-list changes arrive through update, which reloads; onDestroy removes this
            // observer.
            BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().addObserver(this)
        }
        Log.v(
            TAG,
            "ConversationListFragment onCreate Finished: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
    }

    /**
     * Runs the query on a new thread and applies the result on the main looper, so that the
     * adapter is touched only on the UI thread. The filter fields are read when the thread runs,
     * not when the call is made.
     */
    fun loadConversations() {
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)
        Thread {

            val now = DateFormatter.now()

            // Exits early when the fragment is no longer attached, because getCursorSafely needs
            // an activity.
            if (activity == null)
                return@Thread

            val cursor = getCursorSafely(
                curFolder,
                curLabel,
                mShowBlocked
            )
            Log.v("conversation_load", "load took " + (DateFormatter.now() - now) + " ms")

            // Checked again after the query, which can take time; an unused cursor is closed here
            // instead of being handed on.
            if (activity == null) {
                cursor?.close()
                return@Thread
            }

            handler.post {
                setConversations(cursor)
                // Stamped only when the result is applied, so onStart's one-hour check measures
                // from the last load that was shown.
                lastRefreshTime = TimeUtils.now
            }
        }.start()
    }

    /**
     * Takes ownership of the cursor: it is either closed right away when the fragment is detached
     * or passed to the adapter's changeCursor.
     */
    fun setConversations(conversations: Cursor?) {
        if (activity == null) {
            conversations?.close()
            return
        }

        // The first call builds and attaches the adapter; every later call only swaps the cursor.
        val tempAdapter = adapter
        if (tempAdapter == null) {
            adapter = ConversationListAdapter(mContext, this)

            adapter!!.changeCursor(conversations)


            adapter!!.setItemClickListener(this)
            adapter!!.setMultiSelectListener(this)
            // RecyclerView refuses stable-id changes once the adapter has observers, so this must
            // stay before the adapter is attached and before the observer below is registered.
            adapter!!.setHasStableIds(true)

            this.recyclerView?.layoutManager = this.mLayoutManager

            this.recyclerView?.adapter = adapter

            // Removing the item animator means cursor swaps redraw rows without change animations.
            this.recyclerView?.itemAnimator = null

            // Each data change refreshes the unread and muted indicators on the tabs; a null tab
            // structure is caught and reported to Crashlytics.
            adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()

                    try {
                        if (mContext is MainActivity) {
                            (mContext as MainActivity).slidingTabsFragment.mSlidingTabLayout.updateUnreadCount()
                            (mContext as MainActivity).slidingTabsFragment.mSlidingTabLayout.updateTabMuted()
                        }
                    } catch (exception: NullPointerException) {
                        exception.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }
            })
            Log.d(TAG, "B Position: ${this.mPosition} LabelId: ${this.labelId}")
            // Scrolls once when the adapter is created: to row 1 for non-premium users and to row
            // 0 otherwise. For example, 5 rows give position min(1, 4) = 1, and a single row gives
            // min(1, 0) = 0. mPosition stops the same target from being applied twice.
            if (this.mPosition != 1 && SlidingTabsFragment.isNotPremium()) {
                this.recyclerView?.scrollToPosition(1.coerceAtMost(adapter!!.count - 1))
                Log.d(TAG, "Scrolled to position: ${1.coerceAtMost(adapter!!.count - 1)}")
                mPosition = 1
            } else if (mPosition != 0) {
                this.recyclerView?.scrollToPosition(0.coerceAtMost(adapter!!.count - 1))
                Log.d(TAG, "Scrolled to position: ${0.coerceAtMost(adapter!!.count - 1)}")
                mPosition = 0
            }
        } else {
            tempAdapter.changeCursor(conversations)
            tempAdapter.notifyDataSetChanged()
        }
        // Refreshed after both paths as well, because the first path attaches the adapter without
        // a change notification.
        try {
            if (mContext is MainActivity) {
                (mContext as? MainActivity)!!.slidingTabsFragment.mSlidingTabLayout.updateUnreadCount()
                (mContext as? MainActivity)!!.slidingTabsFragment.mSlidingTabLayout.updateTabMuted()
            }
        } catch (exception: NullPointerException) {
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
        checkEmptyViewDisplay()
    }

    /**
     * An attached adapter implies onCreateView has run, since recyclerView is bound there, so the
     * empty-state views below are bound whenever the first branch runs.
     */
    private fun checkEmptyViewDisplay() {
        if (this.recyclerView != null && this.recyclerView!!.adapter != null && this.recyclerView!!.adapter!!.itemCount == 0) {
            if (this.mEmptyStateText != null) {
                mEmptyStateText!!.setText(R.string.hint_no_messages)
            }

            // Fades the icon and the text in from 0 to half opacity over 250 ms.
            this.mEmptyStateIcon!!.alpha = 0.0f
            this.mEmptyStateIcon!!.setVisibility(View.VISIBLE)

            this.mEmptyStateText!!.alpha = 0.0f
            this.mEmptyStateText!!.setVisibility(View.VISIBLE)

            this.mEmptyStateIcon!!.animate().alpha(0.5f).setDuration(250).setListener(null)

            this.mEmptyStateText!!.animate().alpha(0.5f).setDuration(250).setListener(null)
        } else if (this.recyclerView != null && this.recyclerView!!.adapter != null && this.recyclerView!!.adapter!!.itemCount == 0) {

        } else {
            // With rows present, the three empty-state views are hidden, but only if the icon is
            // currently showing.
            if (this.mEmptyStateIcon != null && this.mEmptyStateIcon!!.visibility == View.VISIBLE) {
                ViewUtil.hideViews(this.mEmptyStateIcon, this.mEmptyStateText, mEmptyStateAction)
            }
        }
    }

    /**
     * Picks one query in priority order: blocked, then label, then folder, then everything. The
     * label branch passes the labelId field instead of the curLabel parameter; the two match for
     * plain-label tabs because onCreate sets curLabel from labelId. The last condition always
     * holds when it is reached.
     */
    fun getCursorSafely(curFolder : Long, curLabel : Long, mShowBlocked : Boolean): Cursor? {
        var cursor: Cursor? = null
        if(mShowBlocked){
            cursor = DataSource.getAllBlockedConversations(requireActivity())
        }
        else if (curLabel != -1L){
            cursor = DataSource.getLabeledConversations(requireActivity(), labelId)
        }
        else if (curFolder != -1L){
            cursor = DataSource.getFolderConversations(requireActivity(), curFolder)
        }
        else if (curFolder == -1L && curLabel == -1L){
            cursor = DataSource.getAllFolderConversations(requireActivity())
        }
        return cursor
    }

    /**
     * Acts only on a change: it retitles the host, rebinds the blocked menu item and reloads.
     * Passing the current value does nothing.
     */
    fun setShowingBlocked(showBlocked: Boolean) {
        if (mShowBlocked != showBlocked) {
            mShowBlocked = showBlocked
            mContext.setTitle(if (mShowBlocked) R.string.title_blocked else R.string.Inbox)

            BlockedConversationHelper.bindBlockedMenuItem(mContext, mPrefs, null, mShowBlocked)
            loadConversations()
        }
    }

    /**
     * Switching to a folder clears the label. Passing the current folder leaves both ids
     * untouched.
     */
    fun setFolderView(folder : Long) {
        if (curFolder != folder) {
            curFolder = folder
            curLabel = -1
        }
    }

    /**
     * The mirror of setFolderView: a new label clears the folder.
     */
    fun setLabelView(label : Long){
        if (curLabel != label) {
            curLabel = label
            curFolder = -1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        Log.v(TAG, "ConversationListFragment onCreateView: " + (DateFormatter.now() - time))
        time = DateFormatter.now()
        // The inflated root is kept and reused when the view is recreated, but the child views are
        // looked up again on each call.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_inbox2, container, false)
        }

        this.recyclerView = this.rootView!!.findViewById<View>(R.id.inboxRecyclerView) as RecyclerView

        this.mEmptyStateIcon = this.rootView!!.findViewById<View>(R.id.empty_state_icon) as ImageView
        this.mEmptyStateText = this.rootView!!.findViewById<View>(R.id.empty_state_text) as CATextView

        this.mEmptyStateAction = this.rootView!!.findViewById<View>(R.id.empty_state_action) as CATextView
        // Launches the default-SMS-app request handled by onActionClick.
        this.mEmptyStateAction!!.setOnClickListener { onActionClick() }

        mLayoutManager = LinearLayoutManagerWrapper(this.mContext)
        this.mEmptyStateIcon!!.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())

        mContext.setProfileImage(null, true, true)

        // Lets the theme callback from onCreate start recoloring.
        this.mViewHasLoaded = true
        Log.v(
            TAG,
            "ConversationListFragment onCreateView Finished: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
        return this.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        Log.v(
            TAG,
            "ConversationListFragment onViewCreated: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
        super.onViewCreated(view, savedInstanceState)
        // Three empty-state cases. When the app is not the default SMS app, a prompt with the
        // Set-default action is shown. When all permissions are granted, only the icon tint is
        // applied. Otherwise a read-SMS hint is shown without the action. permissions is set in
        // onCreate, which runs before this.
        if (!Utils.isDefaultSmsApp(mContext)) {
            this.mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText?.setText(R.string.mei_default_handler)
            ViewUtil.showViews(mEmptyStateAction, mEmptyStateIcon, mEmptyStateText)
            mEmptyStateAction?.setText(R.string.set_default)
        } else if (permissions!!.hasPermissionsToReadContacts() && permissions!!.hasPermissionsToReadSMS() && permissions!!.hasPermissionsToReadPhoneState()) {
            this.mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        } else {
            this.mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText?.setText(R.string.read_sms_permission)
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

    override fun bindBackground() {
        // Nothing to decorate before the view exists.
        if (this.view == null) {
            return
        }

        val uri = ThemeManager.getBackgroundUri()
        // A custom background image is loaded without disk caching and drawn behind the list at
        // alpha 65 out of 255. A failed load falls back to the plain theme color on the fragment's
        // root view, the same as having no image.
        if (uri != null && uri != Uri.EMPTY) {
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
            Glide.with(this.mContext).asBitmap()
                .load(uri)
                .apply(options)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        val drawable = BitmapDrawable(this@ConversationListFragment.mContext.resources, resource)
                        drawable.alpha = 65

                        this@ConversationListFragment.recyclerView?.background = drawable
                    }

                    // Nothing is restored on clear, so the last drawable stays as the list
                    // background.
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        this@ConversationListFragment.view?.setBackground(null)
                        this@ConversationListFragment.view?.setBackgroundColor(
                            ThemeManager.getBackgroundColor()
                        )
                        super.onLoadFailed(errorDrawable)
                    }
                })
        } else {
            this.requireView()
                .setBackground(null)
            this.requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
        }
    }

    /**
     * Builds the toolbar for the host activity; onMultiSelectStateChanged, onItemAdded and
     * onItemRemoved invalidate the menu so that this runs again.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: MainActivity) {
        // In multi-select mode, the title shows the selection count and each toggle item takes its
        // direction from a weight over the selection.
        if (adapter != null && adapter!!.isInMultiSelectMode) {
            inflater.inflate(R.menu.conversations_selection, menu)
            context.setTitle(
                context.getString(
                    R.string.title_conversations_selected,
                    adapter!!.selectedItems.size().toString()
                )
            )
            val mLabel = menu.findItem(R.id.menu_label)
            // Labeling works on a single conversation, so the item appears only when exactly one
            // is selected.
            mLabel.isVisible = adapter!!.selectedItems.size() == 1
            val mBlock = menu.findItem(R.id.menu_block)
            mBlock.isVisible = this.mPrefs!!.getBoolean("pref_key_blocked_enabled", false)
            val mMarkRead = menu.findItem(R.id.menu_mark_read)
            // getUnreadWeight counts +1 per unread conversation and −1 per read one, so ties
            // choose mark-read. For example, 2 unread and 1 read give 1, which offers mark-read; 1
            // unread and 2 read give −1, which offers mark-unread.
            mMarkRead.setIcon(if (getUnreadWeight() >= 0) R.drawable.ic_mark_read else R.drawable.ic_mark_unread)
            mMarkRead.setTitle(if (getUnreadWeight() >= 0) R.string.menu_mark_read else R.string.menu_mark_unread)
            // Unblock is offered only when blocked conversations outnumber unblocked ones; 1
            // blocked and 1 unblocked give 0, which offers block.
            menu.findItem(R.id.menu_block).title =
                if (this.getBlockedWeight() > 0) context.getString(R.string.menu_unblock_conversations) else context.getString(
                    R.string.menu_block_conversations
                )
            menu.findItem(R.id.menu_block).icon =
                if (this.getBlockedWeight() > 0) ContextCompat.getDrawable(context, R.drawable.ic_lock_open_black_24dp) else
                    ContextCompat.getDrawable(context, R.drawable.ic_lock_outline_black_24dp)
            menu.findItem(R.id.menu_pin_conversation).title =
                if (this.getPinnedWeight() > 0) context.getString(R.string.menu_unpin_conversations) else context.getString(
                    R.string.menu_pin_conversations
                )
            // Offered when at least one selected conversation has an error.
            menu.findItem(R.id.menu_delete_failed).isVisible = doSomeHaveErrors()
            super.onCreateOptionsMenu(menu, inflater)
            // Returns early so that the normal menu is not inflated as well.
            return
        }
        inflater.inflate(R.menu.conversations, menu)
        context.setTitle(R.string.Inbox)
        // Only a plain label's threads can be blasted; boxes are not in labels_to_threads.
        menu.findItem(R.id.menu_blast).isVisible = !isBox
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_SMS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Binding the blocked item reads SMS data, so it is skipped without READ_SMS.
            BlockedConversationHelper.bindBlockedMenuItem(context, this.mPrefs, null, mShowBlocked)
        }
        val mMeiUserStats = menu.findItem(R.id.menu_show_mei_messages)
        // Shown only in release builds of the dev flavor with the stats preference on.
        mMeiUserStats.isVisible = BuildConfig.BUILD_TYPE == "release" && BuildConfig.FLAVOR == "dev" && CAPreferences.getBoolean(
            CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)

        val mMyPersonality = menu.findItem(R.id.menu_my_personality)
        mMyPersonality.isVisible = BuildConfig.BUILD_TYPE == "release" && BuildConfig.FLAVOR == "dev" && CAPreferences.getBoolean(
            CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
        // && binds tighter than ||, so this is (logged in AND stats AND whole database uploaded)
        // OR (logged in AND messaging stream).
        val showCrushhFeatures =
            CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(
                CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES
            ) && CAPreferences.getBoolean(
                CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE
            ) || CAPreferences.getBoolean(
                CAPreference.MEI_DATA_LOGGED_IN
            ) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
        val mMyCredits = menu.findItem(R.id.menu_my_credits)
        mMyCredits.isVisible = showCrushhFeatures
        val mRedeemCode = menu.findItem(R.id.menu_redeem_code)
        mRedeemCode.isVisible = showCrushhFeatures
        val mRemoveAds = menu.findItem(R.id.menu_remove_ads)
        mRemoveAds.isVisible = SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()
        menu.findItem(R.id.menu_open_galley).isVisible = true
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Each selected conversation adds +1 if blocked and −1 otherwise, so a positive result means
     * most are blocked. An empty selection gives 0.
     */
    private fun getBlockedWeight(): Int {
        var blockCount = 0
        for (c in Utils.getValuesFromSparseArrayNew(this.adapter!!.selectedItems)) {
            blockCount += if (BlockedConversationHelper.isConversationBlocked(this.mPrefs, c.id)) 1 else -1
        }
        return blockCount
    }

    /**
     * Same scheme for the pinned flag on the selected Conversation objects.
     */
    private fun getPinnedWeight(): Int {
        var pinnedCount = 0
        for (c in Utils.getValuesFromSparseArrayNew(this.adapter!!.selectedItems)) {
            pinnedCount += if (c.pinned) 1 else -1
        }
        return pinnedCount
    }

    /**
     * Stops at the first selected conversation with an error.
     */
    private fun doSomeHaveErrors(): Boolean {
        for (c in Utils.getValuesFromSparseArrayNew(this.adapter!!.selectedItems)) {
            if (c.mHasError) {
                return true
            }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_my_credits -> {
                val intent = Intent(mContext, CreditBalanceActivity::class.java)
                startActivity(intent)
                return true
            }

            // Ads go with the free_ads purchase or its credits on the redeem screen.
            R.id.menu_remove_ads -> {
                startActivity(Intent(mContext, RedeemCreditsActivity::class.java))
                return true
            }

            R.id.menu_done -> {
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_label -> {
                // Uses the first selected value; this item is visible only when exactly one is
                // selected.
                spawnLabelManager(adapter!!.selectedItems.valueAt(0) as Conversation)
                adapter!!.disableMultiSelectMode(true)
            }

            R.id.menu_mark_read -> {
                // Each selected conversation is changed through ConversationLegacy at once and
                // through DataSource on its own thread. Each thread posts a reload when it
                // finishes, and one more reload starts right away, so 3 selected conversations
                // give 4 loads.
                for (c in Utils.getKeySetForMessageNew(adapter?.selectedItems)) {
                    if (getUnreadWeight() >= 0) {
                        ConversationLegacy.CONVERSATIONS_CONTENT_PROVIDER
                        ConversationLegacy(mContext, c).markRead()
                        Thread {
                            DataSource.readConversation(
                                mContext,
                                c
                            )
                            Handler(Looper.getMainLooper()).post { loadConversations() }
                        }.start()
                    } else {
                        ConversationLegacy.CONVERSATIONS_CONTENT_PROVIDER
                        ConversationLegacy(mContext, c).markUnread()
                        Thread {
                            DataSource.unreadConversation(
                                mContext,
                                c
                            )
                            Handler(Looper.getMainLooper()).post { loadConversations() }
                        }.start()
                    }
                }
                loadConversations()
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_block -> {
                // Decide once for the whole selection; blocking changes the weight
                val shouldUnblock = this.getBlockedWeight() > 0
                // Preferences are updated on the main thread, the DataSource write runs on a
                // background thread, and the reload starts right away.
                for (c in Utils.getKeySetForMessageNew(adapter!!.selectedItems)) {
                    if (shouldUnblock) {
                        BlockedConversationHelper.unblockConversation(this.mPrefs, c)
                        Thread { DataSource.unblockConversation(mContext, c) }.start()
                    } else {
                        BlockedConversationHelper.blockConversation(this.mPrefs, c)
                        Thread { DataSource.blockConversation(mContext, c) }.start()
                    }
                }
                adapter!!.disableMultiSelectMode(true)
                loadConversations()
                return true
            }

            R.id.menu_delete -> {
                // The dialog receives the selected keys before the selection is cleared below.
                DialogHelper.showDeleteConversationsDialog(
                    mContext,
                    Utils.getKeySetForMessageNew(adapter?.selectedItems)
                )
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_pin_conversation -> {
                // Decide once for the whole selection; pinning changes the weight
                val shouldUnpin = this.getPinnedWeight() > 0
                // Works on the selected Conversation objects themselves, setting their pinned flag
                // before saving. Handler() binds to the main looper of the calling thread, so each
                // thread's reload is posted back to the UI thread.
                for (c in Utils.getValuesFromSparseArrayNew(adapter!!.selectedItems)) {
                    val mHandler = Handler()
                    if (shouldUnpin) {
                        Thread {
                            PinnedConversationHelper.unpinConversation(
                                this.mPrefs,
                                c.id
                            )
                            c.pinned = false
                            DataSource.updateConversationSettings(requireActivity(), c)
                            mHandler.post { loadConversations() }
                        }.start()
                    } else {
                        Thread {
                            PinnedConversationHelper.pinConversation(
                                this.mPrefs,
                                c.id
                            )
                            c.pinned = true
                            DataSource.updateConversationSettings(requireActivity(), c)
                            mHandler.post { loadConversations() }
                        }.start()
                    }
                }
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_delete_failed -> {
                DialogHelper.showDeleteFailedMessagesDialog(
                    mContext as MainActivity,
                    Utils.getKeySetForMessageNew(adapter!!.selectedItems)
                )
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_blast -> {
                // Blasts to the label id and name from this tab's arguments; the item is hidden
                // for boxes.
                BlastDialog.newInstance(labelId, arguments?.getString("label_name")).setContext(mContext).show()
                return true
            }

            R.id.menu_settings -> {
                val settingsIntent = Intent(activity, SettingsActivity::class.java)
                startActivity(settingsIntent)
                return true
            }

            R.id.menu_open_galley -> {
                val galleryIntent = Intent(mContext, GalleryActivity::class.java)
                // −1 as the conversation id opens the gallery for no single conversation.
                galleryIntent.putExtra(GalleryActivity.EXTRA_CONVERSATION_ID, -1L)
                startActivity(galleryIntent)
            }

            R.id.menu_show_mei_messages -> {
                val showMeiUserDataIntent = Intent(mContext, MeiMessagesActivity::class.java)
                val loggedInUser = CrushhUtils.getLoggedInUser(mContext)
                showMeiUserDataIntent.putExtra("contact_id", loggedInUser.id)
                startActivity(showMeiUserDataIntent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getUnreadWeight(): Int {
        var unreadCount = 0
        for (c in Utils.getValuesFromSparseArrayNew(adapter!!.selectedItems)) {
            unreadCount += if (!c.read) 1 else -1
        }
        return unreadCount
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The same request code is used by both requests in onActionClick; the host reloads
        // whatever the result code is.
        if (requestCode == 2354) {
            (mContext as MainActivity).reloadViewFragment()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing an observer that was never added, when permissions were missing in onCreate,
        // has no effect on java.util.Observable.
        BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().deleteObserver(this)
        try {
            // Detaches contact listeners from the row holders still on screen. Any exception,
            // including one from a view that was never created, is swallowed.
            val recyclerView = this.recyclerView
            val itemCount = recyclerView!!.childCount
            for (i in 0 until itemCount) {
                val childView = recyclerView.getChildAt(i)
                val holder = recyclerView.getChildViewHolder(childView)
                if (holder is ConversationListViewHolder) {
                    Contact.removeListener(holder as Contact.UpdateListener)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onItemClick(conversation: Conversation?, view: View?) {
        // In multi-select mode a tap toggles the selection instead of opening the thread.
        if (adapter!!.isInMultiSelectMode) {
            adapter!!.toggleSelection(conversation!!.id, conversation)
        } else {
            MessageListActivity.launch(
                this.mContext,
                conversation,
                -1, null, true, null, false, -1, ""
            )
        }
    }

    fun spawnLabelManager(conversation: Conversation?) {
        // Removes any label dialog still showing before a new one is shown under the same tag.
        val ft = childFragmentManager.beginTransaction()
        var prev = this.childFragmentManager.findFragmentByTag("labels")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // A null conversation opens the manager with id −1.
        val labelsFragment = if (conversation != null) LabelsFragment.newInstance(conversation.id) else LabelsFragment.newInstance(-1)
        labelsFragment.show(ft, "labels")

        labelsFragment.setListener(object : LabelsFragment.OnFragmentInteractionListener {
            // After a label change the tabs are rebuilt and each pager page is refreshed. Legacy
            // list pages restart their loader if they are added. Pages of this type reload when
            // their label matches, or defer when they are not added. A null label defers every
            // page of this type.
            override fun onFragmentInteraction(selectedLabelId: Long?) {
                (mContext as MainActivity).slidingTabsFragment.updateTabs()
                val count = ((mContext as MainActivity).slidingTabsFragment.mViewPager.adapter)!!.count

                for (i in 0 until count) {
                    val fragment = ((mContext as MainActivity).slidingTabsFragment.mViewPager.adapter as ConversationListPagerAdapter).getItem(i)

                    if (fragment is ConversationListFragmentLegacy)
                    {
                        if (fragment.isAdded) {
                            fragment.initLoaderManager()
                        }
                    }
                    else if (fragment is ConversationListFragment)
                    {
                        if (selectedLabelId == null) {
                            fragment.shouldRefreshOnReenter = true
                        } else {
                            if (fragment.labelId == selectedLabelId) {
                                if (fragment.isAdded) {
                                    fragment.loadConversations()
                                } else {
                                    fragment.shouldRefreshOnReenter = true
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onItemLongClick(conversation: Conversation?, view: View?) {
        // One-shot drag listener on the fragment root. Returning true for DRAG_STARTED is what
        // keeps drag events coming. If the drop was not accepted, the pressed conversation's
        // selection is toggled, and the listener then removes itself.
        val mOnDrag = View.OnDragListener { targetView, dragEvent ->
            when (dragEvent.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    targetView.visibility = View.VISIBLE
                    true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    targetView.visibility = View.VISIBLE
                    if (!dragEvent.result) {
                        adapter!!.toggleSelection(conversation!!.id, conversation)
                    }
                    targetView.setOnDragListener(null)
                    true
                }
                else -> false
            }
        }

        if (!adapter!!.isInMultiSelectMode) {
            // The drag carries the thread id as plain text, so a drop target can read the
            // conversation id from the clip.
            val dragTarget = conversation!!.id.toString()
            val item = ClipData.Item(dragTarget)
            val clipData = ClipData("thread", arrayOf("text/plain"), item)

            requireView().setOnDragListener(mOnDrag)

            // startDragAndDrop exists from API 24; earlier versions use the older startDrag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view?.startDragAndDrop(clipData, View.DragShadowBuilder(view), null, 0)
            } else {
                view?.startDrag(clipData, View.DragShadowBuilder(view), null, 0)
            }
        } else {
            adapter!!.toggleSelection(conversation!!.id, conversation)
        }
    }

    override fun onMultiSelectStateChanged(enabled: Boolean) {
        // Rebuilds the toolbar through inflateToolbar, and switches the host's floating button
        // between the accept and add icons.
        mContext.invalidateOptionsMenu()
        val tabFragment = (mContext as MainActivity).slidingTabsFragment
        tabFragment.fab.setImageResource(
            if (enabled) {
                R.drawable.ic_accept
            } else {
                R.drawable.ic_add
            }
        )
        tabFragment.fab.drawable.setColorFilter(
            ThemeManager.getTextOnColorPrimary(),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    override fun onItemAdded(id: Long) {
        // Selection changes alter the count in the title and the toggle weights, so the menu is
        // rebuilt.
        mContext.invalidateOptionsMenu()
    }

    override fun onItemRemoved(id: Long) {
        mContext.invalidateOptionsMenu()
    }

    override fun onStart() {
        super.onStart()
        // Reloads when more than one hour has passed since the last applied load, or
        // when a reload was deferred while off screen.
        if (TimeUtils.now - lastRefreshTime > DateUtils.HOUR_IN_MILLIS || shouldRefreshOnReenter) {

            loadConversations()

            if (shouldRefreshOnReenter) {
                shouldRefreshOnReenter = false
            }
        }
        Log.d(TAG, "onStarted")
        Log.v(
            TAG,
            "ConversationListFragment onStarted: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
        // User stats are fetched only when all four preferences are set; an encoding failure is
        // printed and otherwise ignored.
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) &&
            CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)  &&
            CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) &&
            CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
            try {
                UploadUtil.fetchMEIMessageUserLevelStats(mContext, false, null)
            } catch (e : UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        // Registration is paired with unregister in onStop. Because the subscriber is sticky, a
        // pending update event is delivered right after registering.
        EventBus.getDefault().register(this)
        Log.d(TAG, "Event Bus Registered")
        Log.v(TAG, "ConversationListFragment onStarted Finished: " + (DateFormatter.now() - time))
        time = DateFormatter.now()
    }

    override fun onStop() {
        Log.d(TAG, "onStopped")
        EventBus.getDefault().unregister(this)
        Log.d(TAG, "Event Bus Unregistered")
        super.onStop()
    }

    /**
     * Called by the blocked-conversation observable, possibly off the main thread;
     * loadConversations posts its result to the main looper anyway.
     */
    override fun update(o: Observable?, arg: Any?) {
        loadConversations()
    }

    @OnClick
    fun onActionClick() {
        // From Android Q the SMS role is requested through RoleManager, and nothing is requested
        // if the role is already held. Older versions use the change-default intent with this
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = mContext.getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Log.d(TAG, "role")
                } else {
                    val roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                    startActivityForResult(roleRequestIntent, 2354)
                }
            }
        } else {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.packageName)
            startActivityForResult(intent, 2354)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateConversationList(event: UpdateConversationListEvent) {
        // A detached fragment only sets the flag; the sticky event is kept, so it is delivered
        // again after the next register.
        if (this.isDetached) {
            this.shouldRefreshOnReenter = true
            return
        }
        // The event is removed so that it is not delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(UpdateConversationListEvent::class.java)

        if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
            adsLoader.loadAds()
        } else {
            adsLoader.canShowAds = false
        }

        loadConversations()

        val id = event.conversationId
        val snippet = event.snippet
        val title = event.title
        val isRead = event.read

        // A conversation id of −1 means the event names no single conversation, so only the reload
        // above runs.
        if (id == -1L) {
            return
        }
        val adapterTemp = this.adapter
        if (adapterTemp != null) {
            val position = adapterTemp.findPositionForConversationId(id)
            val itemCount = adapterTemp.getCountForSection(SectionType.TODAY)
            val pinnedCount = adapterTemp.getCountForSection(SectionType.PINNED)

            // Shows the empty state right away when the adapter currently holds no conversations.
            if (adapterTemp.conversations.isEmpty()) {
                checkEmptyViewDisplay()
            }
        }
    }
}
