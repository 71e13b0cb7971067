/*
 * Runs a two-part search from one text field: messages are searched through the platform MmsSms
 * search URI with an AsyncQueryHandler, and contacts through a CursorLoader on the phone filter
 * URI, using only the text after the last comma. Typing is debounced by a Timer, while the
 * keyboard search action runs the search at once. Results fill two RecyclerViews, and
 * showEmptyState decides which sections are visible and how they share the ConstraintLayout. The
 * sort button cycles a stored preference through three modes and reruns the search; the
 * message-result listener reads that preference to order the cursor. onCreate must run before
 * onCreateView, because the contacts adapter and layout manager built there are attached in
 * onCreateView.
 */
package com.zenrilor.messaging.ui.search;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.RowIdsParcelable;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.meimembers.MeiMembersAdapter;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.ui.view.MessageListRecyclerView;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SearchFragment extends CAFragment implements RecyclerCursorAdapter.ItemClickListener<SearchData>,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Sort modes stored under SEARCH_SORT_PREFERENCE. onSortButtonClick cycles 0 → 1 → 2 → 0, and
     * the query listener chooses the cursor ordering from the stored value. A stored value
     * matching none of the three leaves the adapter's cursor unchanged.
     */
    public static int SORT_DATE_DESC = 0;
    public static int SORT_DATE_ASC = 1;
    public static int SORT_BY_THREAD_ID=2;

    @BindView(R.id.empty_state)
    View mEmptyState;

    @BindView(R.id.contacts_label)
    CATextView contactsLabel;

    @BindView(R.id.text_conversations_label)
    CATextView conversationLabel;

    @BindView(R.id.contacts_recycler_view)
    RecyclerView contactsRecyclerView;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.sort_button)
    ImageButton sortButton;

    Unbinder unbinder;

    private Permissions permissions;

    /**
     * Looks up the label mapped to the changed contact and sets it to name and number; contacts
     * with no entry in mContactMap are ignored. It is registered in query() and removed in onStop.
     */
    Contact.UpdateListener mContactListener = (contact) -> {
        CATextView view = this.mContactMap.get(contact);

        if(view != null)
            view.setText(contact.getNameAndNumber());
    };

    private MeiMembersAdapter meiMembersAdapter;

    private HashMap<Contact, CATextView> mContactMap = new HashMap<>();

    /**
     * Contacts filter text, empty by default; onCreateLoader appends it, URI-encoded, to the phone
     * filter URI.
     */
    private String cursorFilter = "";

    /**
     * Kept as a field because MyAsyncQueryHandler holds its listener only through a WeakReference;
     * this strong reference keeps the callback reachable while the fragment lives.
     */
    private MyAsyncQueryHandler.AsyncQueryListener mAsyncqueryListener;
    private LinearLayoutManager mLayoutManager;
    /**
     * Static, so every instance of the fragment shares it; each onCreateView replaces it with a
     * new adapter.
     */
    private static SearchAdapter mAdapter;
    private MessageListRecyclerView mRecyclerView;

    private MAEditText mQuery;

    @BindView(R.id.empty_state_icon)
    ImageView mEmptyStateIcon;

    @BindView(R.id.empty_state_text)
    CATextView mEmptyStateText;

    private LinearLayoutManager mLayoutManagerContacts;

    private Timer timer;

    /**
     * Static search text, set before each query(); it is passed to the adapter through setQuery
     * and to MessageListActivity when a result is clicked.
     */
    private static String mSearchString;

    /**
     * Scroll position for the contacts list; onLoadFinished scrolls to it once and then resets it
     * to 0.
     */
    private int mPosition;

    private Cursor mCursor;

    /**
     * Stores the filter and restarts the contacts loader, so onCreateLoader builds a new URI from
     * it and the previous loader's results are dropped.
     */
    public void setQueryFilter(String filter){
        cursorFilter=filter;
        initLoaderManager();
    }

    private void initLoaderManager()
    {
        // Id 2 is the only loader id that onCreateLoader and onLoadFinished handle; onCreateLoader
        // returns null for any other id.
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        final String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        if (id == 2) {

            // Uri.encode escapes reserved characters, so a filter such as "+1 555" is appended as
            // "%2B1%20555". Rows come back sorted by display name.
            Uri baseUri = Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    Uri.encode(cursorFilter));

            return new CursorLoader(mContext,
                    baseUri,
                    projection,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        }

        return null;
    }

    /**
     * Selection used by onCreate to read MeiUserContentProvider rows, excluding those whose userID
     * is -1.
     */
    public static String getCursorSelection(){
        return  "userID != -1";

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (loader.getId() == 2) {

            if (meiMembersAdapter != null) {
                meiMembersAdapter.changeCursor(cursor);

                if (mPosition != 0) {
                    // Clamps the saved position to the last row: with mPosition 10 and 4 rows it
                    // scrolls to index 3.
                    contactsRecyclerView.scrollToPosition(Math.min(mPosition, cursor.getCount() - 1));
                    mPosition = 0;
                }
            }

            // When no contacts match, the list is attached again to the same layout manager and
            // adapter.
            if(cursor == null || cursor.getCount() <= 0) {
                mEmptyStateIcon.setColorFilter(getResources().getColor(com.zenrilor.messages.improved.R.color.theme_light_text_primary));

                contactsRecyclerView.setHasFixedSize(true);
                contactsRecyclerView.setLayoutManager(mLayoutManagerContacts);
                contactsRecyclerView.setAdapter(meiMembersAdapter);
            }


            // Each flag being true shows that section: the first is true only when contact rows
            // exist, the second when the message adapter has items.
            showEmptyState((cursor != null && cursor.getCount() > 0), (mRecyclerView.getAdapter().getItemCount() > 0));
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (meiMembersAdapter != null) {

            if (loader.getId() == 2) {

                // Drops the adapter's cursor so it no longer reads from the reset loader's data.
                meiMembersAdapter.changeCursor(null);
            }

        }

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receives message-search results. AsyncQueryHandler delivers onQueryComplete on the
        // thread that created the handler, and query() runs on the main thread, so UI work here is
        // on the main thread.
        mAsyncqueryListener = cursor -> {

            if (cursor != null){

                if( cursor.getCount() > 0){
                    // SORT_DATE_DESC passes false to getCursorSortedImproved and SORT_DATE_ASC
                    // passes true; SORT_BY_THREAD_ID keeps the provider's order. The preference is
                    // read again for each branch.
                    if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_DESC){
                        Cursor sortedCursor = SmsHelper.getCursorSortedImproved(cursor, false);
                        mAdapter.changeCursor(sortedCursor);
                    } else if (CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_ASC){
                        Cursor sortedCursor = SmsHelper.getCursorSortedImproved(cursor, true);
                        mAdapter.changeCursor(sortedCursor);
                    }else if (CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_BY_THREAD_ID){
                         mAdapter.changeCursor(cursor);
                    }
                    mAdapter.setQuery(mSearchString);
                    showProgressbar(false);
                    // Here the contacts flag comes from the contacts adapter's item count, not
                    // from a cursor.
                    showEmptyState((contactsRecyclerView.getAdapter().getItemCount() > 0), (mRecyclerView.getAdapter().getItemCount() > 0));
                } else{
                    showProgressbar(false);
                    // "No results" appears only when the contacts list is also empty; otherwise
                    // the contact matches stay on screen.
                    if(contactsRecyclerView.getAdapter().getItemCount() <= 0){
                        showNotResult();
                    }
                    // The empty cursor is closed here because it is never handed to the adapter.
                    mAdapter.notifyItemRangeRemoved(0,mAdapter.getCount());
                    mAdapter.changeCursor(null);
                    cursor.close();
                }

            } else {

                showProgressbar(false);
                if(contactsRecyclerView.getAdapter().getItemCount() <= 0){
                    showNotResult();
                }
            }
        };


        // Reads the app-user rows once, at creation; the formatted values collected below are the
        // set handed to MeiMembersAdapter.
        final String[] projection = new String[] {"_id", "userID", "name"};

        Cursor cursor = mContext.getContentResolver().query(
                MeiUserContentProvider.CONTENT_URI,
                projection,
                getCursorSelection(),
                null,
                "name ASC");


        HashSet<String> meiContacts = new HashSet<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Index 1 is userID and index 2 is name, per the projection. The -1 check repeats
                // the selection's filter, and the name column's value goes through
                // getFormattedPhoneNumber.
                if(cursor.getLong(1) != -1)
                    meiContacts.add(Utils.getFormattedPhoneNumber(cursor.getString(2), mContext));
            } while (cursor.moveToNext());
        }

        if (cursor != null)
                cursor.close();

        meiMembersAdapter = new MeiMembersAdapter(mContext, meiContacts);
        meiMembersAdapter.setItemClickListener(new RecyclerCursorAdapter.ItemClickListener<Contact>() {
            @Override
            public void onItemClick(Contact chat, View view) {

                // Opening a conversation needs SMS read permission. Without it, a snackbar offers
                // the request and nothing is opened.
                if (!permissions.hasPermissionsToReadSMS()) {
                    askGrantSMSPermissions();
                    return;
                }

                // Finds the thread for the contact's number or creates one, then opens the message
                // list with row id -1, no row set and an empty final string.
                final long threadId = Utils.getOrCreateThreadId(mContext, chat.getNumber());

                MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, false, -1, "");

            }

            @Override
            public void onItemLongClick(Contact item, View view) {

            }
        });

        // Shared by the contacts list setup in onCreateView and the re-attach in onLoadFinished.
        mLayoutManagerContacts = new LinearLayoutManager(mContext);

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        unbinder = ButterKnife.bind(this, view);

        // Shows the drawable that onSortButtonClick would set for the same stored mode, so the
        // icon matches the current mode after recreation.
        if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_DESC){
            sortButton.setImageResource(R.drawable.animated_sort_date_desc_to_asc);

        } else if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_ASC){
            sortButton.setImageResource(R.drawable.animated_sort_date_asc_to_thread);

        } else if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_BY_THREAD_ID){
            sortButton.setImageResource(R.drawable.animated_sort_thread_to_date_desc);

        }

        // Each setImageResource loads a new drawable, so the tint is applied again after every
        // icon change.
        sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        // On theme change the spinner is tinted again; the null check covers a call arriving after
        // the views are unbound.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            if (progressBar != null)
                progressBar.getIndeterminateDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        });

        // The spinner stays hidden until query() starts a search.
        showProgressbar(false);


        mQuery = view.findViewById(R.id.search_query);

        mQuery.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending timer, so only the last edit's search runs.
                // Typing "abc" quickly schedules three timers, and only the one created after 'c'
                // fires, 800 ms later.
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable finalEditable) {
                // Debounce: run the search once typing has paused
                timer = new Timer();
                timer.schedule(new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        // TimerTask runs on the Timer's background thread, so the search and the
                        // loader restart are posted to the UI thread.
                        mContext.runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {

                                mSearchString = finalEditable.toString();
                                query();
                                mQuery.clearFocus();


                                // The contacts filter uses only the text after the last comma,
                                // with one leading space removed. "Ann, Bob" splits to ["Ann", "
                                // Bob"] and filters on "Bob". "Ann," splits to ["Ann"] because
                                // split drops trailing empty strings. "," gives an empty array,
                                // hence the length check. Empty text leaves the contact filter
                                // unchanged on this path.
                                String[] splited = finalEditable.toString().split(",");
                                String lastNumber = splited.length > 0 ? splited[splited.length - 1] : "";

                                if(!lastNumber.isEmpty()) {

                                    if (lastNumber.startsWith(" ")) {
                                        String filter = lastNumber.substring(1);
                                        setQueryFilter(filter);
                                    } else {
                                        setQueryFilter(lastNumber);
                                    }
                                }
                            }
                        });
                    }

                }, 800);
            }
        });

        // The search key runs the search at once. Unlike the debounced path, an empty last token
        // here resets the contact filter to "".
        mQuery.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                mSearchString = mQuery.getText().toString();
                query();
                mQuery.clearFocus();

                String[] splited = mSearchString.split(",");

                String lastNumber = splited.length > 0 ? splited[splited.length - 1] : "";
                if(lastNumber.isEmpty())
                    setQueryFilter("");
                else if(lastNumber.startsWith(" ")){
                    setQueryFilter(lastNumber.substring(1));
                }
                else
                    setQueryFilter(lastNumber);

                KeyboardUtils.hide(mContext, mQuery);

                return true;
            }

            return false;
        });

        mLayoutManager = new LinearLayoutManager(mContext);

        // A new adapter is built for each view, and this fragment receives its item clicks.
        mAdapter = new SearchAdapter(mContext);
        mAdapter.setItemClickListener(this);

        mRecyclerView = view.findViewById(R.id.search_list);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        permissions=new Permissions(getActivity());

        // Both branches attach the same adapter. Without contacts permission, the contacts section
        // is also hidden through showEmptyState(false, ...).
        if( permissions.hasPermissionsToReadContacts() ){
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManagerContacts);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
        }else{
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManagerContacts);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
            showEmptyState(false, (mRecyclerView.getAdapter().getItemCount() > 0));
        }

        // Posted to run on the main thread 50 ms later, after onCreateView has returned the view.
        new Handler().postDelayed(() -> {
            KeyboardUtils.showAndFocus(mContext, mQuery);

        }, 50);

        return view;
    }

    /**
     * Shows the spinner and hides every section, then either resets for empty text or starts an
     * asynchronous search with the text as the "pattern" parameter; results arrive in
     * mAsyncqueryListener.
     */
    private void query() {
        showProgressbar(true);
        showEmptyState(false, false);

        // Registered on each query and removed in onStop.
        Contact.addListener(mContactListener);

        Uri uri = Telephony.MmsSms.SEARCH_URI.buildUpon()
                .appendQueryParameter("pattern",  mSearchString)
                .build();

        // For empty text no search is run: the spinner is hidden, the initial hint is shown and
        // the adapter's cursor is cleared.
        if(mSearchString.isEmpty()){
            showProgressbar(false);
            showFirstEmptyState();
            mAdapter.notifyItemRangeRemoved(0,mAdapter.getCount());
            mAdapter.changeCursor(null);

            return;
        }

        // A new handler is created per call, with token 0, no cookie, and null projection,
        // selection and sort order, so the provider's defaults apply.
        new MyAsyncQueryHandler(mAsyncqueryListener,
                MessagingApp.getApplication().getContentResolver())
                .startQuery(0, null, uri, null, null, null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with Contact.addListener in query().
        Contact.removeListener(mContactListener);
    }

    /**
     * Collects the row ids of every search hit in the clicked item's thread. Three hits in one
     * thread give three ids, passed as a RowIdsParcelable; a single hit passes null.
     */
    @Override
    public void onItemClick(SearchData item, View view) {
        Set<Long> rows = new HashSet<>();

        // mCursor is refreshed from the adapter's current cursor on each click.
        if (mAdapter != null) {
            mCursor = mAdapter.getCursor();
        }

        try {
            // Walks the adapter's whole cursor from the first row, which moves that cursor's
            // position. Any exception while reading is printed, and the launch still uses the ids
            // collected so far.
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    SearchData data = new SearchData(mCursor);
                    if (data.threadId == item.threadId) {
                        rows.add(data.rowId);
                    }
                }  while(mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rows.size() > 1) {
            MessageListActivity.launchLegacy(mContext, item.threadId, item.rowId, mSearchString, true, new RowIdsParcelable(rows), false, false, -1, "");
        } else {
            MessageListActivity.launchLegacy(mContext, item.threadId, item.rowId, mSearchString, true, null, false, false, -1, "");
        }

    }

    @Override
    public void onItemLongClick(SearchData item, View view) {

    }


    /**
     * INVISIBLE keeps the bar's layout space, unlike GONE.
     */
    private void showProgressbar(boolean show) {
        if (progressBar == null)
            return;

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    private void showNotResult(){
        // Skipped when the fragment is detached, since the method reads resources and bound views.
        if ((getActivity()==null) || !this.isAdded()) {
            return;
        }

        mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
        mEmptyStateText.setText(R.string.hint_no_messages_found);
        mEmptyState.setVisibility(View.VISIBLE);
        showEmptyState(false, false);
    }

    /**
     * Hint shown for empty search text, as opposed to the "no messages found" text used after a
     * search.
     */
    private void showFirstEmptyState(){
        mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
        mEmptyStateText.setText(R.string.hint_no_messages_searching);
        showEmptyState(false, false);
    }

    /**
     * Each flag being true means that section has items. Both true shows both lists, with contacts
     * sized between the two labels; contacts only, or messages only, stretches that list to the
     * parent's bottom; neither shows only the empty-state view. Returns early once the views are
     * unbound.
     */
    private void showEmptyState(boolean isContactEmptyState, boolean isMessageListEmptyState) {

        if (mEmptyState == null)
            return;

        if(isContactEmptyState && isMessageListEmptyState ){
            mEmptyState.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            contactsLabel.setVisibility(View.VISIBLE);
            contactsRecyclerView.setVisibility(View.VISIBLE);
            conversationLabel.setVisibility(View.VISIBLE);

            // Height 0 is MATCH_CONSTRAINT, so the constraints set below size the list. New params
            // replace the old ones entirely, so every constraint the list needs must be set here.
            ConstraintLayout.LayoutParams contacts = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    0
            );

            contacts.topToBottom = R.id.contacts_label;
            contacts.matchConstraintPercentHeight = .43f;
            contacts.startToStart = ConstraintSet.PARENT_ID;
            contacts.endToEnd = ConstraintSet.PARENT_ID;
            contacts.bottomToTop = R.id.text_conversations_label;
            contacts.matchConstraintMaxHeight = ConstraintLayout.LayoutParams.WRAP_CONTENT;

            contactsRecyclerView.setLayoutParams(contacts);

            ConstraintLayout.LayoutParams conversations = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    0
            );

            conversations.topToBottom = R.id.text_conversations_label;
            conversations.startToStart = ConstraintSet.PARENT_ID;
            conversations.endToEnd = ConstraintSet.PARENT_ID;
            conversations.bottomToBottom = ConstraintSet.PARENT_ID;

            mRecyclerView.setLayoutParams(conversations);

        }else if(isContactEmptyState && !isMessageListEmptyState ){
            mEmptyState.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            contactsLabel.setVisibility(View.VISIBLE);
            contactsRecyclerView.setVisibility(View.VISIBLE);
            conversationLabel.setVisibility(View.GONE);

            ConstraintLayout.LayoutParams contacts = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    0
            );

            contacts.topToBottom = R.id.contacts_label;
            contacts.startToStart = ConstraintSet.PARENT_ID;
            contacts.endToEnd = ConstraintSet.PARENT_ID;
            contacts.bottomToBottom = ConstraintSet.PARENT_ID;
            contacts.matchConstraintPercentHeight = 1;

            contactsRecyclerView.setLayoutParams(contacts);

        }else if(!isContactEmptyState && isMessageListEmptyState){
            mEmptyState.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            contactsLabel.setVisibility(View.GONE);
            contactsRecyclerView.setVisibility(View.GONE);
            conversationLabel.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams conversations = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    0
            );

            conversations.topToBottom = R.id.text_conversations_label;
            conversations.startToStart = ConstraintSet.PARENT_ID;
            conversations.endToEnd = ConstraintSet.PARENT_ID;
            conversations.bottomToBottom = ConstraintSet.PARENT_ID;
            conversations.matchConstraintPercentHeight = 1;

            mRecyclerView.setLayoutParams(conversations);

        }else{
            mEmptyState.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            contactsLabel.setVisibility(View.GONE);
            contactsRecyclerView.setVisibility(View.GONE);
            conversationLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Delivers query results to a listener held through a WeakReference. If the listener has been
     * collected, the cursor is closed so it is not left open.
     */
    public static class MyAsyncQueryHandler extends AsyncQueryHandler {

        private WeakReference<AsyncQueryListener> mListener;

        public interface AsyncQueryListener {
            void onQueryComplete(Cursor cursor);
        }

        public MyAsyncQueryHandler(AsyncQueryListener listener, ContentResolver cr) {
            super(cr);
            mListener = new WeakReference<>(listener);
        }

        /**
         * AsyncQueryHandler calls this on the thread that created the handler.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            AsyncQueryListener listener = mListener.get();
            if (listener != null) {
                listener.onQueryComplete(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer stops a pending debounced search from running after the views are
        // unbound.
        if (timer != null) {
            timer.cancel();
        }
        unbinder.unbind();
    }

    /**
     * Advances the stored mode DESC → ASC → THREAD → DESC, swaps and animates the icon, shows a
     * 5-second snackbar naming the new mode, then reruns the search with the current text. getView
     * must be non-null, or requireNonNull throws.
     */
    @OnClick(R.id.sort_button)
    public void onSortButtonClick(){

        if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_DESC){
            sortButton.setImageResource(R.drawable.animated_sort_date_desc_to_asc);
            sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            animateIcon();
            CAPreferences.setInt(CAPreference.SEARCH_SORT_PREFERENCE, SORT_DATE_ASC);
            Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), getString(R.string.sort_by_date_asc), (int) TimeUnit.SECONDS.toMillis(5L));
            snackbar.setAction(getString(R.string.action), null);
            snackbar.show();
            startQuery();

        } else if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_DATE_ASC){
            sortButton.setImageResource(R.drawable.animated_sort_date_asc_to_thread);
            sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            animateIcon();
            CAPreferences.setInt(CAPreference.SEARCH_SORT_PREFERENCE, SORT_BY_THREAD_ID);
            Snackbar snackbar =Snackbar.make(Objects.requireNonNull(getView()), getString(R.string.sort_by_thread), (int) TimeUnit.SECONDS.toMillis(5L));
            snackbar.setAction(getString(R.string.action), null);
            snackbar.show();
            startQuery();

        }else if(CAPreferences.getInt(CAPreference.SEARCH_SORT_PREFERENCE) == SORT_BY_THREAD_ID ){
            sortButton.setImageResource(R.drawable.animated_sort_thread_to_date_desc);
            sortButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            animateIcon();
            CAPreferences.setInt(CAPreference.SEARCH_SORT_PREFERENCE, SORT_DATE_DESC);
            Snackbar snackbar =Snackbar.make(Objects.requireNonNull(getView()), getString(R.string.sort_by_date), (int) TimeUnit.SECONDS.toMillis(5L));
            snackbar.setAction(getString(R.string.action), null);
            snackbar.show();
            startQuery();
        }
    }

    /**
     * Tints the current drawable and starts it only if it is Animatable; any other drawable is
     * just tinted.
     */
    private void animateIcon()
    {
        Drawable icon = sortButton.getDrawable();

        icon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        if (icon instanceof Animatable)
            ((Animatable) icon).start();
    }

    /**
     * Used by the sort button: reads the field's current text, reruns the search and hides the
     * keyboard.
     */
    public void startQuery() {
        mSearchString = mQuery.getText().toString();
        query();
        mQuery.clearFocus();
        KeyboardUtils.hide(mContext, mQuery);
    }

    /**
     * With no background image, the root view gets the theme colour. Otherwise the image loads as
     * a bitmap without disk caching and is drawn behind the results list only. A failed load falls
     * back to the theme colour on the root. Does nothing without a view.
     */
    @Override
    public void bindBackground() {
        if (getView() == null) {
            return;
        }

        final Uri uri = ThemeManager.getBackgroundUri();
        if (uri == null || uri == Uri.EMPTY) {

            getView().setBackground(null);

            getView().setBackgroundColor(ThemeManager.getBackgroundColor());

        } else {

            RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE);

            Glide.with(mContext).asBitmap().load(uri).apply(requestOptions).into(new CustomTarget<Bitmap>() {


                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                    Drawable d = new BitmapDrawable(mContext.getResources(), resource);

                    // Alpha 65 out of 255 draws the image at about 25% opacity.
                    d.setAlpha(65);

                    if (mRecyclerView != null)
                        mRecyclerView.setBackground(d);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    View root = getView();
                    if (root != null) {
                        root.setBackground(null);
                        root.setBackgroundColor(ThemeManager.getBackgroundColor());
                    }
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });

        }
    }

    public void askGrantSMSPermissions() {
        // The snackbar is anchored on mEmptyState; requireNonNull throws if the views are unbound.
        // Its action calls requestLoginPermission.
        Snackbar snackbar = Snackbar.make(Objects.requireNonNull(mEmptyState), R.string.read_sms_permission, (int)TimeUnit.SECONDS.toMillis(5));

        snackbar.setAction(mContext.getString(R.string.mGrantPermissions), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissions.requestLoginPermission(mContext);
            }
        });

        snackbar.show();
    }

}
