/*
 * Fetches the user's follow-on poll discussions from a web service and shows them in a
 * RecyclerView, switching between a progress bar, the list, and an empty state made of an icon, a
 * text and a retry action. A fetch starts from that retry action or from a RefreshNeededEvent,
 * which arrives on the main thread only while the fragment is between onStart and onStop.
 * showProgressBar runs first, then the HTTP callback hides it and either fills the adapter or
 * shows an error state. onActivityCreated must run before any fetch, because the progress and
 * adapter methods dereference the view fields it sets with !!.
 */
package com.zenrilor.poll.fragments

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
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
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollDiscussionsListingAdapter
import com.zenrilor.poll.models.PollDiscussionsItems

import cz.msebera.android.httpclient.Header

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class PollDiscussionsListingFragment : CAFragment() {

    companion object {
        private val TAG = PollDiscussionsListingFragment::class.java.simpleName

        /**
         * getInstance creates a fragment only while this reference itself is null and holds that
         * fragment weakly, so once it is collected get() yields null and the nullable cast returns
         * null.
         */
        private var pollDiscussionsListingFragment: WeakReference<CAFragment>? = null

        /**
         * Always builds a fresh fragment and does not touch the weak reference that getInstance
         * uses.
         */
        fun newInstance(): PollDiscussionsListingFragment {
            return PollDiscussionsListingFragment()
        }

        fun getInstance(): PollDiscussionsListingFragment? {

            if (pollDiscussionsListingFragment == null) {
                pollDiscussionsListingFragment = WeakReference<CAFragment>(PollDiscussionsListingFragment())
            }
            return pollDiscussionsListingFragment?.get() as PollDiscussionsListingFragment?
        }
    }

    /**
     * These three fields stay null until onActivityCreated looks up the views and a fetch result
     * builds an adapter.
     */
    private var mRecyclerView: RecyclerView? = null
    private var mProgressBar: ProgressBar? = null
    private var mAdapter: PollDiscussionsListingAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.zenrilor.messages.improved.R.layout.fragment_poll_discussions_listing, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // requireView throws if the fragment has no view at this point.
        mRecyclerView = requireView().findViewById<RecyclerView>(com.zenrilor.messages.improved.R.id.rv_poll)
        mProgressBar = requireView().findViewById<ProgressBar>(com.zenrilor.messages.improved.R.id.pb_poll)
        // SRC_ATOP tints the spinner with the theme colour while keeping the drawable's own shape.
        mProgressBar!!.indeterminateDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        // The refresh callback re-checks the view inside runOnUiThread, because the view can be
        // destroyed between posting the block and running it.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {

            override fun refresh(key: String?) {
                if (view != null) {
                    mContext!!.runOnUiThread {
                        if (view != null) {
                            view!!.setBackgroundColor(ThemeManager.getBackgroundColor())
                        }
                    }
                }
            }
        })

        // The safe calls skip the tint and the click listener when the layout has no view with
        // that id.
        requireView().findViewById<AppCompatImageView>(R.id.empty_state_icon)?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<CATextView>(R.id.empty_state_action)?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                onActionClick()
            }
        })
    }

    private fun onActionClick() {
        fetchFollowOnDiscussionsPollList()
    }

    /**
     * With a non-empty URI, Glide loads the bitmap with no disk caching and puts it on the
     * RecyclerView at alpha 65 of 255, roughly a quarter opacity. With no URI or a failed load,
     * the fragment's root view gets the plain theme background colour instead.
     */
    override fun bindBackground() {
        if (view != null) {

            val mBackgroundUri = ThemeManager.getBackgroundUri()

            if (mBackgroundUri != null && mBackgroundUri !== Uri.EMPTY) {

                val glideOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                Glide.with(mContext!!)
                    .asBitmap()
                    .load(mBackgroundUri)
                    .apply(glideOptions)
                    .into(object : CustomTarget<Bitmap>() {

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val d = BitmapDrawable(mContext!!.getResources(), resource);
                            d.setAlpha(65)
                            if (mRecyclerView != null) {
                                mRecyclerView!!.background = d
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            view?.background = null
                            view?.setBackgroundColor(
                                ThemeManager.getBackgroundColor()
                            )
                            // The root background and colour are reset before the super call, so
                            // the fallback colour shows even if no error drawable is given.
                            super.onLoadFailed(errorDrawable)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            } else {
                requireView().background = null
                requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        }
    }

    fun fetchFollowOnDiscussionsPollList() {
        // The loading state is shown before the request is sent, so the retry action is hidden
        // while the request is in flight.
        showProgressBar()

        val rParams = RequestParams()
        // Both the hashed and the encrypted user ID are sent as parameters of the GET request.
        rParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        rParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        CACompatActivity.getAsyncHttpClient2().get(WebService.GET_FOLLOW_ON_DISCUSSIONS_POLL_LIST_FOR_USER, rParams, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)

                // The progress bar is hidden before parsing, so with a null response body the list
                // stays visible with whatever adapter it already had.
                hideProgressBar()
                Log.d(TAG, "fetchPollList -> Success")
                if (response != null) {
                    val gson = Gson()
                    // Gson maps the whole JSON object onto PollDiscussionsItems, and setAdapter
                    // then decides between the list and the empty state.
                    val pollItems = gson.fromJson<PollDiscussionsItems>(
                        response.toString(),
                        PollDiscussionsItems::class.java
                    )
                    setAdapter(pollItems)
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)

                hideProgressBar()
                // On failure the list is emptied and the error text is shown with the retry
                // action, so tapping retry reaches onActionClick and repeats this fetch. The
                // message from ApiErrorUtils is only logged.
                cleanAdapter()
                view?.findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.VISIBLE
                view?.findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.VISIBLE
                view?.findViewById<CATextView>(R.id.empty_state_text)?.text = resources.getString(
                    com.zenrilor.messages.improved.R.string.poll_conversation_list_fetch_error
                )
                view?.findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.VISIBLE

                val errorMessage = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "fetchPollList -> Fail -> $errorMessage")
            }
        })
    }

    private fun setAdapter(pollItems: PollDiscussionsItems) {
        // A new adapter and a new vertical LinearLayoutManager are attached on every call,
        // replacing those from earlier fetches.
        mAdapter = PollDiscussionsListingAdapter(mContext, pollItems.pollList)
        mRecyclerView!!.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView!!.adapter = mAdapter

        // A null or zero-size pollList, for example a response whose list is empty, replaces the
        // adapter with an empty one and shows the empty-list message with the retry action.
        if (pollItems.pollList == null || pollItems.pollList.size == 0) {
            cleanAdapter()
            view?.findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.VISIBLE
            view?.findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.VISIBLE
            view?.findViewById<CATextView>(R.id.empty_state_text)?.text = resources.getString(
                com.zenrilor.messages.improved.R.string.poll_conversation_list_fetch_empty
            )
            view?.findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.VISIBLE
        } else {
            // The per-item requests run on AsyncTask's background executor rather than on the main
            // thread.
            AsyncTask.execute({
                // The response handlers below ask for a looper on this pool thread.
                if (Looper.myLooper() == null) Looper.prepare()
                for (item in pollItems.pollList) {
                    var name = ""
                    // Items whose participationType is exactly "recipient" use the creator format
                    // with the title only. Every other type, null included, uses the nicknamed
                    // format with nickName and then title, so an item with title "Lunch" and type
                    // "recipient" formats the creator string with just "Lunch".
                    if (item.participationType == "recipient") {
                        name = String.format(
                            mContext!!.getString(com.zenrilor.messages.improved.R.string.poll_title_creator),
                            item.title
                        )
                    } else {
                        name = String.format(
                            mContext!!.getString(com.zenrilor.messages.improved.R.string.poll_title_nicknamed),
                            item.nickName,
                            item.title
                        )
                    }
                    // The handler passed here overrides no callbacks, so this fragment does
                    // nothing with these responses.
                    WebService.getFollowContactDetails(
                        item,
                        name,
                        object : JsonHttpResponseHandler() {}
                    )
                }
            })
            // The empty state is hidden as soon as the background loop is queued, without waiting
            // for it to finish.
            view?.findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.GONE
            view?.findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.GONE
            view?.findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.GONE
        }
    }

    private fun cleanAdapter() {
        // An adapter built over a null list stands in for an empty list, and it is attached only
        // if the RecyclerView has been looked up.
        mAdapter = PollDiscussionsListingAdapter(mContext, null)
        mRecyclerView?.adapter = mAdapter
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The loading hint reuses the empty-state icon and text while the list itself is hidden.
     */
    fun showProgressBar() {
        mProgressBar!!.visibility = View.VISIBLE
        mRecyclerView!!.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.VISIBLE
        view?.findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.VISIBLE
        view?.findViewById<CATextView>(R.id.empty_state_text)?.text = resources.getString(com.zenrilor.messages.improved.R.string.hint_no_polls_discussions_loading)
        view?.findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.GONE
    }

    /**
     * Every empty-state view is hidden here, and the fetch callbacks show again only the views
     * they need.
     */
    fun hideProgressBar() {
        mProgressBar!!.visibility = View.GONE
        mRecyclerView!!.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.empty_state_icon)?.visibility = View.GONE
        view?.findViewById<CATextView>(R.id.empty_state_text)?.visibility = View.GONE
        view?.findViewById<CATextView>(R.id.empty_state_action)?.visibility = View.GONE
    }

    override fun onStart() {
        // Registering in onStart and unregistering in onStop limits refresh events to the time the
        // fragment is started.
        EventBus.getDefault().register(this)
        Log.d(TAG, "Event Bus Registered")
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        Log.d(TAG, "Event Bus Unregistered")
        super.onStop()
    }

    /**
     * Each event starts a full refetch on the main thread, so events that arrive close together
     * each send their own request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCalled(refreshNeededEvent: RefreshNeededEvent) {
        fetchFollowOnDiscussionsPollList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
