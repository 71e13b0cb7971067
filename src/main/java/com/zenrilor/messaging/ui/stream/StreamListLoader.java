package com.zenrilor.messaging.ui.stream;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.zenrilor.MessagingApp;
import com.zenrilor.databinding.FragmentStreamNewBinding;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Contact;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.interfaces.StreamResponseListener;
import com.zenrilor.messaging.interfaces.StreamResultsResponseListener;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.poll.models.PollItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Owns the stream fragment's card list: sets up the RecyclerView, loads the conversation's
 * messages that have stream cards (MessageLoadRunnable) and hands them to StreamListAdapter, and
 * makes cards for messages not yet processed, ten at a time, as a news card found from each
 * message's words (NewsDownloadRunnable).
 */
public class StreamListLoader {

    public static final String TAG = "StreamListLoader";

    /**
     * True while a MessageLoadRunnable is reading, so loads don't overlap.
     */
    public static volatile boolean running = false;

    /**
     * Messages taken per load-more batch.
     */
    private static final int BATCH_SIZE = 10;

    /**
     * Words of at least this length make up a message's news query; at most QUERY_WORDS of them.
     */
    private static final int MIN_QUERY_WORD_LENGTH = 4;
    private static final int QUERY_WORDS = 3;

    public final FragmentStreamNewBinding binding;

    /**
     * Null until initRecycler has run.
     */
    public LinearLayoutManager manager;

    public volatile boolean isLoading = false;

    /**
     * Counts of the current batch: messages handed out, messages whose card search has ended, and
     * those that got a card. StreamCardsHandler waits until the second reaches the first.
     */
    public volatile int messagesProcessed = 0;
    public volatile int messagesProcessedWithResults = 0;
    public volatile int messagesProcessedWithSuccessResults = 0;

    /**
     * Rows of the last loaded cursor.
     */
    public volatile int messageLoadedCount = 0;

    /**
     * The conversation's contacts by number and by name; null until the first load looks them up.
     */
    public Map<String, Contact> contactMap;
    public Map<String, Contact> contactByNameMap;

    public ArrayList<PollItem> pollItemsArrayList = new ArrayList<>();

    private final StreamListFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StreamListAdapter adapter;
    private boolean scrollToNewestOnLoad = true;

    /**
     * Told when the next message of a batch may be handed out.
     */
    public interface MyHandler {
        void onDone();
    }

    /**
     * One news search for a message: the feed url, the card the result goes into and who is told.
     */
    public static class GetRequestWork {
        public final Context mContext;
        public final String url;
        public RichCard richCard;
        public final StreamResponseListener callback;

        public GetRequestWork(Context context, String url, RichCard richCard, StreamResponseListener callback) {
            this.mContext = context;
            this.url = url;
            this.richCard = richCard;
            this.callback = callback;
        }
    }

    public StreamListLoader(StreamListFragment fragment, FragmentStreamNewBinding binding) {
        this.fragment = fragment;
        this.binding = binding;
    }

    /**
     * Null once the fragment is detached.
     */
    public FragmentActivity getActivity() {
        return fragment.getActivity();
    }

    public StreamInstanceManager getArgManager() {
        return fragment.getArgManager();
    }

    /**
     * Null until the first load has finished.
     */
    public StreamListAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<PollItem> getPollItemsArrayList() {
        return pollItemsArrayList;
    }

    public void setPollItemsArrayList(ArrayList<PollItem> pollItemsArrayList) {
        this.pollItemsArrayList = pollItemsArrayList;
    }

    /**
     * Stacks from the end like a chat, and loads more once the first row comes into view.
     */
    public void initRecycler() {
        if (manager != null && binding.messageList.getLayoutManager() == manager) {
            return;
        }
        manager = new LinearLayoutManager(getActivity());
        manager.setStackFromEnd(true);
        binding.messageList.setLayoutManager(manager);
        binding.messageList.addOnScrollListener(new LoadMoreScrollListener(this));
    }

    public void loadMessages() {
        loadMessages(true);
    }

    /**
     * Reads the messages with cards on the app executor; a load already running makes this do
     * nothing. scrollToNewest moves a list already shown to its end once the rows are in; the
     * first load always opens there.
     */
    public void loadMessages(boolean scrollToNewest) {
        if (getActivity() == null || running) {
            return;
        }
        running = true;
        scrollToNewestOnLoad = scrollToNewest;
        MessagingApp.getApplication().mExecutor.execute(new MessageLoadRunnable(this, mainHandler));
    }

