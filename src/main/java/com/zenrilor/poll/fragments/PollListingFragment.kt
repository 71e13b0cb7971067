/*
 * Loads the current user's polls from a web service and shows them in a RecyclerView, with an
 * empty-state icon, text and retry action when there is nothing to show. onResume calls
 * fetchPollList, which shows the loading state and issues an HTTP GET. On success the JSON is
 * mapped to PollItems, campaign polls are filtered out, and the adapter is rebuilt; on failure the
 * list is cleared and an error empty state appears. The unfiltered fetched list is kept in
 * mArrayListPollItems, while the menu's filter and search read whatever list the current adapter
 * holds, so applying them one after another narrows the result further. Views are bound in
 * onActivityCreated and used with !! afterwards, so that method must run before any fetch.
 */
package com.zenrilor.poll.fragments

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.messages.improved.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAEmojiEditText
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollListingAdapter
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollItems

import cz.msebera.android.httpclient.Header

import java.util.ArrayList
import java.util.Objects

import org.json.JSONObject

/**
 * Each list change builds a fresh PollListingAdapter instead of mutating the existing one, so
 * mAdapter always reflects exactly what is on screen.
 */
class PollListingFragment : CAFragment() {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PollListingAdapter? = null
    private var mProgressBar: ProgressBar? = null
    /**
     * The fetched list after the campaign filter; "show all" restores it, and it stays null until
     * the first successful fetch.
     */
    private var mArrayListPollItems: ArrayList<PollItem>? = null

    /**
     * Only inflates the layout; child views are looked up later in onActivityCreated, once the
     * view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_poll_listing, container, false)
        Log.d(TAG, "onCreateView")
        return view
    }

    /**
     * setHasOptionsMenu(true) lets onOptionsItemSelected receive the poll menu items.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle()
        setHasOptionsMenu(true)
        Log.d(TAG, "onCreate")
    }

    /**
     * getString needs the fragment to be attached, hence the isAdded check alongside the null
     * check on mContext.
     */
    private fun setTitle() {
        if (mContext != null && isAdded) {
            mContext.setTitle(getString(R.string.polls_uppercase))
        }
    }

