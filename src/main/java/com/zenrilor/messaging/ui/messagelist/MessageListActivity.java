package com.zenrilor.messaging.ui.messagelist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.RowIdsParcelable;
import com.zenrilor.messaging.ui.meimembers.RecipientView;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The conversation screen. It works out which conversation its intent opens: a conversation of
 * the app's own store (launch), a thread of the system SMS/MMS store (launchLegacy, a
 * "conversation_id" extra from notifications, direct share or MainActivity), a list of
 * "addresses", or an sms:, smsto:, mms: or mmsto: URI. It shows the conversation's name, numbers
 * and picture in the toolbar and pages between the stream tab (when that preference is on) and
 * the message list, which is always the last page.
 */
@AndroidEntryPoint
public class MessageListActivity extends Hilt_MessageListActivity {

    /**
     * The conversation to open: a system thread id, or with EXTRA_LOCAL_CONVERSATION the id of a
     * conversation of the app's own store. Notifications and MainActivity use this key too.
     */
    private static final String EXTRA_CONVERSATION_ID = "conversation_id";
    /**
     * Set by launch: the conversation comes from the app's own store, with its title, numbers and
     * colour in the extras below.
     */
    private static final String EXTRA_LOCAL_CONVERSATION = "local_conversation";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PHONE_NUMBERS = "phone_numbers";
    private static final String EXTRA_COLOR = "color";
    /**
     * Recipients (String[]) of a thread to open or create, with an optional name for it.
     */
    private static final String EXTRA_ADDRESSES = "addresses";
    private static final String EXTRA_THREAD_NAME = "thread_name";
    /**
     * Text to put in the composer, as other SMS apps pass it.
     */
    private static final String EXTRA_SMS_BODY = "sms_body";

    private static final String EXTRA_ROW_ID = "row_id";
    private static final String EXTRA_SEARCH_QUERY = "search_query";
    private static final String EXTRA_HIGHLIGHT = "highlight";
    private static final String EXTRA_ROW_IDS = "row_ids";
    private static final String EXTRA_SHOW_KEYBOARD = "show_keyboard";
    private static final String EXTRA_IS_GROUP = "is_group";
    private static final String EXTRA_SCROLL_ROW_ID = "scroll_row_id";
    private static final String EXTRA_DRAFT_TEXT = "draft_text";
    /**
     * The poll whose follow-on conversation this is, and the user's part in it ("creator" or
     * "recipient"); -1 and "" for an ordinary conversation.
     */
    private static final String EXTRA_POLL_ID = "poll_id";
    private static final String EXTRA_PARTICIPATION_TYPE = "participation_type";

    // Set by MessageListActivity_ViewBinding. mToolbar, ballView and tokenContainer are declared
    // again here so the binding, which is outside the base class's package, can reach them; the
    // base class binds its own fields to the same views.
    View mRoot;
    Toolbar mToolbar;
    CATextView addressTextView;
    AvatarView profileImageView;
    BallView ballView;
    CATextView personNameText;
    LinearLayout tokenContainer;
    ViewPager mPager;
    ViewStub arcMenuViewStub;

    private MessageListPagerAdapter mPagerAdapter;

    /**
     * The conversation shown; a toolbar lookup that finishes after another conversation was
     * opened is dropped.
     */
    private long mConversationId = -1;

    /**
     * Opens a conversation of the app's own store. showKeyboard asks for the keyboard on arrival;
     * messageId and scrollRowId pick the message to scroll to (-1 for the newest), and draftText
     * goes into the composer.
     */
    public static void launch(Context context, com.zenrilor.messaging.database.model.Conversation conversation,
                              long messageId, String searchQuery, boolean highlight, RowIdsParcelable rowIds,
                              boolean showKeyboard, long scrollRowId, String draftText) {
        Intent intent = new Intent(context, MessageListActivity.class);
        intent.putExtra(EXTRA_LOCAL_CONVERSATION, true);
        intent.putExtra(EXTRA_CONVERSATION_ID, conversation.getId());
        intent.putExtra(EXTRA_TITLE, conversation.getTitle());
        intent.putExtra(EXTRA_PHONE_NUMBERS, conversation.getPhoneNumbers());
        intent.putExtra(EXTRA_COLOR, conversation.getColor());
        intent.putExtra(EXTRA_IS_GROUP, conversation.isGroup());
        putMessageExtras(intent, messageId, searchQuery, highlight, rowIds, showKeyboard);
        intent.putExtra(EXTRA_SCROLL_ROW_ID, scrollRowId);
        intent.putExtra(EXTRA_DRAFT_TEXT, draftText);
        context.startActivity(intent);
    }