    /**
     * Shows the cursor on the main thread: a new adapter the first time, then the adapter takes
     * the new rows. A cursor that arrives after the view is gone is closed.
     */
    public void setMessages(Cursor cursor, Map<String, Contact> contactMap, Map<String, Contact> contactByNameMap) {
        this.contactMap = contactMap;
        this.contactByNameMap = contactByNameMap;
        if (!fragment.isAdded() || fragment.getView() == null) {
            cursor.close();
            return;
        }
        if (manager == null) {
            initRecycler();
        }
        boolean scroll = scrollToNewestOnLoad;
        if (adapter == null) {
            adapter = new StreamListAdapter(cursor, fragment);
            adapter.setHasStableIds(true);
            binding.messageList.setAdapter(adapter);
            scroll = true;
        } else {
            adapter.addMessage(binding.messageList, cursor);
        }
        if (scroll && adapter.getItemCount() > 0) {
            manager.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Makes cards for the next batch of unprocessed messages, then reloads the list. Runs on the
     * calling thread, which must not be the main thread. With nothing left it only stops the
     * spinner.
     */
    public void loadMore() {
        FragmentActivity activity = getActivity();
        if (activity == null || isLoading) {
            return;
        }
        isLoading = true;
        resetCounters();
        Cursor messages = DataSource.INSTANCE.getAllNonProcessedMessages(activity, getArgManager().getConversationId(), BATCH_SIZE);
        if (messages.getCount() > 0) {
            fetchStreamCards(messages, new StreamListLoadMoreListener(this, messages));
        } else {
            messages.close();
            isLoading = false;
            activity.runOnUiThread(() -> {
                binding.swipeToRefresh.setRefreshing(false);
                ViewUtil.hideViews(binding.progressOptimization);
            });
        }
    }

    /**
     * Like loadMore but without any spinner, to have the following batch ready; isLoading is left
     * as it is.
     */
    public void loadMoreInSilent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Cursor messages = DataSource.INSTANCE.getAllNonProcessedMessages(activity, getArgManager().getConversationId(), BATCH_SIZE);
        if (messages.getCount() > 0) {
            fetchStreamCards(messages, new StreamListLoadMoreInSilentListener(this, messages));
        } else {
            messages.close();
        }
    }

    /**
     * Hands the cursor's rows to myFunction one by one, from the first; listener is told once
     * every row's search has ended.
     */
    public void fetchStreamCards(Cursor messages, StreamResultsResponseListener listener) {
        messages.moveToPosition(-1);
        new StreamCardsHandler(this, messages, listener).onDone();
    }

    /**
     * Starts the card search of one message and lets the handler go on at once. The result is
     * stored on the message (an empty list marks it processed without cards) and counted.
     */
    public void myFunction(MyHandler handler, Message message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        final long messageId = message.getId();
        synchronized (this) {
            messagesProcessed++;
        }
        String query = newsQuery(message.getData());
        if (query.isEmpty()) {
            storeResult(context, messageId, null);
        } else {
            RichCard card = new RichCard();
            card.setRichCardType("google_news");
            card.setQuery(query);
            card.setSuccess(false);
            String url = context.getString(R.string.stream_news_feed_url, Uri.encode(query));
            GetRequestWork work = new GetRequestWork(context, url, card,
                    result -> storeResult(context, messageId, result));
            MessagingApp.getApplication().mExecutor.execute(new NewsDownloadRunnable(work));
        }
        handler.onDone();
    }

    /**
     * The conversation's numbers with the contact of each, matched however the number is
     * written; numbers with no contact are left out.
     */
    public Map<String, Contact> fillMapByNumber(String numbers, List<Contact> contacts) {
        Map<String, Contact> map = new HashMap<>();
        for (String number : splitList(numbers)) {
            for (Contact contact : contacts) {
                if (contact.getPhoneNumber() != null && PhoneNumberUtils.compare(number, contact.getPhoneNumber())) {
                    map.put(number, contact);
                    break;
                }
            }
        }
        return map;
    }

    /**
     * The names of the conversation title with the contact of each name; names with no contact
     * are left out.
     */
    public Map<String, Contact> fillMapByName(String title, List<Contact> contacts) {
        Map<String, Contact> map = new HashMap<>();
        for (String name : splitList(title)) {
            for (Contact contact : contacts) {
                if (name.equalsIgnoreCase(contact.getName())) {
                    map.put(name, contact);
                    break;
                }
            }
        }
        return map;
    }

    private void storeResult(Context context, long messageId, RichCard card) {
        ArrayList<RichCard> cards = new ArrayList<>();
        if (card != null && card.isSuccess()) {
            cards.add(card);
        }
        DataSource.INSTANCE.updateStreamCards(context, messageId, cards.isEmpty() ? "" : new Gson().toJson(cards));
        synchronized (this) {
            messagesProcessedWithResults++;
            if (!cards.isEmpty()) {
                messagesProcessedWithSuccessResults++;
            }
        }
    }

    private synchronized void resetCounters() {
        messagesProcessed = 0;
        messagesProcessedWithResults = 0;
        messagesProcessedWithSuccessResults = 0;
    }

    /**
     * The first words of at least four letters or digits, e.g. "Did you see the game last night?"
     * gives "game last night"; "" when there are none.
     */
    static String newsQuery(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        List<String> words = new ArrayList<>();
        for (String word : text.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= MIN_QUERY_WORD_LENGTH) {
                words.add(word.toLowerCase(Locale.ROOT));
                if (words.size() == QUERY_WORDS) {
                    break;
                }
            }
        }
        return TextUtils.join(" ", words);
    }

    /**
     * "a, b" gives [a, b]; null or blank gives none.
     */
    private static List<String> splitList(String joined) {
        List<String> parts = new ArrayList<>();
        if (joined == null) {
            return parts;
        }
        for (String part : joined.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return parts;
    }
}
