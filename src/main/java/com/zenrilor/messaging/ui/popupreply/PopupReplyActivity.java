package com.zenrilor.messaging.ui.popupreply;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.popupreply.PopupMessageAdapter.PopupMessage;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.ui.view.MALinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import dagger.hilt.android.AndroidEntryPoint;

import org.greenrobot.eventbus.EventBus;

/**
 * Quick reply popup shown over other apps when an SMS arrives (opened by
 * PopupNotificationHandler with the "thread_id" extra). It shows the sender and the newest
 * messages of the thread, and lets the user reply by SMS, mark the thread read or open the full
 * conversation. A new intent switches the popup to the thread it names. As a CAPopupActivity
 * (through its Hilt base) it floats in the dialog variant of the theme, closes on a touch outside
 * and on a drag off its left edge.
 */
@AndroidEntryPoint
public class PopupReplyActivity extends Hilt_PopupReplyActivity {

    /**
     * How many of the thread's newest SMS the popup lists.
     */
    private static final int MESSAGE_COUNT = 5;

    /**
     * The popup on screen. Held weakly, so a popup that is gone is not kept alive; dismiss reaches
     * it through this.
     */
    private static WeakReference<PopupReplyActivity> sShown;

    /**
     * Thread shown, or -1 before the first one is read. Read by dismiss from any thread.
     */
    private volatile long mThreadId = -1;
    private String[] mAddresses = new String[0];
    private boolean mIsGroup;

    private RecyclerView mMessageList;
    private PopupMessageAdapter mAdapter;
    private MAEmojiEditText mReplyText;
    private ImageButton mSendButton;

    /**
     * Closes the popup if it shows this thread, for example once the thread was read elsewhere.
     * Safe to call from any thread.
     */
    public static void dismiss(long threadId) {
        final PopupReplyActivity popup = sShown == null ? null : sShown.get();
        if (popup != null && popup.mThreadId == threadId) {
            popup.runOnUiThread(() -> {
                if (!popup.isFinishing()) {
                    popup.finish();
                }
            });
        }
    }