    /**
     * Opens a thread of the system store. rowId is the message to start at (-1 for the newest);
     * with rowIds, the search results to step through, highlighted when highlight is set.
     */
    public static void launchLegacy(Context context, long threadId, long rowId, String searchQuery,
                                    boolean highlight, RowIdsParcelable rowIds, boolean showKeyboard,
                                    boolean isGroup, long scrollRowId, String draftText) {
        Intent intent = legacyIntent(context, threadId, rowId, searchQuery, highlight, rowIds, showKeyboard, isGroup);
        intent.putExtra(EXTRA_SCROLL_ROW_ID, scrollRowId);
        intent.putExtra(EXTRA_DRAFT_TEXT, draftText);
        context.startActivity(intent);
    }

    /**
     * Opens the follow-on conversation of a poll, a thread of the system store; pollId -1 with an
     * empty participationType opens an ordinary conversation.
     */
    public static void launchLegacy(Context context, long threadId, long rowId, String searchQuery,
                                    boolean highlight, RowIdsParcelable rowIds, boolean showKeyboard,
                                    boolean isGroup, int pollId, String participationType) {
        Intent intent = legacyIntent(context, threadId, rowId, searchQuery, highlight, rowIds, showKeyboard, isGroup);
        intent.putExtra(EXTRA_POLL_ID, pollId);
        intent.putExtra(EXTRA_PARTICIPATION_TYPE, participationType);
        context.startActivity(intent);
    }

    private static Intent legacyIntent(Context context, long threadId, long rowId, String searchQuery,
                                       boolean highlight, RowIdsParcelable rowIds, boolean showKeyboard,
                                       boolean isGroup) {
        Intent intent = new Intent(context, MessageListActivity.class);
        intent.putExtra(EXTRA_CONVERSATION_ID, threadId);
        intent.putExtra(EXTRA_IS_GROUP, isGroup);
        putMessageExtras(intent, rowId, searchQuery, highlight, rowIds, showKeyboard);
        return intent;
    }

    private static void putMessageExtras(Intent intent, long rowId, String searchQuery, boolean highlight,
                                         RowIdsParcelable rowIds, boolean showKeyboard) {
        intent.putExtra(EXTRA_ROW_ID, rowId);
        intent.putExtra(EXTRA_SEARCH_QUERY, searchQuery);
        intent.putExtra(EXTRA_HIGHLIGHT, highlight);
        intent.putExtra(EXTRA_ROW_IDS, rowIds);
        intent.putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView binds the toolbar views and the pager through the view binding.
        setContentView(R.layout.activity_message_list);
        showBackButton(true);
        openConversation(getIntent());
    }

    /**
     * A conversation opened while this screen is up (a notification brings it to the front)
     * replaces the pages of the one shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        removePages();
        openConversation(intent);
    }

    /**
     * The message list page: MessageListFragmentLegacy for a system thread, the fragment of
     * MessageListManager otherwise; null before a conversation is open.
     */
    public Fragment getFragment() {
        if (mPagerAdapter == null || mPagerAdapter.getCount() == 0) {
            return null;
        }
        int position = mPagerAdapter.getCount() - 1;
        // After a restore the pager shows the fragments the FragmentManager brought back, which
        // are not the adapter's own instances.
        Fragment shown = getSupportFragmentManager().findFragmentByTag(pageTag(position));
        return shown != null ? shown : mPagerAdapter.getItem(position);
    }

    /**
     * The tag FragmentPagerAdapter gives the fragment at a position of this pager.
     */
    private String pageTag(int position) {
        return "android:switcher:" + mPager.getId() + ":" + mPagerAdapter.getItemId(position);
    }

