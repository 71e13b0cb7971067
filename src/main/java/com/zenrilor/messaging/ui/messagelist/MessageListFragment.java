package com.zenrilor.messaging.ui.messagelist;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.google.android.gms.analytics.HitBuilders;
import com.zenrilor.MessagingApp;
import com.zenrilor.domain.models.twilio.CDNumber;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel;
import com.zenrilor.messaging.ui.acquire_number.MASecondNumber;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.ComposeView;
import com.zenrilor.messaging.ui.view.MeiAlertView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import dagger.hilt.android.AndroidEntryPoint;
import kotlin.Lazy;
import kotlin.jvm.JvmClassMappingKt;

/**
 * The conversation screen over the app's own database: the messages of one conversation, read
 * from DataSource and shown oldest to newest with the newest in view, and the composer below
 * them. The conversation is marked read while it is on screen, and the list reloads when the
 * EventBus reports changed messages. Long-pressing a message opens its menu (copy, react, select,
 * delete, cancel a scheduled send); selecting several allows deleting them together.
 */
@AndroidEntryPoint
public class MessageListFragment extends Hilt_MessageListFragment implements
        RecyclerCursorAdapter.ItemClickListener<Message>, RecyclerCursorAdapter.MultiSelectListener,
        MeiAlertView.IMeiAlertViewListener, ComposeView.OnSendListener,
        ComposeView.OnSentSuccessListener, ComposeView.OnSecondNumberListListener,
        ComposeView.OnTheoreticalSendListener, ComposeView.OnFollowMessageSendListener {

    public static final String TAG = MessageListFragment.class.getSimpleName();

    /**
     * From this many messages away from the newest one, the scroll-to-bottom button jumps instead
     * of scrolling smoothly.
     */
    public static final int SMOOTH_SCROLL_MAX = 50;

    /**
     * The request code of the default SMS app request, shared with the conversation lists.
     */
    private static final int REQUEST_DEFAULT_SMS = 2354;
    private static final int REQUEST_READ_PERMISSIONS = 2355;

    /**
     * Entries of the message menu; each reaches MsgListMenuClickListener as the item id.
     */
    private static final int MENU_COPY = 1;
    private static final int MENU_FLAG = 2;
    private static final int MENU_SELECT = 3;
    private static final int MENU_DELETE = 4;
    private static final int MENU_CANCEL_SCHEDULED = 5;

    /**
     * The conversation preferences keys this screen writes besides those ConversationPrefsHelper
     * reads for it.
     */
    private static final String PREF_INCOGNITO = "pref_key_incognito";
    private static final String PREF_FOLLOW_MESSAGE_ANSWERED = "pref_key_follow_message_answered";

    /**
     * The subscription id that stands for the second number.
     */
    private static final int VIRTUAL_SUBSCRIPTION_ID = -2;

    /**
     * Settings of this conversation; set in onCreate.
     */
    public ConversationPrefsHelper mConversationPrefs;

    /**
     * Set once the user asked for a new second number from this screen, so the number is used as
     * soon as it arrives.
     */
    public boolean alreadyEnabled = false;

    private final MessageInstanceManager argManager = new MessageInstanceManager(this);

    /**
     * Contact keeps its listeners weakly, so the fragment holds them.
     */
    private final ContactListener contactListener = new ContactListener(this);
    private final ConversationListener conversationListener = new ConversationListener(this);

    /**
     * Both the view model's second-number list and the list the composer fetched go through it.
     */
    private final SecondNumbersObserver secondNumbersObserver = new SecondNumbersObserver(this);

    private final Lazy<AcquireNumberViewModel> viewModel = FragmentViewModelLazyKt.createViewModelLazy(
            this, JvmClassMappingKt.getKotlinClass(AcquireNumberViewModel.class),
            new ViewModelStoreProvider(new FragmentProvider(this)), null);

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Whether this view watches the view model yet; it starts with the first second-number
     * request.
     */
    private boolean observersRegistered = false;

    private String conversationTitle;
    private View rootView;
    private Permissions permissionHelper;

    /**
     * Made again for every view, since they keep the views they find.
     */
    private MessageListLoader messageListLoader;
    private ViewInitializerNonDeferred nonDeferredInitializer;
    private ViewInitializerDeferred deferredInitializer;

    public MessageListFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConversationPrefs = new ConversationPrefsHelper(requireContext(), getConversationId());
        conversationTitle = argManager.getTitle();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        messageListLoader = new MessageListLoader(this);
        nonDeferredInitializer = new ViewInitializerNonDeferred(this);
        deferredInitializer = new ViewInitializerDeferred(this);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nonDeferredInitializer.init(savedInstanceState);
        // The initializer sets the list up only on a first start; a restored view needs it too.
        messageListLoader.initRecycler();
        messageListLoader.loadMessages();
        // The composer and the rest are wired after the first layout, so the list shows first.
        handler.post(() -> {
            if (!isAdded() || getView() == null) return;
            deferredInitializer.init();
            deferredInitializer.initMeiAlertViewStub();
            // The toolbar's ball shows (it is hidden until then) and shows or hides the alert card,
            // as the inbox's ball does.
            if (deferredInitializer.getMeiAlertView() != null && getActivity() instanceof MessageListActivity) {
                ((MessageListActivity) getActivity()).ballView.setOnClickListener(v -> deferredInitializer.showOrHideMeiAlertView());
                showBallView();
            }
        });
    }

    /**
     * The second-number list of the view model drives SecondNumbersObserver; its errors show
     * here. Once per view.
     */
    private void registerObservers() {
        if (observersRegistered) return;
        observersRegistered = true;
        AcquireNumberViewModel model = getViewModel();
        model.getNumberList().observe(getViewLifecycleOwner(), secondNumbersObserver);
        model.getErrorHandler().observe(getViewLifecycleOwner(), error -> {
            // A failed request may be asked again.
            alreadyEnabled = false;
            if (error != null) {
                Console.toastThemed(error, true, 1);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Contact.addListener(contactListener);
        new OnStartRunnable(this).run();
    }

    @Override
    public void onStop() {
        new OnStopRunnable(this).run();
        Contact.removeListener(contactListener);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        MessageListAdapter adapter = messageListLoader == null ? null : messageListLoader.getAdapter();
        // The cursor belongs to the adapter of this view, which goes with it.
        if (adapter != null) {
            try {
                adapter.getMessages().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacksAndMessages(null);
        observersRegistered = false;
        rootView = null;
        super.onDestroyView();
    }

    // ---- Members the helpers of this screen read ----

    public MessageInstanceManager getArgManager() {
        return argManager;
    }

    public long getConversationId() {
        return argManager.getConversationId();
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    /**
     * The hosting activity, or null while detached.
     */
    @Nullable
    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    /**
     * The fragment's own view, null before onCreateView and after onDestroyView.
     */
    @Nullable
    public View getRootView() {
        return rootView;
    }

    public MessageListLoader getMessageListLoader() {
        return messageListLoader;
    }

    public ViewInitializerNonDeferred getNonDeferredInitializer() {
        return nonDeferredInitializer;
    }

    public ViewInitializerDeferred getDeferredInitializer() {
        return deferredInitializer;
    }

    public Permissions getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new Permissions(getActivity());
        }
        return permissionHelper;
    }

    public AcquireNumberViewModel getViewModel() {
        return viewModel.getValue();
    }

    /**
     * True when the conversation is with the user's own number.
     */
    public boolean isMe() {
        String myNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        return !argManager.isGroup()
                && android.telephony.PhoneNumberUtils.compare(argManager.getPhoneNumbers(), myNumber);
    }

    /**
     * True once the poll follow-up chat of this conversation has ended.
     */
    public boolean isConversationEnded() {
        return mConversationPrefs != null && mConversationPrefs.getBoolean("pref_key_conversation_ended", false);
    }

    @Nullable
    private ComposeView getComposeView() {
        return rootView == null ? null : rootView.findViewById(R.id.message_container);
    }

    @Nullable
    private MessageListAdapter getAdapter() {
        return messageListLoader == null ? null : messageListLoader.getAdapter();
    }

    // ---- Updates ----

    /**
     * On the main thread after the contact or the conversation changed: the title follows and
     * the rows show the new names and pictures.
     */
    public void onUpdate() {
        if (!isAdded()) return;
        mContext.setTitle(conversationTitle);
        MessageListAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Messages of this conversation changed: the list reloads, and what arrived while the screen
     * is shown counts as read.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUpdateMessageList(UpdateMessageListEvent event) {
        if (event.getConversationId() != getConversationId()) return;
        EventBus.getDefault().removeStickyEvent(event);
        if (messageListLoader != null && getView() != null) {
            messageListLoader.loadMessages();
        }
        new OnStartRunnable(this).run();
    }

    /**
     * A new title for this conversation: it is read again from the database off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpdateConversationList(UpdateConversationListEvent event) {
        if (event.getConversationId() != getConversationId() || event.getTitle() == null) return;
        if (getActivity() == null) return;
        conversationListener.onUpdate();
    }

    /**
     * Leaves multi-select if it is on; otherwise closes the screen.
     */
    public boolean onBackPressed() {
        MessageListAdapter adapter = getAdapter();
        if (adapter != null && adapter.isInMultiSelectMode()) {
            adapter.disableMultiSelectMode(true);
            return true;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) return false;
        activity.finish();
        return true;
    }

    // ---- Empty state action ----

    /**
     * Asks to become the default SMS app when the app is not; otherwise asks for the permissions
     * reading the conversation needs.
     */
    public void onActionClick() {
        if (!Utils.isDefaultSmsApp(mContext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = mContext.getSystemService(RoleManager.class);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)
                        && !roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS), REQUEST_DEFAULT_SMS);
                }
            } else {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
                startActivityForResult(intent, REQUEST_DEFAULT_SMS);
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PERMISSIONS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEFAULT_SMS && messageListLoader != null && getView() != null) {
            messageListLoader.loadMessages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_PERMISSIONS && messageListLoader != null && getView() != null) {
            messageListLoader.loadMessages();
        }
    }

    // ---- Options menu ----

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MessageListAdapter adapter = getAdapter();
        if (adapter != null && adapter.isInMultiSelectMode()) {
            inflater.inflate(R.menu.message_list_selection, menu);
        } else {
            inflater.inflate(R.menu.message_list, menu);
            // Both lookups read storage, so they run on the executor and post the result.
            MessagingApp.getApplication().mExecutor.execute(new NotificationsMenuRunnable(this, menu));
            MenuItem incognito = menu.findItem(R.id.menu_incognito);
            if (argManager.isGroup()) {
                incognito.setVisible(false);
            } else {
                Contact contact = Contact.get(argManager.getPhoneNumbers(), false, false);
                MessagingApp.getApplication().mExecutor.execute(new IncognitoModeRunnable(this, contact, incognito));
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_notifications) {
            mConversationPrefs.putBoolean(CAPreference.NOTIFICATIONS.getKey(), !mConversationPrefs.getNotificationsEnabled());
            mContext.invalidateOptionsMenu();
            return true;
        } else if (id == R.id.menu_incognito) {
            mConversationPrefs.putBoolean(PREF_INCOGNITO, !argManager.isIncognito());
            mContext.invalidateOptionsMenu();
            return true;
        } else if (id == R.id.menu_delete) {
            confirmDeleteSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- Message clicks and multi-select ----

    @Override
    public void onItemClick(Message message, View view) {
        MessageListAdapter adapter = getAdapter();
        if (adapter != null && adapter.isInMultiSelectMode()) {
            adapter.toggleSelection(message.getId(), message);
        }
    }

    @Override
    public void onItemLongClick(Message message, View view) {
        MessageListAdapter adapter = getAdapter();
        if (adapter != null && adapter.isInMultiSelectMode()) {
            adapter.toggleSelection(message.getId(), message);
        } else {
            showMessageMenu(message);
        }
    }

    /**
     * The selection menu replaces the normal one while messages are selected. Leaving the mode
     * reloads the list, since it may end with messages deleted.
     */
    @Override
    public void onMultiSelectStateChanged(boolean enabled) {
        mContext.invalidateOptionsMenu();
        if (!enabled && messageListLoader != null && getView() != null) {
            messageListLoader.loadMessages();
        }
    }

    @Override
    public void onItemAdded(long id) {
        mContext.invalidateOptionsMenu();
    }

    @Override
    public void onItemRemoved(long id) {
        mContext.invalidateOptionsMenu();
    }

    private void showMessageMenu(Message message) {
        MsgListMenuClickListener listener = new MsgListMenuClickListener(this, message);
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        if ("text/plain".equals(message.getMimeType())) {
            dialog.addMenuItem(getString(R.string.copy_text), MENU_COPY);
        }
        // Reactions go to the other side's messages.
        if (!message.isMe()) {
            dialog.addMenuItem(getString(R.string.flag_message), MENU_FLAG);
        }
        dialog.addMenuItem(getString(R.string.select), MENU_SELECT);
        dialog.addMenuItem(getString(R.string.delete), MENU_DELETE);
        if (message.isScheduledMessage()) {
            dialog.addMenuItem(getString(R.string.cancel_scheduled_message), MENU_CANCEL_SCHEDULED);
        }
        dialog.buildMenu(listener);
        dialog.show();
    }

    /**
     * Asks before deleting the selected messages. The answer goes to PollingResponseListener: yes
     * deletes them, no leaves multi-select with nothing deleted.
     */
    private void confirmDeleteSelected() {
        MessageListAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isInMultiSelectMode()) return;
        OptPollingResponseListener listener = new PollingResponseListener(this);
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setMessage(R.string.delete_messages_confirmation);
        dialog.setPositiveButton(R.string.delete, v -> listener.onSuccess("delete"));
        dialog.setNegativeButton(R.string.cancel, v -> listener.onFailure("cancel"));
        dialog.show();
    }

    /**
     * Deletes one message from the database and sets the conversation's preview to the message
     * that is now the newest. Runs off the main thread; the list reloads when multi-select ends.
     */
    public void deleteMessageItem(Message message) {
        Context context = mContext.getApplicationContext();
        long conversationId = getConversationId();
        DataSource.INSTANCE.deleteMessage(context, message.getId());
        Message latest = DataSource.INSTANCE.getLatestMessage(context, conversationId);
        if (latest != null) {
            DataSource.INSTANCE.updateConversation(context, conversationId, true, latest.getTimestamp(),
                    latest.getData(), latest.getMimeType(), latest.getType());
            EventBus.getDefault().postSticky(new UpdateConversationListEvent(conversationId, latest.getData(), true));
        } else {
            EventBus.getDefault().postSticky(new UpdateConversationListEvent(conversationId, null, true));
        }
    }

    // ---- Reactions ----

    /**
     * Offers the six reactions and "other", which asks for a note first.
     */
    private void showFlagDialog(final MsgListMenuClickListener listener) {
        View flagView = LayoutInflater.from(mContext).inflate(R.layout.view_flag_message, null);
        final CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setTitle(R.string.flag_message);
        dialog.setCustomView(flagView);
        // Codes 1 to 6 in this order, as FlagMessageView maps them.
        int[] viewIds = {R.id.like_view, R.id.love_view, R.id.haha_view, R.id.wow_view, R.id.sad_view, R.id.angry_view};
        String[] flags = {UploadUtil.FLAG_LIKE, UploadUtil.FLAG_LOVE, UploadUtil.FLAG_HAHA, UploadUtil.FLAG_WOW,
                UploadUtil.FLAG_SAD, UploadUtil.FLAG_ANGRY};
        for (int i = 0; i < viewIds.length; i++) {
            final int code = i + 1;
            final String flag = flags[i];
            flagView.findViewById(viewIds[i]).setOnClickListener(v -> {
                flagMessage(mContext, listener.mMsgItem, code, flag, "");
                dialog.dismiss();
            });
        }
        flagView.findViewById(R.id.other_view).setOnClickListener(v -> {
            dialog.dismiss();
            showFlagNoteDialog(listener);
        });
        dialog.show();
    }

    private void showFlagNoteDialog(MsgListMenuClickListener listener) {
        EditText editText = new EditText(mContext);
        editText.setHint(R.string.flag_note_hint);
        CADialog dialog = new CADialog();
        dialog.setContext(mContext);
        dialog.setTitle(R.string.flag_message);
        dialog.setCustomView(editText);
        dialog.setPositiveButton(android.R.string.ok, new FlagMessageClickListener(listener, editText));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Marks the message with the reaction: its text gets the "[Flag:code]" marker the list shows
     * as the reaction's icon, replacing an earlier one. The reaction and its note are reported to
     * analytics.
     *
     * @param flag     the reaction's code, 1 to 7
     * @param flagName the reaction, one of UploadUtil's FLAG_ values
     * @param flagText the note typed for "other", or ""
     */
    public void flagMessage(Context context, Message message, int flag, String flagName, String flagText) {
        if (message == null) return;
        final Context appContext = context.getApplicationContext();
        String body = message.getData() == null ? "" : message.getData().replaceAll("\\[Flag:.]", "");
        final String flagged = body + "[Flag:" + flag + "]";
        message.setData(flagged);
        message.setFlag(flagName);
        final long messageId = message.getId();
        final long conversationId = message.getConversationId();
        final int type = message.getType();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            DataSource.INSTANCE.updateMessageData(appContext, messageId, flagged);
            EventBus.getDefault().postSticky(new UpdateMessageListEvent(conversationId, null, type));
        });
        MessagingApp.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Flag Message")
                .setAction(flagName)
                .setLabel(flagText)
                .build());
    }

    // ---- Second number and SIMs ----

    /**
     * Sends this conversation through the user's second number from now on.
     */
    public void activateSecondNumber() {
        CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true);
        ComposeView composeView = getComposeView();
        if (composeView != null) {
            composeView.activateSecondNumber();
        }
    }

    /**
     * The composer switched the conversation to another line: a SIM's subscription id, or -2 for
     * the second number. The snackbar names the number it now sends from.
     */
    public void activateThisSim(int subscriptionId) {
        if (!isAdded()) return;
        String number = subscriptionId == VIRTUAL_SUBSCRIPTION_ID
                ? CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER)
                : SubscriptionUtils.INSTANCE.getNumberFromSimID(subscriptionId);
        if (number == null || number.isEmpty()) return;
        Console.showSnackBar(mContext, getString(R.string.sending_from_number, number), 3, true, null, null);
    }

    /**
     * The user's second numbers, fetched by the composer on a long press on send. They go the
     * same way as the view model's list, so a new number asked for here is used once it arrives.
     */
    @Override
    public void onSecondNumberList(@NonNull List<CDNumber> numbers) {
        if (!isAdded() || getView() == null) return;
        registerObservers();
        List<MASecondNumber> secondNumbers = new ArrayList<>();
        for (CDNumber number : numbers) {
            secondNumbers.add(new MASecondNumber(number.getFriendlyName(), number.getPhoneNumber(), null,
                    number.getLocality(), null, null, null, number.getRegion(), null, number.getIsoCountry()));
        }
        secondNumbersObserver.onChanged(secondNumbers);
    }

    // ---- Mei alerts ----

    @Override
    public boolean isViewAlive() {
        return isAdded() && getView() != null && !mContext.isFinishing();
    }

    /**
     * The alert count shows on the ball view while alerts are waiting.
     */
    @Override
    public void onShowMeiAlertEvent(String mContactId, int count) {
        setTextBallView(String.valueOf(count));
    }

    /**
     * Answering an alert costs credits, so the balance is read again and shown as updated.
     */
    @Override
    public void onMeiAlertRespond() {
        showTokenBalance(true, true);
    }

    /**
     * The last alert was answered: the alert card closes.
     */
    @Override
    public void onPostNextAlert(String mContactId) {
        MeiAlertView meiAlertView = deferredInitializer == null ? null : deferredInitializer.getMeiAlertView();
        if (meiAlertView != null && meiAlertView.isVisible()) {
            meiAlertView.showMeiAlertView(false);
        }
        clearTextBallView();
    }

    // ---- Composer callbacks ----

    /**
     * A message was handed over for sending from this screen: the list goes to the newest
     * message, and follows it when the reload brings the sent one.
     */
    @Override
    public void onSend(long threadId) {
        if (threadId != getConversationId() || messageListLoader == null || getView() == null) return;
        MessageListAdapter adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            messageListLoader.getManager().scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * The message left the phone; the list reads it back with its new state.
     */
    @Override
    public void onSentSuccess() {
        if (messageListLoader != null && getView() != null) {
            messageListLoader.loadMessages();
        }
    }

    /**
     * A paid draft check came back, so the balance is read again and shown as updated.
     */
    @Override
    public void onTheoreticalSuccess() {
        showTokenBalance(true, true);
    }

    /**
     * A message went out in a poll follow-up chat. A creator's message resets the answered flag;
     * a recipient's first answer after it is charged once.
     */
    @Override
    public void onFollowSend(long messageUri) {
        String participationType = argManager.getArgRecipientType();
        if ("creator".equalsIgnoreCase(participationType)) {
            mConversationPrefs.putBoolean(PREF_FOLLOW_MESSAGE_ANSWERED, false);
        } else if ("recipient".equalsIgnoreCase(participationType)
                && !mConversationPrefs.getBoolean(PREF_FOLLOW_MESSAGE_ANSWERED, false)) {
            // Set before the charge, so later messages are not charged again whatever it returns.
            mConversationPrefs.putBoolean(PREF_FOLLOW_MESSAGE_ANSWERED, true);
            WebService.chargeForFollowConversation(participationType, new OptPollingResponseListener() {
                @Override
                public void onSuccess(String response) {
                    if (isAdded()) {
                        mContext.updateTransactionBalance("Follow Conversation");
                    }
                }

                @Override
                public void onFailure(String error) {
                }
            });
        }
    }

    /**
     * The menu of one message, built by showMessageMenu; the entry's id says what to do with the
     * message.
     */
    public static class MsgListMenuClickListener implements AdapterView.OnItemClickListener {

        public final MessageListFragment fragment;
        @Nullable
        public final Message mMsgItem;

        public MsgListMenuClickListener(MessageListFragment fragment, @Nullable Message mMsgItem) {
            this.fragment = fragment;
            this.mMsgItem = mMsgItem;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mMsgItem == null) return;
            MessageListAdapter adapter = fragment.getAdapter();
            switch ((int) id) {
                case MENU_COPY: {
                    // The reaction marker is not part of what was written.
                    String text = mMsgItem.getData() == null ? "" : mMsgItem.getData().replaceAll("\\[Flag:.]", "");
                    ClipboardManager clipboard = (ClipboardManager) fragment.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
                    }
                    break;
                }
                case MENU_FLAG:
                    fragment.showFlagDialog(this);
                    break;
                case MENU_SELECT:
                    if (adapter != null) {
                        adapter.toggleSelection(mMsgItem.getId(), mMsgItem);
                    }
                    break;
                case MENU_DELETE:
                    // Deleting one message takes the same confirmed path as deleting a selection.
                    if (adapter != null) {
                        if (!adapter.isInMultiSelectMode()) {
                            adapter.toggleSelection(mMsgItem.getId(), mMsgItem);
                        }
                        fragment.confirmDeleteSelected();
                    }
                    break;
                case MENU_CANCEL_SCHEDULED:
                    MessagingApp.getApplication().mExecutor.execute(new CancelScheduledMessagesTask(this));
                    break;
                default:
                    break;
            }
        }
    }
}