    /**
     * The popup base sets this layout as the content in its onCreate and tints its popup frame.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_popup_reply;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sShown = new WeakReference<>(this);

        MALinearLayout container = findViewById(R.id.popup);
        mMessageList = findViewById(R.id.popup_messages);
        mReplyText = findViewById(R.id.popup_reply_text);
        mSendButton = findViewById(R.id.popup_send);
        View markRead = findViewById(R.id.popup_mark_read);
        View openConversation = findViewById(R.id.popup_open_conversation);

        // A tap on a message opens it in the full conversation too.
        mAdapter = new PopupMessageAdapter(this, v -> openConversation());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The newest message sits at the bottom, next to the reply box.
        layoutManager.setStackFromEnd(true);
        mMessageList.setLayoutManager(layoutManager);
        mMessageList.setAdapter(mAdapter);

        mSendButton.setOnClickListener(v -> sendReply());
        mReplyText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendReply();
                return true;
            }
            return false;
        });
        mReplyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateSendButton();

        markRead.setOnClickListener(v -> {
            final Context context = getApplicationContext();
            final long threadId = mThreadId;
            if (threadId != -1) {
                MessagingApp.getApplication().mExecutor.execute(() -> markRead(context, threadId));
            }
            finish();
        });
        openConversation.setOnClickListener(v -> openConversation());

        LiveViewManager.registerView(CAPreference.THEME, this, key ->
                mSendButton.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP));
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            container.setBackgroundTint(ThemeManager.getBackgroundColor());
            mReplyText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            mReplyText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
            mAdapter.notifyDataSetChanged();
        });

        long threadId = getIntent().getLongExtra("thread_id", -1);
        if (threadId == -1) {
            // Nothing to reply to.
            finish();
            return;
        }
        showThread(threadId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        long threadId = intent.getLongExtra("thread_id", -1);
        if (threadId == -1) {
            return;
        }
        // A reply being typed belongs to the thread it was typed for.
        if (threadId != mThreadId) {
            mReplyText.setText("");
        }
        showThread(threadId);
    }

    @Override
    protected void onDestroy() {
        if (sShown != null && sShown.get() == this) {
            sShown = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the thread's recipients and newest messages off the main thread and shows them.
     */
    private void showThread(final long threadId) {
        mThreadId = threadId;
        final Context context = getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            Conversation conversation = Conversation.get(context, threadId, true);
            ContactList recipients = conversation.getRecipients();
            final String title = conversation.getThreadName();
            final String[] addresses = recipients.getNumbers();
            final Contact sender = recipients.size() == 1 ? recipients.get(0) : null;
            final List<PopupMessage> messages = PopupMessageAdapter.loadMessages(context, threadId, MESSAGE_COUNT);
            runOnUiThread(() -> {
                // A newer intent may have switched threads meanwhile.
                if (isDestroyed() || mThreadId != threadId) {
                    return;
                }
                mAddresses = addresses;
                mIsGroup = addresses.length > 1;
                setTitle(title);
                bindSender(sender);
                mAdapter.setMessages(messages);
                if (!messages.isEmpty()) {
                    mMessageList.scrollToPosition(messages.size() - 1);
                }
                updateSendButton();
            });
        });
    }

    /**
     * The toolbar picture: the sender's for a one-to-one thread, none for a group.
     */
    private void bindSender(Contact sender) {
        if (mProfileImage == null) {
            return;
        }
        if (sender == null) {
            showProfileView(false);
            return;
        }
        showProfileView(true);
        mProfileImage.setImageDrawable(sender.getAvatar(this, null));
        mProfileImage.setContactName(sender.getName());
        mProfileImage.assignContactUri(sender.getUri());
    }

    private void updateSendButton() {
        boolean canSend = mAddresses.length > 0 && mReplyText.getText() != null
                && !TextUtils.isEmpty(mReplyText.getText().toString().trim());
        mSendButton.setEnabled(canSend);
        mSendButton.setAlpha(canSend ? 1f : 0.5f);
    }

    /**
     * Sends the reply as an SMS to the thread's recipients, as the composer does: through the
     * android-smsmms Transaction, which files it in the system sent box, and into the app's
     * database once that is synced. Then marks the thread read and closes the popup.
     */
    private void sendReply() {
        final String body = mReplyText.getText() == null ? "" : mReplyText.getText().toString();
        if (TextUtils.isEmpty(body.trim()) || mAddresses.length == 0) {
            return;
        }
        final long threadId = mThreadId;
        final String[] addresses = mAddresses;
        final Context context = getApplicationContext();

        Transaction transaction = new Transaction(context, SmsHelper.getSendSettings(context));
        transaction.sendNewMessage(new Message(body, addresses), threadId, null, null);

        MessagingApp.getApplication().mExecutor.execute(() -> {
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                storeLocally(context, threadId, body, addresses);
            }
            markRead(context, threadId);
        });

        mReplyText.setText("");
        KeyboardUtils.hide(this, mReplyText);
        finish();
    }

    /**
     * Mirrors the sent reply into the app's database and tells the open lists. Call it off the
     * main thread.
     */
    private static void storeLocally(Context context, long threadId, String body, String[] addresses) {
        com.zenrilor.messaging.database.model.Message row = new com.zenrilor.messaging.database.model.Message();
        row.setConversationId(threadId);
        row.setType(com.zenrilor.messaging.database.model.Message.TYPE_SENDING);
        row.setData(body);
        row.setMimeType("text/plain");
        row.setTimestamp(System.currentTimeMillis());
        row.setRead(true);
        row.setSeen(true);
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(context, row, threadId, TextUtils.join(", ", addresses));
        EventBus.getDefault().postSticky(new UpdateMessageListEvent(threadId, body, com.zenrilor.messaging.database.model.Message.TYPE_SENT));
        EventBus.getDefault().postSticky(new UpdateConversationListEvent(threadId, body, true));
    }

    /**
     * Marks the thread read in the system store and the app's database, refreshes the
     * notifications and tells the conversation list. Database and provider work: call it off the
     * main thread.
     */
    private static void markRead(Context context, long threadId) {
        DataSource.INSTANCE.readConversation(context, threadId, true);
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            EventBus.getDefault().postSticky(new UpdateConversationListEvent(threadId, null, true));
        }
        NotificationManager.update(context);
    }

    private void openConversation() {
        if (mThreadId == -1) {
            return;
        }
        KeyboardUtils.hide(this, mReplyText);
        MessageListActivity.launchLegacy(this, mThreadId, -1, null, true, null, false, mIsGroup, -1, "");
        finish();
    }
}