    /**
     * Takes the pages of the current conversation out of the FragmentManager, so a new adapter
     * does not find and reuse them by their tags.
     */
    private void removePages() {
        if (mPagerAdapter == null) {
            return;
        }
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            tags.add(pageTag(i));
        }
        // The old adapter detaches its pages first, then they are removed.
        mPager.setAdapter(null);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (String tag : tags) {
            Fragment page = fm.findFragmentByTag(tag);
            if (page != null) {
                transaction.remove(page);
            }
        }
        transaction.commitNowAllowingStateLoss();
        mPagerAdapter = null;
    }

    private void openConversation(Intent intent) {
        Uri data = intent.getData();
        long rowId = intent.getLongExtra(EXTRA_ROW_ID, -1L);
        String searchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY);
        boolean highlight = intent.getBooleanExtra(EXTRA_HIGHLIGHT, false);
        RowIdsParcelable rowIds = intent.getParcelableExtra(EXTRA_ROW_IDS);
        boolean showKeyboard = intent.getBooleanExtra(EXTRA_SHOW_KEYBOARD, false);
        boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
        long scrollRowId = intent.getLongExtra(EXTRA_SCROLL_ROW_ID, -1L);
        String draftText = draftTextOf(intent, data);
        // A shared picture or file arrives as the stream extra.
        Uri attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (intent.getBooleanExtra(EXTRA_LOCAL_CONVERSATION, false)) {
            com.zenrilor.messaging.database.model.Conversation conversation =
                    new com.zenrilor.messaging.database.model.Conversation();
            conversation.setId(intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L));
            conversation.setTitle(intent.getStringExtra(EXTRA_TITLE));
            conversation.setPhoneNumbers(intent.getStringExtra(EXTRA_PHONE_NUMBERS));
            conversation.setColor(intent.getIntExtra(EXTRA_COLOR, 0));
            mConversationId = conversation.getId();
            mPagerAdapter = new MessageListPagerAdapter(getSupportFragmentManager(), conversation, rowId,
                    searchQuery, highlight, rowIds, conversation.getPhoneNumbers(), attachment, scrollRowId, draftText);
            showPages();
            loadToolbar(false, conversation.getId(), conversation.getTitle(), null,
                    splitNumbers(conversation.getPhoneNumbers()), isGroup || conversation.isGroup());
            personNameText.setOnClickListener(null);
            return;
        }

        List<String> addresses = addressesOf(intent, data);
        long threadId;
        if (intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            threadId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L);
        } else if (!addresses.isEmpty()) {
            Set<String> recipients = new LinkedHashSet<>(addresses);
            threadId = Utils.getOrCreateThreadId(this, recipients);
        } else {
            threadId = -1L;
        }
        if (threadId < 0) {
            // Nothing this screen can show.
            finish();
            return;
        }

        String threadName = intent.getStringExtra(EXTRA_THREAD_NAME);
        mConversationId = threadId;
        String phoneNumbers = addresses.isEmpty() ? null : TextUtils.join(", ", addresses);
        mPagerAdapter = new MessageListPagerAdapter(getSupportFragmentManager(), threadId, rowId, searchQuery,
                highlight, rowIds, phoneNumbers, attachment, showKeyboard, scrollRowId, draftText);
        showPages();
        loadToolbar(true, threadId, null, threadName, addresses, isGroup || addresses.size() > 1);
        // The name in the toolbar opens the thread's recipients.
        personNameText.setOnClickListener(v -> startActivity(new Intent(this, RecipientView.class).putExtra("thread_id", mConversationId)));
    }

    private void showPages() {
        mPager.setAdapter(mPagerAdapter);
        // The message list is the last page, after the stream tab when that is shown.
        mPager.setCurrentItem(mPagerAdapter.getCount() - 1, false);
    }

    /**
     * The composer text an intent brings: a draft of launch or launchLegacy, the "sms_body" of
     * other SMS apps, shared text, or the body of an sms: URI ("smsto:123?body=hi").
     */
    private static String draftTextOf(Intent intent, Uri data) {
        String[] candidates = {
                intent.getStringExtra(EXTRA_DRAFT_TEXT),
                intent.getStringExtra(EXTRA_SMS_BODY),
                intent.getStringExtra(Intent.EXTRA_TEXT),
                bodyOf(data)
        };
        for (String candidate : candidates) {
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static String bodyOf(Uri data) {
        if (data == null || !isMessagingScheme(data)) {
            return null;
        }
        String part = data.getEncodedSchemeSpecificPart();
        if (part == null) {
            return null;
        }
        int query = part.indexOf('?');
        if (query == -1) {
            return null;
        }
        // An opaque URI has no query of its own, so the still encoded query is read from a
        // hierarchical copy, which decodes the value.
        return Uri.parse("sms://x?" + part.substring(query + 1)).getQueryParameter("body");
    }

    private static boolean isMessagingScheme(Uri data) {
        String scheme = data.getScheme();
        return scheme != null && (scheme.startsWith("sms") || scheme.startsWith("mms"));
    }

    /**
     * The recipients of the "addresses" extra, or of an sms:, smsto:, mms: or mmsto: URI, where
     * they are separated by ';' or ','.
     */
    private static List<String> addressesOf(Intent intent, Uri data) {
        String[] extra = intent.getStringArrayExtra(EXTRA_ADDRESSES);
        if (extra != null) {
            return cleanNumbers(Arrays.asList(extra));
        }
        if (data != null && isMessagingScheme(data)) {
            return cleanNumbers(Arrays.asList(Conversation.getRecipients(data).split("[;,]")));
        }
        return new ArrayList<>();
    }

    private static List<String> splitNumbers(String phoneNumbers) {
        if (TextUtils.isEmpty(phoneNumbers)) {
            return new ArrayList<>();
        }
        return cleanNumbers(Arrays.asList(phoneNumbers.split(",")));
    }

    /**
     * Trims the numbers and drops empty ones and repeats, keeping the order.
     */
    private static List<String> cleanNumbers(List<String> numbers) {
        Set<String> clean = new LinkedHashSet<>();
        for (String number : numbers) {
            if (number != null && !number.trim().isEmpty()) {
                clean.add(number.trim());
            }
        }
        return new ArrayList<>(clean);
    }

    /**
     * Shows what is known at once, then looks up the names and the picture off the main thread.
     * A system thread gets its recipients and name from the system store; threadName, when given,
     * becomes the thread's own name first.
     */
    private void loadToolbar(final boolean systemThread, final long conversationId, final String knownTitle,
                             final String threadName, final List<String> knownNumbers, final boolean isGroupHint) {
        String firstTitle = !TextUtils.isEmpty(threadName) ? threadName
                : !TextUtils.isEmpty(knownTitle) ? knownTitle : TextUtils.join(", ", knownNumbers);
        bindToolbar(firstTitle, TextUtils.join(", ", knownNumbers), null, null, isGroupHint);

        final Context appContext = getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            List<String> numbers = knownNumbers;
            String title = knownTitle;
            if (systemThread) {
                if (!TextUtils.isEmpty(threadName)) {
                    new ContactsDatabase(appContext).setThreadName(conversationId, threadName);
                }
                Conversation conversation = Conversation.get(appContext, conversationId, true);
                String[] recipients = conversation.getRecipients().getNumbers();
                if (recipients.length > 0) {
                    numbers = Arrays.asList(recipients);
                    title = conversation.getThreadName();
                }
                if (!TextUtils.isEmpty(threadName)) {
                    title = threadName;
                }
            }
            final boolean isGroup = isGroupHint || numbers.size() > 1;
            final Contact contact = !isGroup && numbers.size() == 1 ? Contact.get(numbers.get(0), true, true) : null;
            if (TextUtils.isEmpty(title)) {
                title = contact != null ? contact.getName() : TextUtils.join(", ", numbers);
            }
            final Drawable avatar = contact != null ? contact.getAvatar(appContext, null) : null;
            final String finalTitle = title;
            final String subtitle = TextUtils.join(", ", numbers);
            runOnUiThread(() -> {
                if (isDestroyed() || mConversationId != conversationId) {
                    return;
                }
                bindToolbar(finalTitle, subtitle, avatar, contact, isGroup);
            });
        });
    }

    /**
     * The subtitle shows the numbers only when the title is something else, such as a name.
     */
    private void bindToolbar(String title, String subtitle, Drawable avatar, Contact contact, boolean isGroup) {
        setTitle(title);
        personNameText.setText(title);
        if (TextUtils.isEmpty(subtitle) || subtitle.equals(title)) {
            addressTextView.setVisibility(View.GONE);
        } else {
            addressTextView.setText(subtitle);
            addressTextView.setVisibility(View.VISIBLE);
        }

        showProfileView(true);
        profileImageView.setImageDrawable(avatar);
        profileImageView.setContactName(title);
        if (contact == null || isGroup) {
            profileImageView.assignContactUri(null);
        } else if (contact.existsInDatabase()) {
            profileImageView.assignContactUri(contact.getUri());
            profileImageView.assignContactFromPhonePersonality(contact.getNumber());
        } else {
            profileImageView.assignContactFromPhone(contact.getNumber(), true);
        }
    }
}
