package com.zenrilor.messaging.ui.createmessage;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OnRecipientChanged;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.meimembers.MeiMembersActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.popupreply.PopupMessageAdapter;
import com.zenrilor.messaging.ui.popupreply.PopupMessageAdapter.PopupMessage;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.ComposeView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The new-message screen inside CreateMessageActivity: the recipients as contact chips (typed with
 * suggestions, or picked from the address book with the add button), the newest messages of the
 * conversation the chosen recipients already have, and the composer, which sends to them. It can
 * open prefilled from a share, an invite or an sms: intent (text, attachment and recipients);
 * content shared from a stream card earns credits once sent. After sending, the conversation opens
 * in MessageListActivity and this screen closes.
 */
@AndroidEntryPoint
public class CreateMessageFragment extends Hilt_CreateMessageFragment implements RecipientProvider,
        OnRecipientChanged, ComposeView.OnSendListener {

    public static String TAG = CreateMessageFragment.class.getSimpleName();

    // Argument keys, the same as the extras CreateMessageActivity reads them from.
    private static final String ARG_BODY = "sms_body";
    private static final String ARG_ATTACHMENT = "sms_attachment";
    private static final String ARG_RECIPIENT = "sms_recipient";
    private static final String ARG_IS_SHARED = "is_shared";
    private static final String ARG_SHARING_REWARD = "sharing_reward";

    private static final String STATE_INTENT_LOADED = "intent_loaded";


    /**
     * How many of the existing conversation's newest SMS are shown above the composer.
     */
    private static final int PREVIEW_MESSAGE_COUNT = 20;

    /**
     * Delay before the keyboard opens on the recipient field, once the screen has settled.
     */
    private static final long KEYBOARD_DELAY_MS = 500;

    @BindView(R.id.toText)
    CATextView toText;
    @BindView(R.id.addButton)
    ImageButton addButton;
    @BindView(R.id.aboveLayout)
    RelativeLayout aboveLayout;
    @BindView(R.id.scrollMembersView)
    ScrollView scrollView;
    @BindView(R.id.messageRecyclerView)
    RecyclerView messageRecyclerView;
    @BindView(R.id.message_container)
    ComposeView mComposeView;
    @BindView(R.id.rootView)
    RelativeLayout rootView;
    @BindView(R.id.compose_members)
    AutoCompleteContactView mMembers;

    private Unbinder unbinder;

    private String mBody;
    private Uri mAttachment;
    private String mRecipient;
    private boolean mIsShared;
    private double mSharingReward;

    /**
     * Set once the prefilled text, attachment and recipients went into the views, so a view made
     * again (or a restored screen) does not add them twice.
     */
    private boolean mIntentLoaded;

    private PopupMessageAdapter mMessageAdapter;

    /**
     * Counts the preview loads, so the result of an older one that finishes late is dropped.
     */
    private int mPreviewGeneration;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A new screen with what the launching intent carried: text, an attachment, recipients (one
     * or several separated by commas or semicolons), and whether the text was shared from a
     * stream card with the credits that sharing earns. Any of them may be null or unset.
     */
    public static CreateMessageFragment getInstance(String body, Uri uri, String recipient,
                                                    boolean isShared, double sharingReward) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_BODY, body);
        arguments.putParcelable(ARG_ATTACHMENT, uri);
        arguments.putString(ARG_RECIPIENT, recipient);
        arguments.putBoolean(ARG_IS_SHARED, isShared);
        arguments.putDouble(ARG_SHARING_REWARD, sharingReward);

        CreateMessageFragment fragment = new CreateMessageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mBody = arguments.getString(ARG_BODY);
            mAttachment = arguments.getParcelable(ARG_ATTACHMENT);
            mRecipient = arguments.getString(ARG_RECIPIENT);
            mIsShared = arguments.getBoolean(ARG_IS_SHARED, false);
            mSharingReward = arguments.getDouble(ARG_SHARING_REWARD, 0);
        }
        if (savedInstanceState != null) {
            mIntentLoaded = savedInstanceState.getBoolean(STATE_INTENT_LOADED, false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_INTENT_LOADED, mIntentLoaded);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contact field and the composer take their activity from their context, so they are
        // inflated with the activity itself rather than the fragment's wrapped context.
        View view = inflater.cloneInContext(mContext).inflate(R.layout.fragment_create_message, container, false);
        unbinder = ButterKnife.bind(this, view);

        mMembers.setOnItemChangedListener(this);

        mMessageAdapter = new PopupMessageAdapter(mContext, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        // The newest message sits right above the composer.
        layoutManager.setStackFromEnd(true);
        messageRecyclerView.setLayoutManager(layoutManager);
        messageRecyclerView.setAdapter(mMessageAdapter);
        messageRecyclerView.setVisibility(View.GONE);

        mComposeView.setActivityLauncher(this);
        mComposeView.setPermissionLauncher(this);
        mComposeView.setOnSendListener(this);
        mComposeView.setLabel("CreateMessage");
        mComposeView.setRecipientProvider(this);

        LiveViewManager.registerView(CAPreference.THEME, this, key ->
                addButton.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP));
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            rootView.setBackgroundColor(ThemeManager.getBackgroundColor());
            aboveLayout.setBackgroundColor(ThemeManager.getBackgroundColor());
            toText.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            mMessageAdapter.notifyDataSetChanged();
        });

        if (!mIntentLoaded) {
            mComposeView.loadMessageFromIntent(mBody, mAttachment);
            if (mIsShared) {
                Console.toastThemed(getString(R.string.share_credits, mSharingReward), true, Toast.LENGTH_LONG);
            }
        }
        if (mIsShared) {
            // The badge shows the balance the shared message adds to.
            mContext.showTokenBalance(true, true);
        }

        // Chips are sized to the field, so the prefilled recipients go in once it is laid out.
        mMembers.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mMembers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!mIntentLoaded) {
                    mIntentLoaded = true;
                    addIntentRecipients();
                }
                focusFirstEmptyField();
                onRecipientChanged();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        mPreviewGeneration++;
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * The add button opens the app's contact picker (MeiMembersActivity) for the numbers to add as
     * recipients.
     */
    @OnClick(R.id.addButton)
    void onViewClicked(View view) {
        if (view.getId() != R.id.addButton) {
            return;
        }
        startActivityForResult(new Intent(mContext, MeiMembersActivity.class), Constants.CONTACT_PICKER_RESULT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.CONTACT_PICKER_RESULT && resultCode == Constants.RESULT_CODE
                && data != null && mMembers != null) {
            for (String number : (List<String>) data.getSerializableExtra(Constants.PHONE)) {
                Contact contact = Contact.get(number, false, true);
                submitRecipient(contact.getName(), number, ContactHelper.getPhotoUri(mContext, contact.getUri()));
            }
        }
    }

    /**
     * The recipients the screen opened with, each as a chip named after its contact.
     */
    private void addIntentRecipients() {
        if (TextUtils.isEmpty(mRecipient)) {
            return;
        }
        for (String recipient : mRecipient.split("[,;]")) {
            String address = recipient.trim();
            if (address.isEmpty()) {
                continue;
            }
            Contact contact = Contact.get(PhoneNumberUtils.stripSeparators(address), false, true);
            Uri contactUri = contact.getUri();
            Uri photoUri = contactUri == null ? null
                    : Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            submitRecipient(contact.getName(), address, photoUri);
        }
    }

    /**
     * Adds a chip unless one for the same number is there already, and keeps the newest chip in
     * view.
     */
    private void submitRecipient(String name, String address, Uri photoUri) {
        for (DrawableRecipientChip chip : mMembers.getRecipients()) {
            String destination = chip.getEntry().getDestination();
            if (destination != null && (destination.equals(address) || PhoneNumberUtils.compare(destination, address))) {
                return;
            }
        }
        mMembers.submitItem(name, address, photoUri);
        scrollView.post(() -> {
            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        onRecipientChanged();
    }

    /**
     * Opens the keyboard where the user goes on: the message when recipients are set, otherwise
     * the recipient field.
     */
    private void focusFirstEmptyField() {
        final View target = getRecipientAddresses().length > 0 ? mComposeView.messageEditText : mMembers;
        mHandler.postDelayed(() -> {
            if (isAdded() && target != null) {
                KeyboardUtils.showAndFocus(mContext, target);
            }
        }, KEYBOARD_DELAY_MS);
    }

    /**
     * The recipients changed: the composer's message type follows them, and the messages of the
     * conversation they already have are shown.
     */
    @Override
    public void onRecipientChanged() {
        if (mComposeView == null) {
            return;
        }
        mComposeView.updateMessageType();
        loadThreadPreview(getRecipientAddresses());
    }

    /**
     * Finds the existing thread of exactly these recipients (none is created) and shows its newest
     * SMS; with no such thread the list is hidden.
     */
    private void loadThreadPreview(final String[] addresses) {
        final int generation = ++mPreviewGeneration;
        if (addresses.length == 0) {
            showThreadPreview(generation, Collections.emptyList());
            return;
        }
        final Context context = mContext.getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            long threadId;
            if (addresses.length == 1) {
                threadId = Utils.getThreadId(context, addresses[0]);
            } else {
                Long conversationId = DataSource.INSTANCE.findConversationId(context, TextUtils.join(", ", addresses));
                threadId = conversationId == null ? -1 : conversationId;
            }
            final List<PopupMessage> messages = threadId > 0
                    ? PopupMessageAdapter.loadMessages(context, threadId, PREVIEW_MESSAGE_COUNT)
                    : Collections.emptyList();
            mHandler.post(() -> showThreadPreview(generation, messages));
        });
    }

    private void showThreadPreview(int generation, List<PopupMessage> messages) {
        if (generation != mPreviewGeneration || messageRecyclerView == null) {
            return;
        }
        mMessageAdapter.setMessages(messages);
        messageRecyclerView.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
        if (!messages.isEmpty()) {
            messageRecyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Whether the composer holds no text (blank text counts as none).
     */
    public boolean isReplyTextEmpty() {
        if (mComposeView == null || mComposeView.messageEditText == null
                || mComposeView.messageEditText.getText() == null) {
            return true;
        }
        return TextUtils.isEmpty(mComposeView.messageEditText.getText().toString().trim());
    }

    /**
     * The chosen recipients' numbers (or emails), one per chip in chip order, with separators
     * removed; empty while the screen has no view.
     */
    @Override
    public String[] getRecipientAddresses() {
        if (mMembers == null) {
            return new String[0];
        }
        DrawableRecipientChip[] chips = mMembers.getRecipients();
        List<String> addresses = new ArrayList<>(chips.length);
        for (DrawableRecipientChip chip : chips) {
            String destination = chip.getEntry().getDestination();
            if (!TextUtils.isEmpty(destination)) {
                addresses.add(SmsHelper.isEmailAddress(destination) ? destination.trim()
                        : PhoneNumberUtils.stripSeparators(destination));
            }
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * The composer handed the message over for sending: shared content earns its credits, and the
     * conversation it went to opens in place of this screen.
     */
    @Override
    public void onSend(long threadId) {
        if (!isAdded()) {
            return;
        }
        if (mIsShared) {
            mContext.updateTransactionBalance("Shared message");
            mIsShared = false;
        }
        if (threadId <= 0) {
            return;
        }
        boolean isGroup = getRecipientAddresses().length > 1;
        KeyboardUtils.hide(mContext);
        MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, isGroup, -1, "");
        mContext.finish();
    }
}
