package com.zenrilor.messaging.ui.view

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.telephony.SubscriptionManager
import android.text.format.Formatter
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.MimeTypeMap
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.Unbinder
import com.google.android.gms.analytics.HitBuilders
import com.klinker.android.send_message.BroadcastUtils
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase
import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.google.DraftCache
import com.zenrilor.messaging.api.MainMessagingAPI
import com.zenrilor.messaging.common.receiver.ConfirmedMessageReceiver
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.common.utils.ConfirmMessageUtils
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils
import com.zenrilor.messaging.common.utils.DualSimUtils
import com.zenrilor.messaging.common.utils.EncryptUtils
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.common.utils.ScheduledMessageUtils
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Content
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Contact
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.RecipientProvider
import com.zenrilor.messaging.jobs.FeedDownloadJob
import com.zenrilor.messaging.model.CConfirmedMessage
import com.zenrilor.messaging.model.CDrunkMessage
import com.zenrilor.messaging.model.CExplodeMessage
import com.zenrilor.messaging.model.CMessage
import com.zenrilor.messaging.model.CMessageConversion
import com.zenrilor.messaging.model.DisappearingMessage
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.submanagement.SubscriptionView
import com.zenrilor.messaging.transaction.GroupSmsHelper
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.adapter.PartAdapter
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.ContentListener
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.map.MapFragment
import com.zenrilor.messaging.ui.messagelist.MessageListFragment
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.CannotCompressException
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Utils
import cz.msebera.android.httpclient.Header
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.zenrilor.messaging.data.Conversation as ThreadConversation
import com.zenrilor.messaging.database.model.Message as LocalMessage

/**
 * The message composer at the bottom of a conversation and of the new-message screen: the text
 * input, the attachments shown as parts (images, video, audio, contact cards and locations), the
 * SIM or second number to send from, the advanced options (scheduled, expiring and disappearing
 * messages), notes, the Mei check of a draft, and the sending itself: SMS and MMS through the
 * android-smsmms Transaction, or the second number through SendTwilioMessageUseCase. The draft of
 * an open conversation is loaded on open and saved when the view leaves the window.
 */