    /**
     * Refetches every time the fragment resumes, so coming back to this screen always reloads the
     * list from the server.
     */
    override fun onResume() {
        fetchPollList()
        super.onResume()
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated")
        // These lookups must happen before fetchPollList runs, because showProgressBar and
        // hideProgressBar dereference both fields with !!.
        mRecyclerView = requireView().findViewById(R.id.rv_poll)
        mProgressBar = requireView().findViewById(R.id.pb_poll)
        // Tints the indeterminate spinner with the theme color; SRC_ATOP keeps the drawable's
        // shape and replaces its color.
        mProgressBar!!.getIndeterminateDrawable()
            .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
        // When the BACKGROUND preference changes, the callback repaints the root view's color on
        // the UI thread, skipping the repaint if the view has already been destroyed.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND,
            this,
            LiveView {
                if (view != null) {
                    mContext.runOnUiThread(Runnable {
                        view?.setBackgroundColor(
                            ThemeManager.getBackgroundColor()
                        )
                    })
                }
            })
        // Tints the empty-state icon so it matches the primary text color on the background.
        val icon = view?.findViewById<AppCompatImageView>(com.zenrilor.R.id.empty_state_icon)
        if (icon != null) {
            icon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
        }
        val action = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_action)
        if (action != null) {
            // The empty-state action works as a retry and simply refetches the list.
            action.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View) {
                    onActionClick()
                }
            }
            )
        }
    }

    private fun onActionClick() {
        fetchPollList()
    }

    /**
     * With a background image URI set, the bitmap is loaded with Glide and placed on the
     * RecyclerView; on failure, or when no URI is set, the root view falls back to the plain theme
     * background color.
     */
    override fun bindBackground() {
        if (view != null) {
            val imageUri: Uri? = ThemeManager.getBackgroundUri()
            if (imageUri != null && imageUri != Uri.EMPTY) {
                // With DiskCacheStrategy.NONE, Glide keeps no disk copy, so each load reads the
                // image from the URI again.
                val options: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                Glide.with(mContext)
                    .asBitmap()
                    .load(imageUri)
                    .apply(options)
                    .into(object : CustomTarget<Bitmap?>() {
                        public override fun onLoadFailed(errorDrawable: Drawable?) {
                            view?.background = null
                            view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                            super.onLoadFailed(errorDrawable)
                        }

                        public override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap?>?
                        ) {
                            val background: Drawable = BitmapDrawable(mContext.getResources(), resource)
                            // Alpha is out of 255, so 65 gives roughly 25% opacity and keeps the
                            // list readable over the image.
                            background.alpha = 65
                            if (mRecyclerView != null) {
                                mRecyclerView!!.background = background
                            }
                        }

                        // Nothing is done on clear, so the drawable already set on the
                        // RecyclerView stays in place.
                        public override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            } else {
                view!!.background = null
                view!!.setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        }
    }

    /**
     * Sends the hashed and encrypted user ids from preferences as query parameters; both callbacks
     * hide the loading state first.
     */
    fun fetchPollList() {
        Log.d(TAG, "fetchPollList")
        showProgressBar()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        CACompatActivity.getAsyncHttpClient2().get(WebService.GET_POLL_LIST_FOR_USER, params,
            object : JsonHttpResponseHandler() {
                public override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header?>?,
                    response: JSONObject?
                ) {
                    super.onSuccess(statusCode, headers, response)
                    // hideProgressBar also hides the empty-state views, so if the response is null
                    // the RecyclerView is shown with whatever adapter it had before.
                    hideProgressBar()
                    Log.d(TAG, "fetchPollList -> Success")
                    if (response != null) {
                        // Gson maps the JSON body onto PollItems by field names.
                        val pollItems: PollItems = Gson().fromJson(
                            response.toString(),
                            PollItems::class.java
                        )
                        setAdapter(pollItems)
                    }
                }

                public override fun onFailure(
                    statusCode: Int, headers: Array<Header?>?, throwable: Throwable,
                    response: JSONObject?
                ) {
                    super.onFailure(statusCode, headers, throwable, response)
                    hideProgressBar()
                    // Clears the list and shows the empty state with the fetch-error text and the
                    // retry action visible.
                    cleanAdapter()
                    val icon = view?.findViewById<AppCompatImageView>(com.zenrilor.R.id.empty_state_icon)
                    if (icon != null) {
                        icon.setVisibility(View.VISIBLE)
                    }
                    var text = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_text)
                    if (text != null) {
                        text.setVisibility(View.VISIBLE)
                    }
                    text = view?.findViewById(com.zenrilor.R.id.empty_state_text)
                    if (text != null) {
                        text.setText(getResources().getString(R.string.poll_list_fetch_error))
                    }
                    val action = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_action)
                    if (action != null) {
                        action.setVisibility(View.VISIBLE)
                    }
                    val apiErrorUtils: ApiErrorUtils = ApiErrorUtils()
                    // The decoded error message is only logged and never shown to the user.
                    val error: String? = apiErrorUtils.getErrorMessage(throwable, statusCode)
                    Log.d(TAG, "fetchPollList -> Fail -> $error")
                }
            })
    }

    /**
     * A poll is kept if the user is its creator or moderator, or if its campaign type is anything
     * other than "campaign". For example, participation "member" with type "campaign" is dropped,
     * while "member" with type "regular" is kept. getPollList must be non-null here, or the !!
     * throws.
     */
    private fun setAdapter(list: PollItems) {
        val polls = list.getPollList()
        // Campaign polls are only listed for their creators and moderators
        val temp: MutableList<PollItem> = ArrayList<PollItem>()
        for (i in polls!!.indices) {
            val pollListItem = polls.get(i)
            if (pollListItem!!.getParticipationType().equals("creator") ||
                pollListItem.getParticipationType().equals("moderator") ||
                pollListItem.getCampaignType() != "campaign"
            ) {
                temp.add(pollListItem)
            }
        }
        val newPolls: ArrayList<PollItem> = ArrayList<PollItem>()
        newPolls.addAll(temp)
        // The filtered list is stored only after it is displayed, and it becomes the source for
        // "show all".
        cleanAdapter()
        setAdapter(newPolls)
        mArrayListPollItems = newPolls
    }

    /**
     * Recreates the adapter and the layout manager on every call. An empty list swaps in a blank
     * adapter and shows the empty state with the "no polls" text and the retry action; a non-empty
     * list hides all three empty-state views.
     */
    private fun setAdapter(pollList: ArrayList<PollItem>) {
        mAdapter = PollListingAdapter(mContext, pollList)
        mRecyclerView!!.setLayoutManager(LinearLayoutManager(mContext))
        mRecyclerView!!.setAdapter(mAdapter)
        if (pollList.size == 0) {
            cleanAdapter()
            val icon = view?.findViewById<AppCompatImageView>(com.zenrilor.R.id.empty_state_icon)
            if (icon != null) {
                icon.setVisibility(View.VISIBLE)
            }
            var text = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_text)
            if (text != null) {
                text.setVisibility(View.VISIBLE)
            }
            text = view?.findViewById(com.zenrilor.R.id.empty_state_text)
            if (text != null) {
                text.setText(getResources().getString(R.string.poll_list_fetch_error_empty))
            }
            val action = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_action)
            if (action != null) {
                action.setVisibility(View.VISIBLE)
            }
        } else {
            val icon = view?.findViewById<AppCompatImageView>(com.zenrilor.R.id.empty_state_icon)
            if (icon != null) {
                icon.setVisibility(View.GONE)
            }
            val text = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_text)
            if (text != null) {
                text.setVisibility(View.GONE)
            }
            val action = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_action)
            if (action != null) {
                action.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Replaces the adapter with one built on a null list, which blanks the RecyclerView while
     * keeping it attached to an adapter.
     */
    private fun cleanAdapter() {
        mAdapter = PollListingAdapter(mContext, null)
        if (mRecyclerView != null) {
            mRecyclerView!!.setAdapter(mAdapter)
        }
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Restores the full fetched list; before any successful fetch, mArrayListPollItems is
            // null and the list is simply left blank.
            R.id.menu_show_all -> {
                cleanAdapter()
                if (mArrayListPollItems != null) {
                    setAdapter(mArrayListPollItems!!)
                }
                return true
            }

            // Keeps only the polls whose participation type is "creator" from the list currently
            // on screen, so moderators are excluded. For example, a list of creator, moderator and
            // member polls becomes one item. An empty or missing list only shows a toast.
            R.id.menu_filter_my -> {
                if (mAdapter != null && mAdapter!!.getList() != null && mAdapter!!.getList()!!
                        .size != 0
                ) {
                    val list = mAdapter!!.getList()!!
                    val temp: MutableList<PollItem> = ArrayList<PollItem>()
                    for (i in list.indices) {
                        val pollListItem = list.get(i)
                        if (pollListItem!!.getParticipationType().equals("creator")) {
                            temp.add(pollListItem)
                        }
                    }
                    val newPolls: ArrayList<PollItem> = ArrayList<PollItem>()
                    newPolls.addAll(temp)
                    cleanAdapter()
                    setAdapter(newPolls)
                    return true
                } else {
                    Console.toastThemed(
                        mContext.getString(R.string.the_list_is_empty),
                        true, 1
                    )
                    return true
                }
            }

            // Opens a dialog asking for a search term; like the filter, it works on the currently
            // displayed list and shows a toast when that list is empty.
            R.id.menu_search_by -> {
                if (mAdapter != null && mAdapter!!.getList() != null && mAdapter!!.getList()!!
                        .size != 0
                ) {
                    val builder: CADialog = CADialog()
                    builder.setContext(mContext)
                    val dialogLayout: View = LayoutInflater.from(
                        mContext
                    ).inflate(R.layout.view_edittext, null)
                    val editText: MAEmojiEditText =
                        Objects.requireNonNull<View?>(
                            dialogLayout.findViewById(R.id.edit_text),
                            "null cannot be cast to non-null type com.zenrilor.messaging.ui.view.MAEmojiEditText"
                        ) as MAEmojiEditText
                    editText.setHint(R.string.poll_search_hint)
                    builder.setTitle(mContext.getString(R.string.title_search))
                    builder.setCustomView(dialogLayout)
                    builder.setCancelable(false)
                    builder.setNegativeButton(R.string.cancel, object : View.OnClickListener {
                        public override fun onClick(view: View?) {
                            // Cancel only hides the keyboard.
                            KeyboardUtils.hide(mContext, editText)
                        }
                    })

                    builder.setPositiveButton(R.string.search, object : View.OnClickListener {
                        public override fun onClick(view: View?) {
                            // value is read from the edit text before trimming.
                            var value: String = editText.getText().toString()

                            // Trim leading and trailing whitespace and control characters
                            var len: Int = value.length - 1
                            // Trims characters with code 32 or below from both ends. i moves
                            // forward until the first visible character, then len moves backward.
                            // For example, "  ab \n" gives i=2 and len=3, so the result is "ab".
                            // An all-whitespace input ends with i past len, which yields "".
                            var hasText: Boolean = false
                            var i: Int = 0
                            while (i <= len) {
                                val match: Boolean = if (hasText) value.get(len).code <= 32 else value.get(
                                    i
                                ).code <= 32
                                if (!hasText) {
                                    if (!match) {
                                        hasText = true
                                    } else {
                                        i++
                                    }
                                } else {
                                    if (!match) {
                                        break
                                    }
                                    len--
                                }
                            }
                            value = value.subSequence(i, len + 1).toString()

                            // An empty result after trimming shows an inline error and leaves the
                            // dialog open.
                            if (!TextUtils.isEmpty(value)) {
                                KeyboardUtils.hide(mContext, editText)
                                val list = mAdapter!!.getList()
                                val filteredList: MutableList<PollItem> = ArrayList<PollItem>()
                                for (i in list!!) {
                                    // Matching is a case-sensitive substring test on the title or
                                    // the description.
                                    val match: Boolean =
                                        (i!!.getTitle().contains(value)
                                                || i.getDescription().contains(value))
                                    if (match) {
                                        filteredList.add(i)
                                    }
                                }
                                val newPolls: ArrayList<PollItem> = ArrayList<PollItem>()
                                newPolls.addAll(filteredList)
                                cleanAdapter()
                                setAdapter(newPolls)
                                // The dialog is dismissed only after a valid search has replaced
                                // the displayed list.
                                builder.dismiss()
                            } else {
                                CrushhUtils.showError(
                                    mContext,
                                    view,
                                    mContext.getString(R.string.enter_valid_response)
                                )
                            }
                        }
                    })
                    builder.show()
                    return true
                } else {
                    Console.toastThemed(
                        mContext.getString(R.string.the_list_is_empty),
                        true, 1
                    )
                    return true
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the spinner and the empty-state text with the loading message, and hides the list and
     * the retry action while the request is in flight.
     */
    private fun showProgressBar() {
        mProgressBar!!.setVisibility(View.VISIBLE)
        mRecyclerView!!.setVisibility(View.GONE)
        val icon = view?.findViewById<AppCompatImageView>(com.zenrilor.R.id.empty_state_icon)
        if (icon != null) {
            icon.setVisibility(View.VISIBLE)
        }
        var text = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_text)
        if (text != null) {
            text.setVisibility(View.VISIBLE)
        }
        text = view?.findViewById(com.zenrilor.R.id.empty_state_text)
        if (text != null) {
            text.setText(getResources().getString(R.string.hint_no_polls_loading))
        }
        val action = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_action)
        if (action != null) {
            action.setVisibility(View.GONE)
        }
    }

    /**
     * Hides every empty-state view as well; setAdapter shows them again when the fetched list
     * turns out to be empty.
     */
    private fun hideProgressBar() {
        mProgressBar!!.setVisibility(View.GONE)
        mRecyclerView!!.setVisibility(View.VISIBLE)
        val icon = view?.findViewById<AppCompatImageView>(com.zenrilor.R.id.empty_state_icon)
        if (icon != null) {
            icon.setVisibility(View.GONE)
        }
        val text = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_text)
        if (text != null) {
            text.setVisibility(View.GONE)
        }
        val action = view?.findViewById<CATextView>(com.zenrilor.R.id.empty_state_action)
        if (action != null) {
            action.setVisibility(View.GONE)
        }
    }

    /**
     * This is not an override of onCreateOptionsMenu, so the poll menu and title are set only when
     * a caller passes its menu in here.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: CACompatActivity) {
        inflater.inflate(R.menu.menu_poll_list, menu)
        context.setTitle(context.getString(R.string.polls_uppercase))
        super.onCreateOptionsMenu(menu, inflater)
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * newInstance passes no arguments; the fragment needs none because it reads the user ids from
     * preferences at fetch time.
     */
    companion object {
        private val TAG: String = PollListingFragment::class.java.getSimpleName()

        fun newInstance(): PollListingFragment {
            return PollListingFragment()
        }
    }
}