class ComposeView : Hilt_ComposeView, ContentListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Injected by Hilt_ComposeView's constructor, before the initializers below run, so these
    // must keep having no initializer of their own.
    @Inject
    lateinit var getMyPhoneNumbersUseCase: GetMyPhoneNumbersUseCase

    @Inject
    lateinit var getNewPhoneNumberUseCase: GetNewPhoneNumberUseCase

    @Inject
    lateinit var sendMessageUseCase: SendTwilioMessageUseCase

    // Views set by ComposeView_ViewBinding; the optional ones stay null when the layout lacks them.
    @JvmField var emoticonButton: ImageButton? = null
    @JvmField var sendButton: ImageButton? = null
    @JvmField var messageEditText: MAEmojiEditText? = null
    @JvmField var messageEditTextFake: MAEmojiEditText? = null
    @JvmField var advancedButton: ImageButton? = null
    @JvmField var notesButton: ImageButton? = null
    @JvmField var moreOptionsButton: ImageButton? = null
    @JvmField var moreOptionsLayout: HidingLinearLayout? = null
    @JvmField var linearLayout: ConstraintLayout? = null
    @JvmField var upperInputLayout: ConstraintLayout? = null
    @JvmField var extra_layout_wrapper: ConstraintLayout? = null
    @JvmField var attatchmentButton: ImageButton? = null
    @JvmField var attatchmentLayout: GridLayout? = null
    @JvmField var cameraButton: ImageButton? = null
    @JvmField var videoButton: ImageButton? = null
    @JvmField var galleryButton: ImageButton? = null
    @JvmField var contactButton: ImageButton? = null
    @JvmField var locationButton: ImageButton? = null
    @JvmField var imageLayout: RecyclerView? = null
    @JvmField var mLetterCount: CATextView? = null
    @JvmField var mMessageType: CATextView? = null
    @JvmField var checkMei: BallView? = null
    @JvmField var microphoneRecorderView: MicrophoneRecorderView? = null
    @JvmField var recordingContainer: View? = null
    @JvmField var quickAudioToggle: ImageButton? = null
    @JvmField var advancedViewStub: ViewStub? = null
    @JvmField var advancedIndicator: ImageView? = null
    @JvmField var quickAttachmentToggle: HidingLinearLayout? = null
    @JvmField var subscriptionView: SubscriptionView? = null
    @JvmField var messageTypePreview: CATextView? = null
    @JvmField var messageTypeContainer: View? = null
    @JvmField var dragBar: View? = null
    @JvmField var dragBar2: View? = null

    /**
     * The activity the view lives in; null when the context leads to no CACompatActivity.
     */
    @JvmField var mContext: CACompatActivity? = null

    /**
     * The attachments, shared with the adapter. A null entry is an attachment still being read or
     * compressed; the adapter shows it as a spinner.
     */
    @JvmField var partsList: ArrayList<Message.Part?>? = ArrayList()
    @JvmField var adapter: PartAdapter? = null

    // The pending picture: the gallery or capture uri and the file behind it.
    @JvmField var galleryURI: Uri? = null
    @JvmField var filePath: String? = null
    @JvmField var mCurrentPhotoPath: String? = null

    /**
     * The open conversation in its two forms (the local database's and the system thread's), its
     * settings and the contacts of its numbers.
     */
    @JvmField var mConversation: Conversation? = null

    /**
     * A host that sets the system thread directly (the legacy message list) gets its numbers,
     * settings and draft loaded as onOpenConversation does.
     */
    var mConversationLegacy: ConversationLegacy? = null
        set(value) {
            field = value
            if (value != null && mConversationId <= 0) {
                resolveLegacyThread(value)
            }
        }
    @JvmField var mConversationPrefs: ConversationPrefsHelper? = null
    @JvmField var contacts: List<Contact>? = null

    /**
     * On the new-message screen, the screen that holds the chosen recipients.
     */
    @JvmField var mRecipientProvider: RecipientProvider? = null
    @JvmField var mFragment: MessageListFragment? = null
    @JvmField var mOnTheoreticalSendListener: OnTheoreticalSendListener? = null

    // Mei check state: the verdict tints the input, and these tell the reset which tint to undo.
    @JvmField var isNegativeState = false
    @JvmField var isNeutralState = false
    @JvmField var backGroundStateChanged = false

    // Composing timer, started by the text watcher on the first character.
    @JvmField var mStarted = false
    @JvmField var mStoped = true
    @JvmField var startedMillis = 0L

    // Advanced options: whether the message carries one, whether the panel shows, the picked time.
    @JvmField var advancedMessage = false
    @JvmField var isAdvancedOpen = false
    @JvmField var myCalendar: Calendar? = null

    /**
     * Played on the Mei ball when an answer about the draft arrives; the ball fades out, stops its
     * progress line and fades back in.
     */
    @JvmField val viewOut: Animation = AlphaAnimation(1f, 0f).apply { duration = ANIMATION_DURATION }
    private val viewIn: Animation = AlphaAnimation(0f, 1f).apply { duration = ANIMATION_DURATION }

    private var advancedView: AdvancedView? = null
    private var advancedInitialized = false
    private var unbinder: Unbinder? = null

    private var mActivityLauncher: Fragment? = null
    private var mPermissionLauncher: Fragment? = null
    private var mOnSendListener: OnSendListener? = null
    private var mOnSentSuccessListener: OnSentSuccessListener? = null
    private var mOnSecondNumberListListener: OnSecondNumberListListener? = null
    private var mOnFollowMessageSendListener: OnFollowMessageSendListener? = null
    private var mLabel: String? = null

    /**
     * The system thread of the open conversation, -1 while none is open, and its numbers.
     */
    private var mConversationId = -1L
    private var mRecipientNumbers: Array<String> = emptyArray()

    private var mChronometerRunning = false
    private var composingMillis = 0L

    /**
     * Attachments whose content is still being read or compressed, by uri, with the slot their
     * placeholder took in partsList.
     */
    private val pendingAttachments: MutableMap<Uri, Int> = Collections.synchronizedMap(LinkedHashMap())

    private val resultLaunchers = HashMap<Int, ActivityResultLauncher<Intent>>()
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var pendingPermissionAction: (() -> Unit)? = null
    private var pendingPermissionNeedsAll = true

    private val viewScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Keeps the message type label and the send button in step with parts added and removed.
     */
    private val partsObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = onPartsChanged()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onPartsChanged()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onPartsChanged()
    }

    init {
        orientation = VERTICAL
        mContext = findActivity(context)
        LayoutInflater.from(context).inflate(R.layout.view_compose, this, true)
        unbinder = ComposeView_ViewBinding(this, this)
        viewOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit
            override fun onAnimationRepeat(animation: Animation) = Unit
            override fun onAnimationEnd(animation: Animation) {
                checkMei?.stopLine1Animation()
                checkMei?.startAnimation(viewIn)
            }
        })
        setupViews()
    }

    private fun setupViews() {
        val parts = partsList ?: ArrayList<Message.Part?>().also { partsList = it }
        val partAdapter = PartAdapter(parts)
        adapter = partAdapter
        imageLayout?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        imageLayout?.adapter = partAdapter
        imageLayout?.visibility = GONE
        partAdapter.registerAdapterDataObserver(ImageLayoutObserver(this))
        partAdapter.registerAdapterDataObserver(partsObserver)

        messageEditText?.addTextChangedListener(MessageTextWatcher(this))
        messageEditText?.setListener(this)

        quickAudioToggle?.setOnClickListener { recordAudio() }
        microphoneRecorderView?.setOnClickListener { recordAudio() }
        quickAttachmentToggle?.setOnClickListener { onAttachClick() }

        attatchmentLayout?.visibility = GONE
        advancedIndicator?.visibility = INVISIBLE
        sendButton?.isEnabled = false
        sendButton?.alpha = 0.5f

        // The advanced panel sits in a stub; AdvancedView finds its views under this view and
        // sets up the bottom sheet over the input.
        advancedViewStub?.inflate()
        advancedView = AdvancedView(this).also { it.init() }

        LiveViewManager.registerView(CAPreference.THEME, this) {
            val color = ThemeManager.getColor()
            sendButton?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            advancedIndicator?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            checkMei?.setVersionColor(ThemeManager.getColorString(color))
        }
        // The Mei check is there for a logged-in user who unlocked the theoretical feature.
        LiveViewManager.registerView(CAPreference.THEORETICAL_UNLOCKED, this) { updateCheckMeiVisibility() }
        LiveViewManager.registerView(CAPreference.MEI_DATA_LOGGED_IN, this) { updateCheckMeiVisibility() }
    }

    private fun updateCheckMeiVisibility() {
        val available = CAPreferences.getBoolean(CAPreference.THEORETICAL_UNLOCKED)
                && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
        checkMei?.visibility = if (available) VISIBLE else GONE
        if (available) {
            checkMei?.start()
        }
    }

    // ---- Hosts ----

    /**
     * The fragment whose activity starts the pickers and the camera.
     */
    fun setActivityLauncher(fragment: Fragment) {
        mActivityLauncher = fragment
    }

    /**
     * The fragment whose activity asks for the permissions the attachments need.
     */
    fun setPermissionLauncher(fragment: Fragment) {
        mPermissionLauncher = fragment
    }

    fun setOnSendListener(listener: OnSendListener?) {
        mOnSendListener = listener
    }

    fun setOnSentSuccessListener(listener: OnSentSuccessListener?) {
        mOnSentSuccessListener = listener
    }

    fun setOnSecondNumberListListener(listener: OnSecondNumberListListener?) {
        mOnSecondNumberListListener = listener
    }

    fun setOnTheoreticalSendListener(listener: OnTheoreticalSendListener?) {
        mOnTheoreticalSendListener = listener
    }

    fun setOnFollowMessageSendListener(listener: OnFollowMessageSendListener?) {
        mOnFollowMessageSendListener = listener
    }

    /**
     * Names the screen the composer is on in the analytics events it sends.
     */
    fun setLabel(label: String?) {
        mLabel = label
    }

    /**
     * The new-message screen's recipients; the type label follows them.
     */
    fun setRecipientProvider(provider: RecipientProvider?) {
        mRecipientProvider = provider
        updateMessageType()
    }

    /**
     * Binds the composer to the conversation of the message list: its SIM choice goes back to the
     * fragment, and the conversation's draft is loaded.
     */
    fun onOpenConversation(fragment: MessageListFragment) {
        mFragment = fragment
        loadConversation(fragment.conversationId, null)
    }

    /**
     * Loads the conversation of the system thread: its settings, its local record, its numbers
     * and contacts and its draft, which moves into the input.
     */
    private fun loadConversation(threadId: Long, knownLegacy: ConversationLegacy?) {
        mConversationId = threadId
        mConversationPrefs = ConversationPrefsHelper(context, threadId)
        showSubscription(currentSubscriptionId())
        val activity = mContext ?: return
        val appContext = context.applicationContext
        MessagingApp.getApplication().mExecutor.execute {
            val legacy = knownLegacy ?: ConversationLegacy(activity, threadId)
            val conversation = DataSource.getConversation(appContext, threadId)
            val numbers = conversation?.phoneNumbers?.let { splitNumbers(it) }
                ?: ThreadConversation.get(appContext, threadId, true)?.recipients?.numbers?.toList()
                ?: emptyList()
            val loadedContacts = DataSource.getContactsOrInsert(appContext, numbers.joinToString(", "))
            val draft = readDraft(appContext, threadId)
            activity.runOnUiThread {
                if (mConversationId != threadId) {
                    return@runOnUiThread
                }
                mConversationLegacy = legacy
                mConversation = conversation
                mRecipientNumbers = numbers.toTypedArray()
                contacts = loadedContacts
                if (!draft.isNullOrEmpty() && messageEditText?.text.isNullOrEmpty()) {
                    messageEditText?.setText(draft)
                    messageEditText?.setSelection(messageEditText?.text?.length ?: 0)
                    // The draft now lives in the input, so the stored one goes.
                    clearStoredDrafts()
                }
                updateMessageType()
            }
        }
    }

    /**
     * Finds the thread of the legacy conversation's recipients off the main thread, then loads it.
     */
    private fun resolveLegacyThread(legacy: ConversationLegacy) {
        val appContext = context.applicationContext
        MessagingApp.getApplication().mExecutor.execute {
            val numbers = legacy.recipients?.numbers?.filterNotNull()?.filter { it.isNotEmpty() }.orEmpty()
            if (numbers.isEmpty()) {
                post { updateMessageType() }
                return@execute
            }
            val threadId = com.klinker.android.send_message.Utils.getOrCreateThreadId(appContext, numbers.toHashSet())
            post {
                if (mConversationLegacy === legacy && mConversationId <= 0) {
                    loadConversation(threadId, legacy)
                }
            }
        }
    }

    /**
     * Fills the composer from a share or a "send to" intent: the text goes into the input and the
     * uri becomes an attachment.
     */
    fun loadMessageFromIntent(body: String?, uri: Uri?) {
        if (!body.isNullOrEmpty()) {
            messageEditText?.setText(body)
            messageEditText?.setSelection(body.length)
        }
        if (uri != null) {
            addAttachment(uri)
        }
    }

    /**
     * Updates the message type label and the send button off the main thread: from the recipients
     * on the new-message screen, from the contacts for an RCS user, from the system thread
     * otherwise.
     */
    fun updateMessageType() {
        val update: Runnable = when {
            mRecipientProvider != null -> MeiTypeUpdate(this)
            mConversation != null && CAPreferences.getBoolean(CAPreference.IS_RCS_USER) -> RcsTypeUpdate(this)
            mConversationLegacy != null -> UpdateMessageTypeRunnable(this)
            else -> return
        }
        MessagingApp.getApplication().mExecutor.execute(update)
    }

    // ---- Clicks bound by ComposeView_ViewBinding ----

    fun onSendButtonClick(view: View) {
        val text = messageEditText?.text?.toString().orEmpty()
        val list = partsList ?: ArrayList()
        if (list.contains(null)) {
            toast(R.string.attachment_still_processing)
            return
        }
        val parts = list.filterNotNull()
        if (text.isBlank() && parts.isEmpty()) {
            return
        }
        val addresses = recipientAddresses()
        if (addresses.isEmpty()) {
            toast(R.string.no_recipients)
            return
        }

        val threadId: Long = when {
            advancedMessage -> sendAdvanced(text, parts, addresses) ?: return
            isSecondNumberActive() -> sendThroughSecondNumber(text, parts, addresses) ?: return
            isDataMessage(parts, addresses) -> sendDataMessage(text, addresses)
            else -> {
                val sentThread = sendSmsMms(text, parts, addresses)
                mOnSentSuccessListener?.onSentSuccess()
                sentThread
            }
        }
        onMessageSent(threadId, text, parts, addresses)
    }

    /**
     * A long press on send lists the user's second numbers when that feature is on; otherwise it
     * opens the advanced options. The press is always consumed.
     */
    fun onLongSendButtonClicked(): Boolean {
        if (CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED) && mOnSecondNumberListListener != null) {
            val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
            val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
            viewScope.launch {
                try {
                    val numbers = withContext(Dispatchers.IO) { getMyPhoneNumbersUseCase(hashedUserId, encryptedUserId) }
                    mOnSecondNumberListListener?.onSecondNumberList(numbers)
                } catch (e: Exception) {
                    e.printStackTrace()
                    toast(e.localizedMessage ?: context.getString(R.string.second_number_list_failed))
                }
            }
        } else {
            onAdvancedButtonClick(sendButton ?: this)
        }
        return true
    }

    fun onAdvancedButtonClick(view: View) {
        val advanced = advancedView ?: return
        // The panel's times and SIM buttons are set up on the first opening only, so reopening
        // keeps what was picked.
        if (!isAdvancedOpen && !advancedInitialized) {
            advanced.initializeAdvancedLayout()
            advancedInitialized = true
        }
        KeyboardUtils.hide(context, messageEditText ?: this)
        advanced.toggleRevealAdvancedLayout()
    }

    /**
     * Keeps the typed text as a note of the open conversation: stored in the local database and
     * never sent.
     */
    fun onNotesButtonClick(view: View) {
        val text = messageEditText?.text?.toString().orEmpty()
        if (text.isBlank()) {
            AnimatorUtils.shakeView(context, messageEditText)
            return
        }
        val threadId = mConversationId
        if (threadId <= 0) {
            toast(R.string.notes_need_conversation)
            return
        }
        val appContext = context.applicationContext
        val phoneNumbers = mRecipientNumbers.joinToString(", ")
        MessagingApp.getApplication().mExecutor.execute {
            val note = LocalMessage().apply {
                conversationId = threadId
                type = TYPE_NOTE
                data = text
                mimeType = MIME_TEXT_PLAIN
                timestamp = System.currentTimeMillis()
                read = true
                seen = true
            }
            DataSource.insertMessageUpdateOrCreateConvo(appContext, note, threadId, phoneNumbers)
            EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, text, TYPE_NOTE))
        }
        messageEditText?.setText("")
        messageEditTextFake?.setText("")
    }

    fun onMoreOptionsButtonClick(view: View) {
        val layout = moreOptionsLayout ?: return
        if (layout.visibility == VISIBLE) {
            layout.hide()
        } else {
            layout.show()
        }
    }

    fun onAttachClick() {
        val layout = attatchmentLayout ?: return
        if (layout.visibility == VISIBLE) {
            layout.visibility = GONE
        } else {
            KeyboardUtils.hide(context, messageEditText ?: this)
            layout.visibility = VISIBLE
        }
    }

    fun onCameraClick() {
        closeAttachmentLayout()
        withPermissions(arrayOf(Manifest.permission.CAMERA), true) { takePicture() }
    }

    fun onVideoClick() {
        closeAttachmentLayout()
        withPermissions(arrayOf(Manifest.permission.CAMERA), true) {
            launchForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), Constants.REQUEST_VIDEO_CAPTURE)
        }
    }

    fun onGalleryClick() {
        closeAttachmentLayout()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        if (!launchForResult(intent, Constants.GALLERY_IMAGE_REQUEST_CODE, showError = false)) {
            // Without a document picker, any app that hands out content will do.
            launchForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Constants.GALLERY_IMAGE_REQUEST_CODE)
        }
    }

    fun onContactClick() {
        closeAttachmentLayout()
        withPermissions(arrayOf(Manifest.permission.READ_CONTACTS), true) {
            launchForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT)
        }
    }

    fun onLocationClick() {
        closeAttachmentLayout()
        withPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), false) {
            val activity = mContext ?: return@withPermissions
            MapFragment.newInstance(object : MapFragment.MapListener {
                override fun onMapDone(url: String) = attachLocation(url, null)
                override fun onMapDone(url: String, thumb: Bitmap) = attachLocation(url, thumb)
            }).show(activity.supportFragmentManager, MapFragment::class.java.simpleName)
        }
    }

    /**
     * Asks the server how the draft will be taken; SendTheoreticalMessageListener tints the input
     * with the verdict.
     */
    fun onCheckMeiClick(view: View) {
        val text = messageEditText?.text?.toString().orEmpty()
        if (text.isBlank()) {
            AnimatorUtils.shakeView(context, messageEditText)
            return
        }
        val listener = SendTheoreticalMessageListener(this, originalBackgroundColor())
        if (UploadUtil.hasDefaultAuth()) {
            listener.onFailure(context.getString(R.string.login_required))
            return
        }
        checkMei?.startLine1Animation()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        params.put("message", text)
        params.put("recipient_number", recipientAddresses().joinToString(","))
        CACompatActivity.getAsyncHttpClient().post(APIConstants.THEORETICAL_MEI_MESSAGE_URL, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                if (response == null) {
                    listener.onSuccess("")
                } else {
                    listener.onSuccess(response)
                }
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                listener.onSuccess(response?.toString() ?: "")
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                listener.onSuccess(responseString?.trim() ?: "")
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
                listener.onFailure(errorResponse?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: ApiErrorUtils().getErrorMessage(throwable, statusCode))
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONArray?) {
                listener.onFailure(ApiErrorUtils().getErrorMessage(throwable, statusCode))
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
                listener.onFailure(ApiErrorUtils().getErrorMessage(throwable, statusCode))
            }
        })
    }

    fun onCheckMeiLongClick(view: View) {
        showExplainerPopup()
    }

    /**
     * Switches to the next line to send from: the SIMs, then the second number when it is on.
     */
    fun onSubscriptionButtonClick(view: View) {
        val options = ArrayList<Int>()
        DualSimUtils.getAvailableSims().mapTo(options) { it.subscriptionId }
        if (options.isEmpty()) {
            // The phone's only line, sent through the default subscription.
            options.add(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        }
        if (CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
            options.add(VIRTUAL_SUBSCRIPTION_ID)
        }
        if (options.size < 2) {
            toast(R.string.no_other_line)
            return
        }
        // An unknown current line (index -1) moves to the first option.
        val next = options[(options.indexOf(currentSubscriptionId()) + 1) % options.size]
        if (next == VIRTUAL_SUBSCRIPTION_ID) {
            activateSecondNumber()
        } else {
            applySubscription(next)
        }
    }

    // ---- SIM and second number ----

    /**
     * Sends from the phone's default SMS subscription again.
     */
    fun activateDefaultSim() {
        applySubscription(SubscriptionUtils.getDefaultSmsSubscription(context))
    }

    /**
     * Sends from the second number; a user without one gets a new number first.
     */
    fun activateSecondNumber() {
        val number = CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER)
        if (!number.isNullOrEmpty() && SubscriptionUtils.hasVirtualSubscription()) {
            applySubscription(VIRTUAL_SUBSCRIPTION_ID)
            return
        }
        val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
        val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
        viewScope.launch {
            try {
                val incoming = withContext(Dispatchers.IO) { getNewPhoneNumberUseCase(hashedUserId, encryptedUserId) }
                val raw = incoming?.phoneNumber?.rawNumber
                if (raw.isNullOrEmpty()) {
                    toast(R.string.second_number_failed)
                } else {
                    CAPreferences.setString(CAPreference.MY_SECOND_PHONE_NUMBER, raw)
                    applySubscription(VIRTUAL_SUBSCRIPTION_ID)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toast(e.localizedMessage ?: context.getString(R.string.second_number_failed))
            }
        }
    }

    private fun applySubscription(subscriptionId: Int) {
        mConversationPrefs?.putInt(PREF_SUB_ID, subscriptionId)
        showSubscription(subscriptionId)
        mFragment?.activateThisSim(subscriptionId)
    }

    private fun showSubscription(subscriptionId: Int) {
        subscriptionView?.setSubscriptionId(subscriptionId)
        messageTypePreview?.text = when (subscriptionId) {
            VIRTUAL_SUBSCRIPTION_ID -> CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER)
            SubscriptionManager.INVALID_SUBSCRIPTION_ID -> ""
            else -> SubscriptionUtils.getNumberFromSimID(subscriptionId) ?: ""
        }
    }

    /**
     * The line chosen for the conversation, else the default SMS subscription.
     */
    private fun currentSubscriptionId(): Int {
        val defaultId = SubscriptionUtils.getDefaultSmsSubscription(context)
        return mConversationPrefs?.getInt(PREF_SUB_ID, defaultId) ?: defaultId
    }

    private fun isSecondNumberActive(): Boolean =
        CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)
                && SubscriptionUtils.isVirtualSubscriptionActive(mConversationPrefs, context)

    // ---- Mei check state, read by SendTheoreticalColorRunnable ----

    fun isNegativeState(): Boolean = isNegativeState

    fun isNeutralState(): Boolean = isNeutralState

    fun setBackGroundStateChanged(changed: Boolean) {
        backGroundStateChanged = changed
    }

    /**
     * Explains what the colours of the Mei check mean.
     */
    fun showExplainerPopup() {
        val activity = mContext ?: return
        CADialog().setContext(activity)
            .setTitle(R.string.check_mei_explainer_title)
            .setMessage(R.string.check_mei_explainer)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    // ---- Composing timer ----

    /**
     * Starts or stops the composing timer; the time between a start and the next stop adds up
     * until the message is sent.
     */
    fun setChronometerRunning(running: Boolean) {
        if (running == mChronometerRunning) {
            return
        }
        mChronometerRunning = running
        if (!running && startedMillis > 0) {
            composingMillis += SystemClock.elapsedRealtime() - startedMillis
        }
    }

    // ---- Attachments ----

    /**
     * Puts the processed part into the placeholder slot it was read for, or the first placeholder
     * left when earlier parts were removed meanwhile, or at the end.
     */
    fun modifyPart(part: Message.Part, idx: Int) {
        val list = partsList ?: ArrayList<Message.Part?>().also { partsList = it }
        val slot = when {
            idx in list.indices && list[idx] == null -> idx
            else -> list.indexOf(null)
        }
        if (slot >= 0) {
            list[slot] = part
            adapter?.notifyItemChanged(slot)
        } else {
            list.add(part)
            adapter?.notifyItemInserted(list.size - 1)
        }
        if (mCurrentPhotoPath == null) {
            galleryURI = null
            filePath = null
        }
        onPartsChanged()
    }

    override fun onContentAdded(uri: Uri?) {
        if (uri != null) {
            post { addAttachment(uri) }
        }
    }

    /**
     * A GIF or a video compressed in the background is ready.
     */
    override fun onContentProcessed(content: Content?, uri: Uri?) {
        if (content == null || uri == null) {
            onContentFailed()
            return
        }
        val idx = pendingAttachments[uri] ?: partsList?.indexOf(null) ?: -1
        MessagingApp.getApplication().mExecutor.execute { deliverContent(content, uri, idx) }
    }

    /**
     * A background compression failed; its uri is not told, so the oldest pending attachment goes.
     */
    override fun onContentFailed() {
        val first = synchronized(pendingAttachments) {
            pendingAttachments.entries.firstOrNull()?.also { pendingAttachments.remove(it.key) }
        }
        val idx = first?.value ?: partsList?.indexOf(null) ?: -1
        if (idx >= 0) {
            post(RemovePartRunnable(idx, this))
        }
    }

    private fun addAttachment(uri: Uri) {
        val list = partsList ?: ArrayList<Message.Part?>().also { partsList = it }
        val idx = list.size
        list.add(null)
        adapter?.notifyItemInserted(idx)
        pendingAttachments[uri] = idx
        MessagingApp.getApplication().mExecutor.execute { processContent(uri, idx) }
    }

    /**
     * Reads the content behind the uri and fits it to the MMS size limit. Images are compressed
     * here; GIFs and videos are compressed in the background and come back through
     * onContentProcessed. Content that cannot be made small enough is offered as it is.
     */
    private fun processContent(uri: Uri, idx: Int) {
        val activity = mContext
        if (activity == null) {
            post { removePendingPart(uri, idx, 0) }
            return
        }
        try {
            filePath = Utils.getPath(context, uri)
        } catch (e: RuntimeException) {
            filePath = null
        }
        val content: Content
        try {
            content = ContentUtils.getContentFromUri(uri)
            if (content.type == null) {
                content.type = ContentUtils.getMimeTypeFromUri(uri)
            }
            if (!content.isCached && (content.data == null || content.data.isEmpty())) {
                post { removePendingPart(uri, idx, R.string.error_processing_data) }
                return
            }
        } catch (e: IOException) {
            e.printStackTrace()
            post { removePendingPart(uri, idx, R.string.error_processing_data) }
            return
        }
        val maxSize = maxAttachmentSize()
        val compress = Runnable {
            try {
                val result = ContentUtils.compressContentForMms(activity, content, uri, this, maxSize)
                if (result != null) {
                    MessagingApp.getApplication().mExecutor.execute { deliverContent(result, uri, idx) }
                }
            } catch (e: CannotCompressException) {
                MessagingApp.getApplication().mExecutor.execute { offerLargeContent(content, uri, idx) }
            }
        }
        // Video compression starts by asking which encoder to use, so it must begin on the main
        // thread.
        if (content.type?.startsWith("video/") == true) {
            activity.runOnUiThread(compress)
        } else {
            compress.run()
        }
    }

    private fun deliverContent(content: Content, uri: Uri, idx: Int) {
        try {
            val bytes = content.data
            if (bytes == null || bytes.isEmpty()) {
                post { removePendingPart(uri, idx, R.string.error_processing_data) }
                return
            }
            val part = Message.Part(bytes, partType(content, uri), partName(content), uri)
            post {
                pendingAttachments.remove(uri)
                modifyPart(part, idx)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            post { removePendingPart(uri, idx, R.string.error_processing_data) }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            post { removePendingPart(uri, idx, R.string.data_memory_failure) }
        } finally {
            content.close()
        }
    }

    /**
     * Content over the MMS limit that cannot be compressed: attached as it is when the user said
     * not to ask again, otherwise the user decides.
     */
    private fun offerLargeContent(content: Content, uri: Uri, idx: Int) {
        val bytes: ByteArray? = try {
            content.data
        } catch (e: IOException) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
        if (bytes == null || bytes.isEmpty()) {
            post(RemovePartRunnable(idx, this))
            pendingAttachments.remove(uri)
            content.close()
            return
        }
        val type = partType(content, uri)
        val name = partName(content)
        val size = bytes.size.toLong()
        if (CAPreferences.getBoolean(CAPreference.MMS_MAX_SIZE_DONT_ASK_AGAIN)) {
            val part = Message.Part(bytes, type, name, uri)
            content.close()
            post {
                pendingAttachments.remove(uri)
                modifyPart(part, idx)
            }
            return
        }
        post {
            val activity = mContext ?: return@post
            pendingAttachments.remove(uri)
            val compiled = arrayOfNulls<Message.Part>(1)
            val contentRef = Ref.ObjectRef<Content>().apply { element = content }
            val sizeRef = Ref.LongRef().apply { element = size }
            CADialog().setContext(activity)
                .setTitle(R.string.attachment_too_large_title)
                .setMessage(activity.getString(R.string.attachment_too_large_message, Formatter.formatShortFileSize(activity, size)))
                .setPositiveButton(R.string.attach_anyway, AttachmentClickListener(bytes, compiled, type, name, this, contentRef, sizeRef, uri, idx))
                .setNeutralButton(R.string.dont_ask_again, AttachmentDontAskClickListener(bytes, compiled, type, name, this, contentRef, sizeRef, uri, idx))
                .setNegativeButton(R.string.cancel, View.OnClickListener { removePendingPart(uri, idx, 0) })
                .setOnDialogCancelListener(object : CADialog.OnDialogCancelListener {
                    override fun onCancel() {
                        removePendingPart(uri, idx, 0)
                    }

                    override fun onDismissed() = Unit
                })
                .show()
        }
    }

    /**
     * Takes the placeholder of an attachment that could not be read out of the list; a message
     * res of 0 removes it silently.
     */
    private fun removePendingPart(uri: Uri, idx: Int, messageRes: Int) {
        pendingAttachments.remove(uri)
        val list = partsList ?: return
        val slot = if (idx in list.indices && list[idx] == null) idx else list.indexOf(null)
        if (slot >= 0) {
            list.removeAt(slot)
            adapter?.notifyItemRemoved(slot)
        }
        if (messageRes != 0) {
            toast(messageRes)
        }
    }

    /**
     * Adds a part that needs no reading or compressing, such as a contact card or a location.
     */
    private fun addPart(part: Message.Part) {
        val list = partsList ?: ArrayList<Message.Part?>().also { partsList = it }
        list.add(part)
        adapter?.notifyItemInserted(list.size - 1)
    }

    private fun partType(content: Content, uri: Uri): String =
        content.type ?: ContentUtils.getMimeTypeFromUri(uri) ?: "application/octet-stream"

    /**
     * The file name, else the major type and the time with the type's extension (which tells the
     * viewer the saved copy's type), e.g. "image_1714557600000.png".
     */
    private fun partName(content: Content): String =
        content.displayName ?: "${(content.type ?: "file").substringBefore('/')}_${System.currentTimeMillis()}" +
            (MimeTypeMap.getSingleton().getExtensionFromMimeType(content.type)?.let { ".$it" } ?: "")

    /**
     * The MMS attachment limit chosen in the settings, in bytes.
     */
    private fun maxAttachmentSize(): Long {
        return try {
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_MAX_ATTACHMENT_SIZE, null)?.trim()?.toLongOrNull()
                ?: DEFAULT_MAX_ATTACHMENT_SIZE
        } catch (e: ClassCastException) {
            DEFAULT_MAX_ATTACHMENT_SIZE
        }
    }

    private fun onPartsChanged() {
        val hasContent = (messageEditText?.text?.length ?: 0) > 0 || (partsList?.size ?: 0) > 0
        messageTypeContainer?.visibility = if (hasContent) GONE else VISIBLE
        sendButton?.isEnabled = hasContent
        sendButton?.alpha = if (hasContent) 1f else 0.5f
        updateMessageType()
    }

    private fun closeAttachmentLayout() {
        attatchmentLayout?.visibility = GONE
    }

    private fun takePicture() {
        val photo = try {
            Utils.createTempImageFile(context, null)
        } catch (e: IOException) {
            Log.e(TAG, "could not create the picture file", e)
            toast(R.string.failed_capture_image)
            return
        }
        mCurrentPhotoPath = photo.value
        filePath = photo.value
        // The camera app writes into this app's file through the provider.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", photo.key)
        galleryURI = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        launchForResult(intent, Constants.REQUEST_IMAGE_CAPTURE)
    }

    /**
     * Records a voice message with the phone's recorder, else lets the user pick an audio file.
     */
    private fun recordAudio() {
        if (!launchForResult(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), REQUEST_AUDIO, showError = false)) {
            launchForResult(Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_AUDIO)
        }
    }

    /**
     * The place picked on the map: its link goes into the message, and its map preview, when one
     * loaded, as a picture.
     */
    private fun attachLocation(url: String, thumb: Bitmap?) {
        messageEditText?.append(if (messageEditText?.text.isNullOrEmpty()) url else " $url")
        if (thumb != null) {
            val bytes = ByteArrayOutputStream().also { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            addPart(Message.Part(bytes, "image/jpeg", "location_${System.currentTimeMillis()}.jpg"))
        }
    }

    /**
     * Attaches the picked contact as its vCard.
     */
    private fun attachContact(contactUri: Uri) {
        val appContext = context.applicationContext
        MessagingApp.getApplication().mExecutor.execute {
            var lookupKey: String? = null
            var name: String? = null
            try {
                appContext.contentResolver.query(
                    contactUri,
                    arrayOf(ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME),
                    null, null, null
                )?.use {
                    if (it.moveToFirst()) {
                        lookupKey = it.getString(0)
                        name = it.getString(1)
                    }
                }
                val key = lookupKey
                if (key == null) {
                    post { toast(R.string.error_processing_data) }
                    return@execute
                }
                val vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key)
                val bytes = appContext.contentResolver.openInputStream(vcardUri)?.use { ContentUtils.getBytes(it) }
                if (bytes == null || bytes.isEmpty()) {
                    post { toast(R.string.error_processing_data) }
                    return@execute
                }
                val part = Message.Part(bytes, MIME_VCARD, (name ?: "contact") + ".vcf")
                post { addPart(part) }
            } catch (e: Exception) {
                e.printStackTrace()
                post { toast(R.string.error_processing_data) }
            }
        }
    }

    // ---- Activity results and permissions ----

    private fun resultOwner(fragment: Fragment?): ComponentActivity? =
        fragment?.activity ?: mContext

    /**
     * Starts the intent through the activity's result registry, so the answer comes back here
     * without the host forwarding it. Returns false when no app takes the intent.
     */
    private fun launchForResult(intent: Intent, requestCode: Int, showError: Boolean = true): Boolean {
        val owner = resultOwner(mActivityLauncher) ?: return false
        val launcher = resultLaunchers.getOrPut(requestCode) {
            owner.activityResultRegistry.register(
                "$TAG#${System.identityHashCode(this)}#$requestCode",
                ActivityResultContracts.StartActivityForResult()
            ) { result -> handleActivityResult(requestCode, result.resultCode, result.data) }
        }
        return try {
            launcher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            if (showError) {
                toast(R.string.attachment_app_not_found)
            }
            false
        }
    }

    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_IMAGE_CAPTURE) {
                // The empty picture file is of no use.
                mCurrentPhotoPath?.let { File(it).delete() }
                galleryURI = null
                filePath = null
                mCurrentPhotoPath = null
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                return
            }
            toast(R.string.failed_capture_image)
            return
        }
        when (requestCode) {
            Constants.REQUEST_IMAGE_CAPTURE -> {
                // Some camera apps answer with the uri, others only fill the file they were given.
                val uri = data?.data ?: galleryURI ?: mCurrentPhotoPath?.let { Uri.fromFile(File(it)) }
                if (uri == null) {
                    toast(R.string.failed_capture_image)
                } else {
                    addAttachment(uri)
                }
            }
            Constants.GALLERY_IMAGE_REQUEST_CODE -> {
                val clip = data?.clipData
                if (clip != null && clip.itemCount > 0) {
                    for (i in 0 until clip.itemCount) {
                        clip.getItemAt(i).uri?.let { addAttachment(it) }
                    }
                } else {
                    val uri = data?.data
                    if (uri == null) {
                        toast(R.string.error_processing_data)
                    } else {
                        galleryURI = uri
                        addAttachment(uri)
                    }
                }
            }
            Constants.REQUEST_VIDEO_CAPTURE, REQUEST_AUDIO -> {
                val uri = data?.data
                if (uri == null) {
                    toast(R.string.error_processing_data)
                } else {
                    addAttachment(uri)
                }
            }
            REQUEST_CONTACT -> data?.data?.let { attachContact(it) }
        }
    }

    /**
     * Runs the action once the permissions are granted, asking for them first when needed. With
     * needAll false one granted permission is enough (fine or coarse location).
     */
    private fun withPermissions(permissions: Array<String>, needAll: Boolean, action: () -> Unit) {
        val granted = permissions.map { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (if (needAll) granted.all { it } else granted.any { it }) {
            action()
            return
        }
        val owner = resultOwner(mPermissionLauncher)
        if (owner == null) {
            toast(R.string.permission_needed)
            return
        }
        pendingPermissionAction = action
        pendingPermissionNeedsAll = needAll
        val launcher = permissionLauncher ?: owner.activityResultRegistry.register(
            "$TAG#${System.identityHashCode(this)}#permissions",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            val pending = pendingPermissionAction
            pendingPermissionAction = null
            val ok = if (pendingPermissionNeedsAll) grants.values.all { it } else grants.values.any { it }
            if (ok && grants.isNotEmpty()) {
                pending?.invoke()
            } else {
                toast(R.string.permission_needed)
            }
        }.also { permissionLauncher = it }
        launcher.launch(permissions)
    }

    // ---- Sending ----

    /**
     * The numbers to send to: the new-message screen's recipients, else the open conversation's.
     */
    private fun recipientAddresses(): Array<String> {
        val raw: Array<String> = mRecipientProvider?.recipientAddresses?.filterNotNull()?.toTypedArray()
            ?: mRecipientNumbers
        return raw.map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { if (SmsHelper.isEmailAddress(it)) it else PhoneNumberUtils.stripSeparators(it) }
            .distinct()
            .toTypedArray()
    }

    private fun resolveThreadId(addresses: Array<String>): Long =
        if (mConversationId > 0) mConversationId
        else com.klinker.android.send_message.Utils.getOrCreateThreadId(context, addresses.toHashSet())

    /**
     * Sends through the android-smsmms Transaction from the chosen SIM; parts make it an MMS.
     * Returns the thread the message went to.
     */
    private fun sendSmsMms(text: String, parts: List<Message.Part>, addresses: Array<String>): Long {
        val settings = SmsHelper.getSendSettings(context)
        val subscriptionId = currentSubscriptionId()
        if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && subscriptionId != VIRTUAL_SUBSCRIPTION_ID) {
            settings.setSubscriptionId(subscriptionId)
        }
        val message = Message(text, addresses)
        for (part in parts) {
            message.addMedia(part.media, part.contentType, part.name)
        }
        val threadId = resolveThreadId(addresses)
        Transaction(context, settings).sendNewMessage(message, threadId, null, null)
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            storeLocally(threadId, text, parts, addresses)
        }
        track(if (parts.isEmpty()) "Send SMS" else "Send MMS")
        return threadId
    }

    /**
     * Whether a text goes over the internet, by the rule of the blast and the scheduled sends: the
     * signed-in user active with internet messages on, every recipient an app user who has them
     * on, and for a group, group data messaging on.
     */
    private fun isDataMessage(parts: List<Message.Part>, addresses: Array<String>): Boolean {
        if (parts.isNotEmpty() || addresses.size > 1 && !CAPreferences.getBoolean(CAPreference.GROUP_DATA_MESSAGING)) return false
        return CAPreferences.getBoolean(CAPreference.CRUSHH_DATA_MESSAGE_FEATURE)
                && ContactsDatabase(context).myActiveUserInfo.activeUser == 1
                && MessageUtils.areAllMeiUsers(addresses, context) && MessageUtils.allHaveDMEnabled(addresses, context)
    }

    /**
     * Sends the text through the app's server, encrypted with the recipient's public key when it
     * goes to one person. A recipient the server does not know (or no answer) gets it as an SMS;
     * an unknown account is signed out. Returns the thread it went to.
     */
    private fun sendDataMessage(text: String, addresses: Array<String>): Long {
        val appContext = context.applicationContext
        val db = ContactsDatabase(appContext)
        val threadId = resolveThreadId(addresses)
        val user = db.myActiveUserInfo
        val content = if (addresses.size == 1) EncryptUtils.attemptEncrypt(text, db.getPublicKeyByNumber(addresses[0]), appContext) else text
        MainMessagingAPI.sendMediaMessage(user, addresses.joinToString(","), content, db.getChannelIDFromThreadID(threadId), -1,
            ConversationPrefsHelper(appContext, threadId).incognitoModeEnabled, null, null, null, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    val reply = try { JSONObject(String(responseBody ?: ByteArray(0))) } catch (e: JSONException) { JSONObject() }
                    val data = reply.optJSONObject("data") ?: JSONObject()
                    when {
                        reply.optString("state") == "Success" ->
                            onDataMessageSent(db, user.userID, text, addresses, threadId, data.optLong("msgID"), data.optLong("channelID", -1))
                        reply.optInt("errorCode") == 11 -> {
                            UploadUtil.logout(appContext, "sendMediaMessage in $TAG")
                            sendSmsMms(text, emptyList(), addresses)
                        }
                        else -> sendSmsMms(text, emptyList(), addresses)
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                    sendSmsMms(text, emptyList(), addresses)
                }
            })
        track("Send Data Message")
        return threadId
    }

    /**
     * The server took the text: the thread is tied to its channel, the sent copy is filed in the
     * system sent box marked as an internet message and kept under the server's id for its
     * receipt and reactions, and a timer resends it as an SMS unless the
     * recipient's receipt removes it first.
     */
    private fun onDataMessageSent(db: ContactsDatabase, userId: Int, text: String, addresses: Array<String>, threadId: Long, msgId: Long, channelId: Long) {
        val appContext = db.context
        val now = DateFormatter.generateFutureTimestamp(0)
        db.addMessageConversion(CMessageConversion().apply { threadID = threadId; channelID = channelId; createdAt = now })
        val sent = GroupSmsHelper.addMessageToOutbox(appContext, "$text [Data Messaging]", threadId)
        val localId = sent?.lastPathSegment?.toLongOrNull() ?: -1
        db.addMessage(CMessage().apply {
            setMessageID(msgId); setUserID(userId); setContent(text); setThreadID(threadId); setChannelID(channelId)
            setCreatedAt(now); setUpdatedAt(now); setLocalMessageId(localId)
        })
        val confirm = CConfirmedMessage().apply {
            setmID(msgId)
            content = text
            delay = ConfirmedMessageReceiver.CONFIRM_MAX_MILISECONDS.toString()
            recipientNumber = addresses.joinToString(",")
            createdBy = userId
            channelID = channelId
            threadID = threadId
            createdAt = now
            updatedAt = now
            localMessageId = localId
        }
        ConfirmMessageUtils(appContext, ConfirmedMessageReceiver.CONFIRM_MAX_MILISECONDS.toLong(), db.addOrUpdateConfirmMessage(confirm))
            .scheduleConfirmMessage()
    }

    /**
     * Mirrors a sent message into the local database, which the lists read once it is synced: the
     * text as one row, each part as another whose media SaveMediaRunnable saves to a file. The rows
     * are written at once, so that the sent answer (SmsSentReceiver, MmsSentReceiver) finds them.
     */
    private fun storeLocally(threadId: Long, text: String, parts: List<Message.Part>, addresses: Array<String>) {
        val appContext = context.applicationContext
        val phoneNumbers = addresses.joinToString(", ")
        val now = System.currentTimeMillis()
        val textRow = if (text.isEmpty()) null else localRow(threadId, text, MIME_TEXT_PLAIN, now)
        val textId = textRow?.let { DataSource.insertMessageUpdateOrCreateConvo(appContext, it, threadId, phoneNumbers) }
        val partRows = parts.map { part ->
            val row = localRow(threadId, "", part.contentType, now)
            Triple(part, row, DataSource.insertMessageUpdateOrCreateConvo(appContext, row, threadId, phoneNumbers))
        }
        MessagingApp.getApplication().mExecutor.execute {
            // The stream's cards about what the user wrote come from the feed services.
            if (textId != null) FeedDownloadJob.scheduleDownloadMessageJob(textId, text, now.toString(), true)
            for ((part, row, messageId) in partRows) {
                SaveMediaRunnable(part, messageId, this, row, null).run()
            }
            EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, text))
            EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, text, true))
        }
    }

    private fun localRow(threadId: Long, data: String, mime: String?, time: Long): LocalMessage =
        LocalMessage().apply {
            conversationId = threadId
            type = LocalMessage.TYPE_SENDING
            this.data = data
            mimeType = mime
            timestamp = time
            read = true
            seen = true
        }

    /**
     * Sends the text from the second number to each recipient, and files each sent message in the
     * system sent box under the virtual subscription. Returns null when the message cannot go
     * that way.
     */
    private fun sendThroughSecondNumber(text: String, parts: List<Message.Part>, addresses: Array<String>): Long? {
        if (parts.isNotEmpty() || text.isBlank()) {
            toast(R.string.second_number_text_only)
            return null
        }
        val from = CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER)
        val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
        val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
        val threadId = resolveThreadId(addresses)
        val appContext = context.applicationContext
        viewScope.launch {
            try {
                for (to in addresses) {
                    withContext(Dispatchers.IO) {
                        sendMessageUseCase(hashedUserId, encryptedUserId, to, from, text)
                        storeSecondNumberMessage(appContext, to, text, threadId)
                    }
                }
                track("Send second number")
                mOnSentSuccessListener?.onSentSuccess()
            } catch (e: Exception) {
                e.printStackTrace()
                toast(e.localizedMessage ?: context.getString(R.string.second_number_send_failed))
            }
        }
        return threadId
    }

    private fun storeSecondNumberMessage(appContext: Context, address: String, body: String, threadId: Long) {
        insertOwnSms(appContext, Telephony.Sms.Sent.CONTENT_URI, address, body, threadId,
            Telephony.Sms.MESSAGE_TYPE_SENT, VIRTUAL_SUBSCRIPTION_ID, "the sent box refused the second number's message")
        BroadcastUtils.sendExplicitBroadcast(appContext, Intent(), REFRESH_ACTION)
    }

    /**
     * Stores an SMS of the user's own in the system store at [uri], dated now and already read and
     * seen; [subscriptionId], when given, names the line it went from. Returns the new row, or null
     * (logged with [failure]) when the store refuses it.
     */
    private fun insertOwnSms(appContext: Context, uri: Uri, address: String, body: String, threadId: Long,
                             type: Int, subscriptionId: Int?, failure: String): Uri? {
        val values = ContentValues()
        values.put(Telephony.Sms.ADDRESS, address)
        values.put(Telephony.Sms.BODY, body)
        values.put(Telephony.Sms.DATE, System.currentTimeMillis())
        values.put(Telephony.Sms.READ, 1)
        values.put(Telephony.Sms.SEEN, 1)
        values.put(Telephony.Sms.THREAD_ID, threadId)
        values.put(Telephony.Sms.TYPE, type)
        if (subscriptionId != null) {
            values.put(Telephony.Sms.SUBSCRIPTION_ID, subscriptionId)
        }
        return try {
            appContext.contentResolver.insert(uri, values)
        } catch (e: SecurityException) {
            Log.w(TAG, failure, e)
            null
        }
    }

    /**
     * Sends with the advanced option picked in the panel. Returns the thread, or null when the
     * option lacks what it needs (a time, or text only for a scheduled message).
     */
    private fun sendAdvanced(text: String, parts: List<Message.Part>, addresses: Array<String>): Long? {
        val type = advancedView?.radioGroup?.checkedRadioButtonId ?: SCHEDULED_TYPE
        val delay = advancedDelayMillis(type) ?: return null
        return when (type) {
            DISAPPEARING_TYPE, EXPIRING_TYPE -> {
                // The text is rewritten in the phone's own store, so these go from a SIM.
                if (isSecondNumberActive()) {
                    toast(R.string.second_number_no_timed_messages)
                    return null
                }
                val threadId = sendSmsMms(text, parts, addresses)
                scheduleRewrite(threadId, text, parts.isNotEmpty(), addresses, delay, type == DISAPPEARING_TYPE)
                mOnSentSuccessListener?.onSentSuccess()
                threadId
            }
            else -> {
                if (parts.isNotEmpty() || text.isBlank()) {
                    toast(R.string.scheduled_text_only)
                    return null
                }
                scheduleMessage(text, addresses, delay)
            }
        }
    }

    /**
     * The delay the panel asks for, in milliseconds: the relative time picked in the spinner, else
     * the picked date and time (not for disappearing messages). Null, with a toast, when none is
     * in the future.
     */
    private fun advancedDelayMillis(type: Int): Long? {
        val relative = if (hasChangedAdvTimer) relativeDelay(advancedView?.advSpinner?.selectedItemPosition ?: 0) else 0L
        val delay = when {
            relative > 0 -> relative
            type != DISAPPEARING_TYPE && hasChangedAdvDate -> (myCalendar?.timeInMillis ?: 0L) - System.currentTimeMillis()
            else -> 0L
        }
        if (delay <= 0) {
            toast(if (type == DISAPPEARING_TYPE) R.string.choose_disappearing_delay else R.string.choose_future_time)
            return null
        }
        return delay
    }

    /**
     * The delay of the spinner position, from the array beside drunk_delay_array; position 0 is
     * no delay.
     */
    private fun relativeDelay(position: Int): Long =
        resources.getStringArray(R.array.drunk_delay_values).getOrNull(position)?.trim()?.toLongOrNull() ?: 0L

    /**
     * Stores a scheduled message for ScheduledMessageReceiver and arms its alarm. A queued
     * placeholder "text [Scheduled] h:mm:ss a" shows in the conversation until the receiver sends
     * the message and removes it.
     */
    private fun scheduleMessage(text: String, addresses: Array<String>, delay: Long): Long {
        val appContext = context.applicationContext
        val threadId = resolveThreadId(addresses)
        val dueAt = Date(System.currentTimeMillis() + delay)
        val dueText = SimpleDateFormat(DATABASE_DATE_PATTERN, Locale.US).format(dueAt)
        val placeholder = text + " [Scheduled] " + SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(dueAt)
        MessagingApp.getApplication().mExecutor.execute {
            val db = ContactsDatabase(appContext)
            val now = DateFormatter.generateFutureTimestamp(0)
            val scheduled = CDrunkMessage()
            scheduled.content = text
            scheduled.delay = dueText
            scheduled.type = 0
            scheduled.recipientNumber = addresses.joinToString(",")
            scheduled.createdBy = db.myActiveUserID
            scheduled.threadID = threadId
            scheduled.createdAt = now
            scheduled.updatedAt = now
            db.addOrUpdateDrunkMessage(scheduled)

            val placeholderUri = insertOwnSms(appContext, Telephony.Sms.CONTENT_URI, addresses.joinToString(","),
                placeholder, threadId, Telephony.Sms.MESSAGE_TYPE_QUEUED, null,
                "the SMS store refused the scheduled placeholder")
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                DataSource.insertMessageUpdateOrCreateConvo(appContext, localRow(threadId, placeholder, MIME_TEXT_PLAIN, System.currentTimeMillis()), threadId, addresses.joinToString(", "))
                EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, placeholder))
            }
            val alarmId = placeholderUri?.lastPathSegment?.toLongOrNull() ?: System.currentTimeMillis()
            ScheduledMessageUtils(appContext, alarmTiming(delay, dueAt), alarmId).scheduleMessage()
            BroadcastUtils.sendExplicitBroadcast(appContext, Intent(), REFRESH_ACTION)
        }
        track("Schedule message")
        return threadId
    }

    /**
     * After an expiring or disappearing message went out, stores it for its receiver and arms the
     * alarm that replaces its text once the delay is over.
     */
    private fun scheduleRewrite(threadId: Long, text: String, isMms: Boolean, addresses: Array<String>, delay: Long, disappearing: Boolean) {
        val appContext = context.applicationContext
        val dueAt = Date(System.currentTimeMillis() + delay)
        val dueText = SimpleDateFormat(DATABASE_DATE_PATTERN, Locale.US).format(dueAt)
        MessagingApp.getApplication().mExecutor.execute {
            val messageUri = findSentMessageUri(appContext, threadId, text, isMms)
            val db = ContactsDatabase(appContext)
            val now = DateFormatter.generateFutureTimestamp(0)
            val timing = alarmTiming(delay, dueAt)
            if (disappearing) {
                val record = DisappearingMessage()
                record.setContent(text)
                record.setDelay(dueText)
                record.setDelayMillis(delay)
                record.setDataMessage(false)
                record.setType(Telephony.Sms.MESSAGE_TYPE_SENT)
                record.setRecipientNumber(addresses.joinToString(","))
                record.setCreatedBy(db.myActiveUserID)
                record.setThreadID(threadId)
                record.setCreatedAt(now)
                record.setUpdatedAt(now)
                record.setMessageUri(messageUri)
                val id = db.addOrUpdateDisappearingMessage(record)
                DisappearingMessageUtils(appContext, timing, id).scheduleDisappearingMessage(messageUri)
            } else {
                val record = CExplodeMessage()
                record.setContent(text)
                record.setDelay(dueText)
                record.setDelayMillis(delay)
                record.setDataMessage(false)
                record.setType(Telephony.Sms.MESSAGE_TYPE_SENT)
                record.setRecipientNumber(addresses.joinToString(","))
                record.setCreatedBy(db.myActiveUserID)
                record.setThreadID(threadId)
                record.setCreatedAt(now)
                record.setUpdatedAt(now)
                val id = db.addOrUpdateExplodeMessage(record)
                ExpiredMessageUtils(appContext, timing, id).scheduleExplodeMessage(messageUri)
            }
        }
        track(if (disappearing) "Send disappearing message" else "Send expiring message")
    }

    /**
     * The newest outgoing message of the thread that the Transaction just stored: an MMS, or an
     * SMS whose body starts with the text (a signature may follow it).
     */
    private fun findSentMessageUri(appContext: Context, threadId: Long, text: String, isMms: Boolean): Uri? {
        try {
            if (isMms) {
                appContext.contentResolver.query(
                    Telephony.Mms.CONTENT_URI, arrayOf(Telephony.Mms._ID),
                    "${Telephony.Mms.THREAD_ID} = ? AND ${Telephony.Mms.MESSAGE_BOX} != ${Telephony.Mms.MESSAGE_BOX_INBOX}",
                    arrayOf(threadId.toString()), "${Telephony.Mms.DATE} DESC"
                )?.use {
                    if (it.moveToFirst()) {
                        return Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, it.getLong(0).toString())
                    }
                }
            } else {
                appContext.contentResolver.query(
                    Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms._ID, Telephony.Sms.BODY),
                    "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.TYPE} != ${Telephony.Sms.MESSAGE_TYPE_INBOX}",
                    arrayOf(threadId.toString()), "${Telephony.Sms.DATE} DESC"
                )?.use {
                    var checked = 0
                    while (it.moveToNext() && checked < 10) {
                        checked++
                        if (it.getString(1)?.startsWith(text) == true) {
                            return Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, it.getLong(0).toString())
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "no access to the sent message", e)
        }
        return null
    }

    /**
     * The alarm utilities take up to an hour as a delay and anything longer as the wall-clock time.
     */
    private fun alarmTiming(delay: Long, dueAt: Date): Long = if (delay <= HOUR_MILLIS) delay else dueAt.time

    /**
     * Empties the composer after a send and tells the host.
     */
    private fun onMessageSent(threadId: Long, text: String, parts: List<Message.Part>, addresses: Array<String>) {
        messageEditText?.setText("")
        messageEditTextFake?.setText("")
        partsList?.clear()
        adapter?.notifyDataSetChanged()
        if (advancedMessage) {
            advancedView?.cancelAdvancedFeatures()
            if (isAdvancedOpen) {
                advancedView?.toggleRevealAdvancedLayout()
            }
        }
        setChronometerRunning(false)
        if (mStarted) {
            Log.d(TAG, "composed in ${composingMillis} ms")
        }
        mStarted = false
        mStoped = true
        composingMillis = 0L
        startedMillis = 0L

        clearStoredDrafts()
        mOnSendListener?.onSend(threadId)
        // A single +859 recipient is a follow conversation.
        if (addresses.size == 1 && addresses[0].startsWith(FOLLOW_NUMBER_PREFIX)) {
            mOnFollowMessageSendListener?.onFollowSend(threadId)
        }
        Log.d(TAG, "sent ${text.length} chars and ${parts.size} parts to thread $threadId")
        updateMessageType()
    }

    private fun track(action: String) {
        try {
            MessagingApp.getApplication().defaultTracker.send(
                HitBuilders.EventBuilder()
                    .setCategory("Compose")
                    .setAction(action)
                    .setLabel(mLabel ?: TAG)
                    .build()
            )
        } catch (e: RuntimeException) {
            Log.w(TAG, "analytics event not sent", e)
        }
    }

    // ---- Drafts ----

    /**
     * The newest SMS draft of the thread.
     */
    private fun readDraft(appContext: Context, threadId: Long): String? {
        try {
            appContext.contentResolver.query(
                Telephony.Sms.Draft.CONTENT_URI, arrayOf(Telephony.Sms.BODY),
                "${Telephony.Sms.THREAD_ID} = ?", arrayOf(threadId.toString()),
                "${Telephony.Sms.DATE} DESC"
            )?.use {
                if (it.moveToFirst()) {
                    return it.getString(0)
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "no access to the drafts", e)
        }
        return null
    }

    /**
     * Deletes the thread's stored drafts. With the local record of the conversation at hand,
     * LoadDraftsRunnable does it and refreshes the conversation tabs.
     */
    private fun clearStoredDrafts() {
        val activity = mContext
        val threadId = mConversationId
        if (activity != null && mConversation != null) {
            MessagingApp.getApplication().mExecutor.execute(LoadDraftsRunnable(this, activity))
        } else if (threadId > 0) {
            val appContext = context.applicationContext
            MessagingApp.getApplication().mExecutor.execute { DataSource.deleteDrafts(appContext, threadId) }
        }
    }

    /**
     * Keeps the unsent text as the thread's only SMS draft.
     */
    private fun saveDraft() {
        val threadId = mConversationId
        val text = messageEditText?.text?.toString().orEmpty()
        if (threadId <= 0 || text.isBlank()) {
            return
        }
        val appContext = context.applicationContext
        val address = mRecipientNumbers.firstOrNull()
        MessagingApp.getApplication().mExecutor.execute {
            DataSource.deleteDrafts(appContext, threadId)
            val values = ContentValues()
            values.put(Telephony.Sms.THREAD_ID, threadId)
            values.put(Telephony.Sms.BODY, text)
            values.put(Telephony.Sms.DATE, System.currentTimeMillis())
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_DRAFT)
            if (address != null) {
                values.put(Telephony.Sms.ADDRESS, address)
            }
            try {
                appContext.contentResolver.insert(Telephony.Sms.Draft.CONTENT_URI, values)
            } catch (e: SecurityException) {
                Log.w(TAG, "the draft was not saved", e)
            }
            DraftCache.getInstance()?.refresh()
            EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, text, true))
        }
    }

    override fun onDetachedFromWindow() {
        saveDraft()
        for (launcher in resultLaunchers.values) {
            launcher.unregister()
        }
        resultLaunchers.clear()
        permissionLauncher?.unregister()
        permissionLauncher = null
        super.onDetachedFromWindow()
    }

    // ---- Helpers ----

    private fun originalBackgroundColor(): Int =
        (messageEditText?.background as? ColorDrawable)?.color ?: Color.TRANSPARENT

    private fun splitNumbers(numbers: String): List<String> =
        numbers.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun toast(messageRes: Int) {
        toast(context.getString(messageRes))
    }

    private fun toast(message: String) {
        post { Console.toastThemed(message, true, Toast.LENGTH_SHORT) }
    }

    private fun findActivity(start: Context): CACompatActivity? {
        var current: Context? = start
        while (current is ContextWrapper) {
            if (current is CACompatActivity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    /**
     * A host that starts activities for a result; a Fragment has this method already.
     */
    interface ActivityLauncher {
        fun startActivityForResult(intent: Intent, requestCode: Int)
    }

    /**
     * A host that asks for permissions; a Fragment has this method already.
     */
    interface PermissionLauncher {
        fun requestPermissions(permissions: Array<String>, requestCode: Int)
    }

    /**
     * Told when a message was handed over for sending, with the thread it went to.
     */
    interface OnSendListener {
        fun onSend(threadId: Long)
    }

    /**
     * Told when a message was sent: handed to the SMS/MMS transaction, or accepted by the second
     * number's server.
     */
    interface OnSentSuccessListener {
        fun onSentSuccess()
    }

    /**
     * Gets the user's second numbers, asked for with a long press on send.
     */
    interface OnSecondNumberListListener {
        fun onSecondNumberList(numbers: List<CDNumber>)
    }

    /**
     * Told when the Mei check of a draft gave a verdict.
     */
    interface OnTheoreticalSendListener {
        fun onTheoreticalSuccess()
    }

    /**
     * Told when a message went to a follow conversation, with the thread's id.
     */
    interface OnFollowMessageSendListener {
        fun onFollowSend(messageUri: Long)
    }

    companion object {
        val TAG = "ComposeView"

        /**
         * Set by AdvancedView when a date or time, or a relative timer, was picked.
         */
        var hasChangedAdvDate = false
        var hasChangedAdvTimer = false

        /**
         * True when there are contacts and every one of them is a Mei user.
         */
        fun areAllMeiUsers(contacts: List<Contact>?): Boolean =
            !contacts.isNullOrEmpty() && contacts.all { it.meiUserId != -1L }

        /**
         * True when there are contacts and every one of them has RCS on.
         */
        fun allHaveRCSEnabled(contacts: List<Contact>?): Boolean =
            !contacts.isNullOrEmpty() && contacts.all { it.meiUserRcsStatus }

        private const val ANIMATION_DURATION = 300L
        private const val PREF_SUB_ID = "pref_key_sub_id"
        private const val PREF_MAX_ATTACHMENT_SIZE = "pref_mms_max_attachment_size"
        private const val DEFAULT_MAX_ATTACHMENT_SIZE = 300L * 1024L

        /**
         * The subscription id standing for the second number.
         */
        private const val VIRTUAL_SUBSCRIPTION_ID = -2

        // The ids AdvancedView gives its radio buttons.
        private const val SCHEDULED_TYPE = 100
        private const val EXPIRING_TYPE = 101
        private const val DISAPPEARING_TYPE = 102

        /**
         * A note of the local database: kept in the conversation, never sent.
         */
        private const val TYPE_NOTE = 11
        private const val MIME_TEXT_PLAIN = "text/plain"
        private const val MIME_VCARD = "text/x-vCard"
        private const val FOLLOW_NUMBER_PREFIX = "+859"
        private const val DATABASE_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
        private const val HOUR_MILLIS = 60L * 60L * 1000L
        private const val REFRESH_ACTION = "com.klinker.android.send_message.REFRESH"

        private const val REQUEST_CONTACT = 40
        private const val REQUEST_AUDIO = 41
    }
}
