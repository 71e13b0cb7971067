/*
 * Binds a list of poll follow-on conversations to RecyclerView rows and opens or answers a
 * conversation when a row is tapped. onBindViewHolder themes each row, fills its title, role,
 * status and dates, and shows an unread badge taken from the local conversation for the other
 * participant. The click handler picks an action from the pair of participation type and status.
 * It may ask the server to approve or reject a request, toast a notice, or resolve the other
 * participant to a local thread and launch the message list. When the participant is missing from
 * ContactsDatabase, getFollowContactDetails fetches them on a worker thread, stores them, and
 * calls back on the main thread so the click handler can try again.
 */
package com.zenrilor.poll.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.api.QuickCommonAPIs
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.PollFollowConversationHelper
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment
import com.zenrilor.poll.models.PollDiscussionsItem
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Holds a nullable list of PollDiscussionsItem and a Context used for strings, databases, dialogs
 * and activity launches. The context is cast to CACompatActivity for the dialog and for
 * MessageListActivity.launchLegacy, so a tap only works when the adapter is created with a
 * CACompatActivity. The list is read by position and never copied. Changes to it must be followed
 * by the usual RecyclerView notify calls from whoever owns it.
 */
class PollDiscussionsListingAdapter(
    val mContext: Context,
    private val mArrayList: ArrayList<PollDiscussionsItem>?
) :
    RecyclerView.Adapter<PollDiscussionsListingAdapter.ViewHolder>() {

    /**
     * Fills one row in a fixed order: theme colours, title, participation type, status text, the
     * date views, the click listener and the unread badge. Each step overwrites what a recycled
     * holder showed before, except the date views for unknown statuses. The badge step reads
     * ContactsDatabase and the Conversation for the peer on every bind, so binding does database
     * work on the calling thread.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // The non-null assertion is reached only when the list is non-null, because getItemCount
        // reports 0 for a null list and RecyclerView then never binds a position.
        val item: PollDiscussionsItem = mArrayList!![position]

        // The row and status backgrounds are reassigned on every bind so that the colour filters
        // applied below act on the drawable this row currently holds rather than one left from an
        // earlier theme.
        viewHolder.root.setBackground(ThemeManager.roundBorderedBackground)
        viewHolder.tvStatus.setBackground(ThemeManager.roundBorderedBackground)
        viewHolder.tvStatus.setTextColor(ThemeManager.getTextOnColorPrimary())

        // The status pill always gets the theme colour darkened twice with SRC_ATOP, which tints
        // it whatever its original colour was. Only the row background changes with the theme.
        // ENHANCED and the fallback branch both darken it with DARKEN, and BALANCED lightens it.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            viewHolder.tvStatus.getBackground().setColorFilter(
                ColorUtils.doubleDarken(ThemeManager.getColor()),
                PorterDuff.Mode.SRC_ATOP
            )
            viewHolder.root.getBackground().setColorFilter(
                ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN
            )
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            // In the BALANCED theme the row background is lightened instead, and LIGHTEN keeps the
            // lighter of each pixel and the filter colour.
            viewHolder.root.getBackground().setColorFilter(
                ColorUtils.lighten(ThemeManager.getBackgroundColor()),
                PorterDuff.Mode.LIGHTEN
            )
            viewHolder.tvStatus.getBackground().setColorFilter(
                ColorUtils.doubleDarken(ThemeManager.getColor()),
                PorterDuff.Mode.SRC_ATOP
            )
        } else {
            viewHolder.tvStatus.getBackground().setColorFilter(
                ColorUtils.doubleDarken(ThemeManager.getColor()),
                PorterDuff.Mode.SRC_ATOP
            )
            viewHolder.root.getBackground().setColorFilter(
                ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN
            )
        }

        // The title names the peer by role. A recipient sees the creator template filled with the
        // poll title only. Anyone else, such as a creator, sees the nicknamed template filled with
        // the nickname and then the title. The same choice is repeated wherever a thread name is
        // built in the click handler.
        if (item.getParticipationType() == "recipient")
        {
            viewHolder.tvTitle.setText(
                String.format(
                    mContext.getString(R.string.poll_title_creator),
                    item.title
                )
            )
        } else
        {
            viewHolder.tvTitle.setText(
                String.format(
                    mContext.getString(R.string.poll_title_nicknamed), item.nickName,
                    item.title
                )
            )
        }

        // Capitalises the participation type using the device locale, for example "recipient"
        // becomes "Recipient" and "CREATOR" becomes "Creator". An empty participationType would
        // make substring(0, 1) throw.
        viewHolder.tvParticipantType.text =
            String.format(
                "%s%s",
                item.participationType.substring(0, 1).uppercase(Locale.getDefault()),
                item.participationType.substring(1).lowercase(Locale.getDefault())
            )
        // Known status codes become localized strings. Any other code passes through unchanged, so
        // the next step may format either a translated phrase or a raw server code.
        val displayableStatus = getTranslatedStatus(item.status)
        // The case change happens before the underscores are replaced. So an untranslated code
        // like "creator_left" becomes "Creator_left" and then "Creator left". A translated phrase
        // has everything after its first character lowercased as well.
        viewHolder.tvStatus.text = String.format(
            "%s%s",
            displayableStatus.substring(0, 1).uppercase(Locale.getDefault()),
            displayableStatus.substring(1).lowercase(Locale.getDefault())
        ).replace('_', ' ')
        // Every listed status fills tvCreatedDate and hides tvPollStatusDate, for either role. A
        // status not listed leaves both views as a recycled holder last set them. The input
        // pattern uses HH (24-hour), and the output is an abbreviated month, day, year and 12-hour
        // time with an AM/PM marker.
        if (item.status == "pending_recipient_approval") {
            viewHolder.tvCreatedDate.setText(
                PollUtils.formatDate(
                    item.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
            // A pending request has no status date yet, so only the creation date is shown.
            viewHolder.tvPollStatusDate.setVisibility(View.GONE)
        } else if (item.status == "active") {
            viewHolder.tvCreatedDate.setText(
                PollUtils.formatDate(
                    item.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
            viewHolder.tvPollStatusDate.setVisibility(View.GONE)
            // For the active status the approved date is written into tvPollStatusDate after the
            // view is hidden. The text is kept there, but the row shows only the creation date.
            viewHolder.tvPollStatusDate.setText(
                PollUtils.formatDate(
                    item.approvedDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
        } else if (item.status == "creator_ended_conversation") {
            viewHolder.tvCreatedDate.setText(
                PollUtils.formatDate(
                    item.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
            viewHolder.tvPollStatusDate.setVisibility(View.GONE)
            // Ended conversations store endedDate in the hidden status view, and the visible line
            // is still the creation date.
            viewHolder.tvPollStatusDate.setText(
                PollUtils.formatDate(
                    item.endedDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
        } else if (item.status == "recipient_ended_conversation") {
            viewHolder.tvCreatedDate.setText(
                PollUtils.formatDate(
                    item.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
            viewHolder.tvPollStatusDate.setVisibility(View.GONE)
            // The same as the creator-ended case. The role of whoever ended the conversation
            // changes only the status text, not the dates.
            viewHolder.tvPollStatusDate.setText(
                PollUtils.formatDate(
                    item.endedDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
        } else if (item.status == "creator_deleted_conversation" || item.status == "recipient_deleted_conversation") {
            viewHolder.tvCreatedDate.setText(
                PollUtils.formatDate(
                    item.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
            viewHolder.tvPollStatusDate.setVisibility(View.GONE)
            // Both deleted statuses take the same date handling as the ended ones, with endedDate
            // placed in the hidden view.
            viewHolder.tvPollStatusDate.setText(
                PollUtils.formatDate(
                    item.endedDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
        } else if (item.status == "recipient_declined") {
            viewHolder.tvCreatedDate.setText(
                PollUtils.formatDate(
                    item.createdDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
            viewHolder.tvPollStatusDate.setVisibility(View.GONE)
            // A declined request keeps rejectedDate in the hidden view. This is the only branch
            // that reads rejectedDate.
            viewHolder.tvPollStatusDate.setText(
                PollUtils.formatDate(
                    item.rejectedDate, "yyyy-MM-dd HH:mm:ss.", "MMM dd, yyyy hh:mm a"
                )
            )
        }

        // A new listener replaces the old one on every bind and captures this item, so a recycled
        // view always acts on the row it currently shows. The branches are tried in order, and a
        // pair of type and status that matches none of them does nothing on tap.
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only a recipient of a pending request is asked to decide. A creator with the
                // same status falls through to a toast further down.
                if (item.getParticipationType() == "recipient" && item.status == "pending_recipient_approval") {
                    val alertDialog = CADialog()
                    // The dialog needs a CACompatActivity. A plain Context here throws
                    // ClassCastException when the row is tapped.
                    alertDialog.setContext(mContext as CACompatActivity)
                    // The template takes the poll title and the literal "0.2" as its two
                    // arguments, in that order, so the string resource must have two format
                    // placeholders.
                    val message: String = String.format(
                        mContext.getString(R.string.creator_of_the_poll_like_to_chat),
                        item.title, "0.2"
                    )
                    alertDialog.setTitle(mContext.getString(R.string.initiate_follow_chat))
                    alertDialog.setMessage(message)
                    // Approve asks the server to change the follow discussion status to "approve".
                    // Only a successful reply goes on to refresh the list and open the chat.
                    alertDialog.setPositiveButton(
                        mContext.getString(R.string.approve_chat_request),
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                // WebService.changeFollowDiscussionStatus sends the whole item and
                                // reports back through OptPollingResponseListener. Its onSuccess
                                // receives the raw response body as a string, which is parsed
                                // below.
                                WebService.changeFollowDiscussionStatus(item,
                                    "approve",
                                    object : OptPollingResponseListener {
                                        override fun onSuccess(response: String) {
                                            try {
                                                val resObj = JSONObject(response)
                                                // A reply is read in three shapes. Status with
                                                // message shows the message. A lone error field
                                                // shows that error. Anything else shows the raw
                                                // body. Only status "SUCCESS" (case-sensitive)
                                                // continues past this try block, and every other
                                                // shape toasts and returns.
                                                if (resObj.has("status") && resObj.has("message")) {
                                                    val status =
                                                        resObj["status"].toString()
                                                    val message =
                                                        resObj["message"].toString()
                                                    // Both the success and the non-success branches
                                                    // toast the server message, so the user sees the
                                                    // same wording either way. Only the early return
                                                    // separates them.
                                                    if (status == "SUCCESS") {
                                                        Console.toastThemed(
                                                            message,
                                                            true,
                                                            1
                                                        )
                                                    } else {
                                                        Console.toastThemed(
                                                            message,
                                                            true,
                                                            1
                                                        )
                                                        return
                                                    }
                                                } else if (resObj.has("error")) {
                                                    Console.toastThemed(
                                                        resObj["error"].toString(),
                                                        true,
                                                        1
                                                    )
                                                    return
                                                } else {
                                                    Console.toastThemed(
                                                        response,
                                                        true,
                                                        1
                                                    )
                                                    return
                                                }
                                            } catch (e: JSONException) {
                                                // A body that is not JSON is logged and toasted as
                                                // it is, and the flow stops without refreshing or
                                                // opening the chat.
                                                Log.d("Error", e.toString())
                                                Console.toastThemed(
                                                    response,
                                                    true,
                                                    1
                                                )
                                                return
                                            }
                                            // Asks the fragment singleton, if one exists, to
                                            // reload the follow-on list so the approved row picks
                                            // up its new status. Any exception from the reload is
                                            // caught and dropped so the chat still opens.
                                            try {
                                                val pollsFragment =
                                                    PollDiscussionsListingFragment.getInstance()
                                                if (pollsFragment != null) pollsFragment.fetchFollowOnDiscussionsPollList()
                                            } catch (ignored: Exception) {
                                            }
                                            // Opens the chat with the peer. When the peer is
                                            // already a local user, the thread is prepared and
                                            // launched at once. Otherwise the peer is fetched from
                                            // the server first and the same preparation runs in
                                            // the callback.
                                            try {
                                                val contactsDB =
                                                    ContactsDatabase(mContext)
                                                val user_id: Int
                                                var recipient_hash: String? = null
                                                // The peer is the creator when this user is the
                                                // recipient, and the recipient otherwise. The same
                                                // choice recurs below for the recipient id and in
                                                // each callback.
                                                recipient_hash =
                                                    if (item.getParticipationType() == "recipient") {
                                                        item.creatorUserId
                                                    } else {
                                                        item.recipientUserId
                                                    }
                                                user_id =
                                                    contactsDB.getActiveUserIDbyHash(
                                                        recipient_hash
                                                    )
                                                // getActiveUserIDbyHash returns -1 when no active
                                                // local user matches the hash, and that sends
                                                // control to the server lookup branch.
                                                if (user_id != -1) {
                                                    val followNumber =
                                                        Utils.getFollowNumber(
                                                            user_id
                                                        )
                                                    // The follow number is derived from the local user
                                                    // id and then used as the address for which
                                                    // Utils.getOrCreateThreadId returns the thread id.
                                                    // The same number is later stored on the item.
                                                    val threadId =
                                                        Utils.getOrCreateThreadId(
                                                            mContext,
                                                            followNumber
                                                        )
                                                    val recipientName =
                                                        if (item.getParticipationType() == "recipient") String.format(
                                                            mContext.getString(R.string.poll_title_creator),
                                                            item.title
                                                        ) else String.format(
                                                            mContext.getString(R.string.poll_title_nicknamed),
                                                            item.nickName, item.title
                                                        )
                                                    // Renames the thread to the same title the row
                                                    // shows, so the chat screen and the list use one
                                                    // label for the peer.
                                                    contactsDB.setThreadName(
                                                        threadId,
                                                        recipientName
                                                    )
                                                    // Marks the thread as a poll follow conversation in
                                                    // the default shared preferences. This is the same
                                                    // store read by anything that checks that flag
                                                    // through PollFollowConversationHelper.
                                                    PollFollowConversationHelper.setFollowConversation(
                                                        PreferenceManager.getDefaultSharedPreferences(
                                                            mContext
                                                        ),
                                                        threadId
                                                    )
                                                    // The item in the adapter list is changed in place
                                                    // before being saved. After this the row's item
                                                    // carries the thread id and follow number even
                                                    // though the list is not notified.
                                                    item.threadId =
                                                        threadId.toString()
                                                    item.followNumber = followNumber
                                                    val db: PollsDBHelper =
                                                        PollsDBHelper.getInstance(
                                                            mContext
                                                        )
                                                    db.add(item)
                                                    val prefsHelper =
                                                        ConversationPrefsHelper(
                                                            mContext, threadId
                                                        )
                                                    // An approved or active conversation is marked as
                                                    // not ended. The ended branch further down passes
                                                    // true instead.
                                                    prefsHelper.setConversationEnded(
                                                        false
                                                    )
                                                    // Launches the conversation for the thread with the
                                                    // poll id and this user's participation type. The
                                                    // other literal arguments are passed through
                                                    // unchanged in every launch in this file.
                                                    MessageListActivity.launchLegacy(
                                                        mContext as CACompatActivity,
                                                        threadId,
                                                        -1,
                                                        null,
                                                        true,
                                                        null,
                                                        false,
                                                        false,
                                                        item.pollId,
                                                        item.participationType

                                                    )
                                                } else {
                                                    // The display name is built before the network call
                                                    // so that the callback can name the thread and also
                                                    // save it as the user name of the fetched contact.
                                                    val recipientName =
                                                        if (item.getParticipationType() == "recipient") String.format(
                                                            mContext.getString(R.string.poll_title_creator),
                                                            item.title
                                                        ) else String.format(
                                                            mContext.getString(R.string.poll_title_nicknamed),
                                                            item.nickName, item.title
                                                        )
                                                    val recipient_id: String =
                                                        if (item.getParticipationType() == "recipient") {
                                                            item.creatorUserId
                                                        } else {
                                                            item.recipientUserId
                                                        }
                                                    // getFollowContactDetails stores the fetched user in
                                                    // ContactsDatabase before it reports success. This
                                                    // lets the callback look the hash up again instead
                                                    // of using the user id it is given.
                                                    getFollowContactDetails(
                                                        recipient_id,
                                                        recipientName,
                                                        object :
                                                            OptPollingResponseListener {
                                                            override fun onSuccess(
                                                                response: String?
                                                            ) {
                                                                val recipient_hash =
                                                                    if (item.getParticipationType() == "recipient") {
                                                                        item.creatorUserId
                                                                    } else {
                                                                        item.recipientUserId
                                                                    }
                                                                // Re-queries with the same hash. If the server
                                                                // returned a user whose hash or active state does
                                                                // not match, the result is -1 again.
                                                                val user_id =
                                                                    contactsDB.getActiveUserIDbyHash(
                                                                        recipient_hash
                                                                    )
                                                                // When the lookup still yields -1 the callback ends
                                                                // quietly. Nothing is shown and no chat opens.
                                                                if (user_id != -1) {
                                                                    val followNumber =
                                                                        Utils.getFollowNumber(
                                                                            user_id
                                                                        )
                                                                    val threadId =
                                                                        Utils.getOrCreateThreadId(
                                                                            mContext,
                                                                            followNumber
                                                                        )
                                                                    contactsDB.setThreadName(
                                                                        threadId,
                                                                        recipientName
                                                                    )
                                                                    PollFollowConversationHelper.setFollowConversation(
                                                                        PreferenceManager.getDefaultSharedPreferences(
                                                                            mContext
                                                                        ),
                                                                        threadId
                                                                    )
                                                                    item.threadId =
                                                                        threadId.toString()
                                                                    item.followNumber =
                                                                        followNumber
                                                                    val db: PollsDBHelper =
                                                                        PollsDBHelper.getInstance(
                                                                            mContext
                                                                        )
                                                                    db.add(item)
                                                                    val prefsHelper =
                                                                        ConversationPrefsHelper(
                                                                            mContext, threadId
                                                                        )
                                                                    prefsHelper.setConversationEnded(
                                                                        false
                                                                    )
                                                                    MessageListActivity.launchLegacy(
                                                                        mContext as CACompatActivity,
                                                                        threadId,
                                                                        -1,
                                                                        null,
                                                                        true,
                                                                        null,
                                                                        false,
                                                                        false,
                                                                        item.pollId,
                                                                        item.participationType

                                                                    )
                                                                }
                                                            }

                                                            // Server or parse failures from the contact lookup
                                                            // are toasted as they arrive. For a successful reply
                                                            // with an unexpected code the text is the empty
                                                            // string.
                                                            override fun onFailure(error: String?) {
                                                                Console.toastThemed(
                                                                    error,
                                                                    true,
                                                                    1
                                                                )
                                                            }
                                                        })
                                                }
                                            } catch (e: JSONException) {
                                                // This handler covers only JSONException from the
                                                // chat-opening steps. Any other exception thrown
                                                // there goes up to the caller of onSuccess.
                                                Log.d("Error", e.toString())
                                                Console.toastThemed(
                                                    response,
                                                    true,
                                                    1
                                                )
                                            }
                                        }

                                        // A transport failure of the status change is shown as a
                                        // toast, with no refresh and no chat.
                                        override fun onFailure(error: String) {
                                            Console.toastThemed(error, true, 1)
                                        }
                                    })
                            }
                        })
                    // Reject sends "reject" and, on success, only refreshes the list. No chat is
                    // opened and no contact is fetched.
                    alertDialog.setNegativeButton(
                        mContext.getString(R.string.reject_chat_request),
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {

                                WebService.changeFollowDiscussionStatus(item,
                                    "reject",
                                    object : OptPollingResponseListener {
                                        // The reply is read exactly as in the approve path: only
                                        // status "SUCCESS" reaches the refresh below.
                                        override fun onSuccess(response: String) {
                                            try {
                                                val resObj = JSONObject(response)
                                                if (resObj.has("status") && resObj.has("message")) {
                                                    val status =
                                                        resObj["status"].toString()
                                                    val message =
                                                        resObj["message"].toString()
                                                    if (status == "SUCCESS") {
                                                        Console.toastThemed(
                                                            message,
                                                            true,
                                                            1
                                                        )
                                                    } else {
                                                        Console.toastThemed(
                                                            message,
                                                            true,
                                                            1
                                                        )
                                                        return
                                                    }
                                                } else if (resObj.has("error")) {
                                                    Console.toastThemed(
                                                        resObj["error"].toString(),
                                                        true,
                                                        1
                                                    )
                                                    return
                                                } else {
                                                    Console.toastThemed(
                                                        response,
                                                        true,
                                                        1
                                                    )
                                                    return
                                                }
                                            } catch (e: JSONException) {
                                                Log.d("Error", e.toString())
                                                Console.toastThemed(
                                                    response,
                                                    true,
                                                    1
                                                )
                                                return
                                            }
                                            // The refresh is what turns the row into its declined
                                            // state, and as before any exception from it is
                                            // dropped.
                                            try {
                                                val pollsFragment =
                                                    PollDiscussionsListingFragment.getInstance()
                                                pollsFragment?.fetchFollowOnDiscussionsPollList()
                                            } catch (ignored: java.lang.Exception) {
                                            }
                                        }

                                        override fun onFailure(error: String) {
                                            Console.toastThemed(error, true, 1)
                                        }
                                    })

                            }
                        })

                    // Both buttons are wired before the dialog is shown. Dismissing it any other
                    // way sends nothing to the server.
                    alertDialog.show()
                } else if (item.status == "active") {
                    // An active conversation, for either role, opens the chat directly with no
                    // server status change. It resolves the peer exactly as the approve path does
                    // after a successful reply.
                    val contactsDB =
                        ContactsDatabase(mContext)
                    val user_id: Int
                    var recipient_hash: String? = null
                    recipient_hash =
                        if (item.getParticipationType() == "recipient") {
                            item.creatorUserId
                        } else {
                            item.recipientUserId
                        }
                    // A hash unknown to ContactsDatabase returns -1 and routes to the server
                    // lookup in the else branch.
                    user_id = contactsDB.getActiveUserIDbyHash(recipient_hash)
                    if (user_id != -1) {
                        val followNumber = Utils.getFollowNumber(user_id)
                        val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                        val recipientName =
                            if (item.getParticipationType() == "recipient") String.format(
                                mContext.getString(R.string.poll_title_creator),
                                item.title
                            ) else String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                item.nickName, item.title
                            )
                        contactsDB.setThreadName(threadId, recipientName)
                        PollFollowConversationHelper.setFollowConversation(
                            PreferenceManager.getDefaultSharedPreferences(
                                mContext
                            ), threadId
                        )
                        item.threadId = threadId.toString()
                        item.followNumber = followNumber
                        val db: PollsDBHelper = PollsDBHelper.getInstance(mContext)
                        db.add(item)
                        val prefsHelper =
                            ConversationPrefsHelper(mContext, threadId)
                        // Active conversations are marked not ended before launch, which matters
                        // if the same thread was earlier opened as ended.
                        prefsHelper.setConversationEnded(false)
                        MessageListActivity.launchLegacy(
                            mContext as CACompatActivity,
                            threadId,
                            -1,
                            null,
                            true,
                            null,
                            false,
                            false,
                            item.pollId,
                            item.participationType

                        )
                    } else {
                        // The peer is not local yet, so it is fetched first. The callback repeats
                        // the preparation and launch of the branch above.
                        val recipientName =
                            if (item.getParticipationType() == "recipient") String.format(
                                mContext.getString(R.string.poll_title_creator),
                                item.title
                            ) else String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                item.nickName, item.title
                            )
                        val recipient_id: String =
                            if (item.getParticipationType() == "recipient") {
                                item.creatorUserId
                            } else {
                                item.recipientUserId
                            }
                        getFollowContactDetails(
                            recipient_id,
                            recipientName,
                            object : OptPollingResponseListener {
                                override fun onSuccess(response: String?) {
                                    val recipient_hash =
                                        if (item.getParticipationType() == "recipient") {
                                            item.creatorUserId
                                        } else {
                                            item.recipientUserId
                                        }
                                    val user_id =
                                        contactsDB.getActiveUserIDbyHash(recipient_hash)
                                    if (user_id != -1) {
                                        val followNumber = Utils.getFollowNumber(user_id)
                                        val threadId = Utils.getOrCreateThreadId(
                                            mContext,
                                            followNumber
                                        )
                                        contactsDB.setThreadName(threadId, recipientName)
                                        PollFollowConversationHelper.setFollowConversation(
                                            PreferenceManager.getDefaultSharedPreferences(
                                                mContext
                                            ), threadId
                                        )
                                        item.threadId = threadId.toString()
                                        item.followNumber = followNumber
                                        val db: PollsDBHelper = PollsDBHelper.getInstance(
                                            mContext
                                        )
                                        db.add(item)
                                        val prefsHelper =
                                            ConversationPrefsHelper(mContext, threadId)
                                        prefsHelper.setConversationEnded(false)
                                        MessageListActivity.launchLegacy(
                                            mContext as CACompatActivity,
                                            threadId,
                                            -1,
                                            null,
                                            true,
                                            null,
                                            false,
                                            false,
                                            item.pollId,
                                            item.participationType

                                        )
                                    }
                                }

                                override fun onFailure(error: String?) {
                                    Console.toastThemed(error, true, 1)
                                }
                            })
                    }
                } else if (item.getParticipationType() == "recipient" && item.status == "recipient_declined") {
                    // A recipient who declined is only reminded by a toast with the poll title,
                    // and the declined status cannot be changed from this row.
                    Console.toastThemed(
                        String.format(
                            mContext.getString(R.string.you_have_declined_this_conversation_request),
                            item.title
                        ), true, 1
                    )
                } else if (item.getParticipationType() == "creator" && item.status == "recipient_declined") {
                    // A creator whose request was declined is told so with the peer's nickname and
                    // not the poll title.
                    Console.toastThemed(
                        String.format(
                            mContext.getString(R.string.recipient_have_declined_this_conversation_request),
                            item.nickName
                        ), true, 1
                    )
                } else if (item.getParticipationType() == "creator" && item.status == "pending_recipient_approval") {
                    // A creator cannot act on a pending request, so a toast says the recipient has
                    // not approved it yet.
                    Console.toastThemed(
                        mContext.getString(R.string.recipient_have_not_approved_this_conversation_request),
                        true,
                        1
                    )
                } else if (item.status == "creator_ended_conversation" || item.status == "recipient_ended_conversation") {
                    // Ended conversations still open, for either role, so that the history can be
                    // read. They follow the same thread preparation as active ones, but mark the
                    // conversation ended.
                    val contactsDB =
                        ContactsDatabase(mContext)
                    val user_id: Int
                    var recipient_hash: String? = null
                    recipient_hash =
                        if (item.getParticipationType() == "recipient") {
                            item.creatorUserId
                        } else {
                            item.recipientUserId
                        }
                    user_id = contactsDB.getActiveUserIDbyHash(recipient_hash)
                    if (user_id != -1) {
                        val followNumber = Utils.getFollowNumber(user_id)
                        val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
                        val recipientName =
                            if (item.getParticipationType() == "recipient") String.format(
                                mContext.getString(R.string.poll_title_creator),
                                item.title
                            ) else String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                item.nickName, item.title
                            )
                        contactsDB.setThreadName(threadId, recipientName)
                        PollFollowConversationHelper.setFollowConversation(
                            PreferenceManager.getDefaultSharedPreferences(
                                mContext
                            ), threadId
                        )
                        item.threadId = threadId.toString()
                        item.followNumber = followNumber
                        val db: PollsDBHelper = PollsDBHelper.getInstance(mContext)
                        db.add(item)
                        val prefsHelper =
                            ConversationPrefsHelper(mContext, threadId)
                        // Marking the thread as ended is the only difference from the active path,
                        // and it is set before launch so that the chat screen reads it on start.
                        prefsHelper.setConversationEnded(true)
                        MessageListActivity.launchLegacy(
                            mContext as CACompatActivity,
                            threadId,
                            -1,
                            null,
                            true,
                            null,
                            false,
                            false,
                            item.pollId,
                            item.participationType

                        )
                    } else {
                        val recipientName =
                            if (item.getParticipationType() == "recipient") String.format(
                                mContext.getString(R.string.poll_title_creator),
                                item.title
                            ) else String.format(
                                mContext.getString(R.string.poll_title_nicknamed),
                                item.nickName, item.title
                            )
                        val recipient_id: String =
                            if (item.getParticipationType() == "recipient") {
                                item.creatorUserId
                            } else {
                                item.recipientUserId
                            }
                        getFollowContactDetails(
                            recipient_id,
                            recipientName,
                            object : OptPollingResponseListener {
                                override fun onSuccess(response: String?) {
                                    val recipient_hash =
                                        if (item.getParticipationType() == "recipient") {
                                            item.creatorUserId
                                        } else {
                                            item.recipientUserId
                                        }
                                    val user_id =
                                        contactsDB.getActiveUserIDbyHash(recipient_hash)
                                    if (user_id != -1) {
                                        val followNumber = Utils.getFollowNumber(user_id)
                                        val threadId = Utils.getOrCreateThreadId(
                                            mContext,
                                            followNumber
                                        )
                                        contactsDB.setThreadName(threadId, recipientName)
                                        PollFollowConversationHelper.setFollowConversation(
                                            PreferenceManager.getDefaultSharedPreferences(
                                                mContext
                                            ), threadId
                                        )
                                        item.threadId = threadId.toString()
                                        item.followNumber = followNumber
                                        val db: PollsDBHelper = PollsDBHelper.getInstance(
                                            mContext
                                        )
                                        db.add(item)
                                        val prefsHelper =
                                            ConversationPrefsHelper(mContext, threadId)
                                        // The fetched-contact path also marks the conversation
                                        // ended before launching, so both routes into an ended
                                        // chat leave the same preference state.
                                        prefsHelper.setConversationEnded(true)
                                        MessageListActivity.launchLegacy(
                                            mContext as CACompatActivity,
                                            threadId,
                                            -1,
                                            null,
                                            true,
                                            null,
                                            false,
                                            false,
                                            item.pollId,
                                            item.participationType

                                        )
                                    }
                                }

                                override fun onFailure(error: String?) {
                                    Console.toastThemed(error, true, 1)
                                }
                            })
                    }
                } else if (item.status == "creator_deleted_conversation" || item.status == "recipient_deleted_conversation") {
                    // Deleted conversations cannot be opened, and either role gets the same
                    // notice.
                    Console.toastThemed(
                        mContext.getString(R.string.conversation_was_deleted), true, 1
                    )
                }
            }
        })
        // The unread badge is computed from the local conversation for the peer. A peer not in
        // ContactsDatabase always gets a hidden badge, whatever the server knows.
        val contactsDB = ContactsDatabase(
            mContext
        )
        val user_id: Int
        var recipient_hash: String? = null
        recipient_hash =
            if (item.getParticipationType() == "recipient") {
                item.creatorUserId
            } else {
                item.recipientUserId
            }
        user_id = contactsDB.getActiveUserIDbyHash(recipient_hash)

        // Each path through this block sets the badge's visibility, so a recycled holder never
        // keeps a stale count.
        if (user_id != -1) {
            val followNumber = Utils.getFollowNumber(user_id)
            val threadId = Utils.getOrCreateThreadId(mContext, followNumber)
            // Conversation.get is called with false as its last argument, and the badge is then
            // read from this object's unread flag and count.
            val conv = Conversation.get(mContext, threadId, false)
            val has_unread = conv.hasUnreadMessages()
            var unreadDrawable: Drawable? = null
            // Above API 23 the framework loads the vector directly. At API 23 and below
            // VectorDrawableCompat is used, which builds the vector drawable through the support
            // library.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                unreadDrawable =
                    mContext.resources.getDrawable(R.drawable.ic_unread_indicator, mContext.theme)
            } else {
                unreadDrawable = VectorDrawableCompat.create(
                    mContext.resources, R.drawable.ic_unread_indicator,
                    mContext.theme
                )
            }
            // Both the unread flag and a positive count are required. A flag with a count of 0
            // still hides the badge.
            if (has_unread) {
                val unreadCount = conv.unreadMessageCount
                if (unreadCount > 0) {
                    viewHolder.unreadView.setBackground(unreadDrawable)
                    // Registers a theme listener keyed to this adapter that re-tints the badge
                    // with the theme colour when LiveViewManager refreshes it. The captured holder
                    // is the one bound now, so a later refresh tints whatever row that holder
                    // shows by then.
                    LiveViewManager.registerView(
                        CAPreference.THEME,
                        this,
                        object : LiveView {
                            override fun refresh(key: String?) {
                                viewHolder.unreadView.getBackground().setColorFilter(
                                    ThemeManager.getColor(),
                                    PorterDuff.Mode.SRC_ATOP
                                )
                            }
                        })

                    viewHolder.unreadView.setVisibility(View.VISIBLE)
                    viewHolder.unreadView.setTextColor(ThemeManager.getTextOnColorPrimary())

                    // Counts above 99 are capped for display, so 150 shows "99+" while 99 shows
                    // "99" and 7 shows "7".
                    if (unreadCount > 99) viewHolder.unreadView.setText("99+") else viewHolder.unreadView.setText(
                        unreadCount.toString()
                    )
                } else {
                    // A conversation flagged unread but with a zero count shows no badge.
                    viewHolder.unreadView.setVisibility(View.GONE)
                }
            } else {
                viewHolder.unreadView.setVisibility(View.GONE)
            }
        } else {
            viewHolder.unreadView.setVisibility(View.GONE)
        }
    }

    /**
     * Inflates one row layout with attachToRoot false, because RecyclerView attaches the view
     * itself. The single view type is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_poll_discussions_listing, parent, false)
        return ViewHolder(view)

    }

    /**
     * A null list is treated as empty, and that is what keeps the non-null assertion in
     * onBindViewHolder from being reached.
     */
    override fun getItemCount(): Int {
        return mArrayList?.size ?: 0
    }

    /**
     * Looks up every row view once when the holder is created. The ids must all exist in
     * item_poll_discussions_listing, or findViewById returns null and the non-null property types
     * fail at construction.
     */
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.poll_discussions_list_root)
        val tvTitle: CATextView = view.findViewById(R.id.tv_title)
        val tvParticipantType: CATextView = view.findViewById(R.id.tv_poll_participant_type)
        val tvCreatedDate: CATextView = view.findViewById(R.id.tv_created_date)
        val tvPollStatusDate: CATextView = view.findViewById(R.id.tv_poll_status_date)
        val tvStatus: CATextView = view.findViewById(R.id.tv_status)
        val unreadView: CATextView = view.findViewById(R.id.conversation_list_unread)
    }

    /**
     * Maps a server status code to a localized label through the application context, so the
     * result follows the app locale rather than the adapter context. The matching ignores case,
     * and an unmatched code is returned exactly as given.
     */
    fun getTranslatedStatus(status: String): String {
        var translatedStatus: String = status
        // Comparisons ignore case, so "ACTIVE" and "active" give the same label. onBindViewHolder,
        // by contrast, compares case-sensitively when it picks dates and click actions.
        if (status.equals("recipient_declined", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_declined)
        } else if (status.equals("pending_recipient_approval", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_pending)
        } else if (status.equals("active", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_active)
        } else if (status.equals("creator_ended_conversation", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_creator_ended)
        } else if (status.equals("recipient_ended_conversation", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_recipient_ended)
        } else if (status.equals("recipient_declined", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_recipient_declined)
        } else if (status.equals("recipient_deleted_conversation", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_recipient_deleted)
        } else if (status.equals("creator_deleted_conversation", ignoreCase = true)) {
            translatedStatus = MessagingApp.getApplication().getApplicationContext()
                .getString(R.string.poll_conversation_status_creator_deleted)
        }
        // Falls back to the input string, for example "archived" comes back as "archived" for the
        // caller to reformat.
        return translatedStatus
    }

    /**
     * Fetches the peer's contact record from the server by hashed id, stores it in
     * ContactsDatabase under userName, and reports through the listener on the main thread.
     * Success passes the new user id as a string. Each failure path passes a message, which may be
     * empty or null. A reply whose state is neither "Success" nor "Fail" calls neither method.
     */
    fun getFollowContactDetails(
        hashedRecipientId: String, userName: String,
        optPollingResponseListener: OptPollingResponseListener
    ) {
        // The database here is opened on the application context and not on mContext, so it does
        // not depend on the activity being alive when the worker thread finishes.
        val contactsDB: ContactsDatabase
        val context = MessagingApp.getApplication().getApplicationContext()
        contactsDB = ContactsDatabase(context)
        // The caller's own active user id and stored hashed and encrypted ids identify who is
        // asking. The recipient hash identifies whom to look up.
        val myActiveUserID = contactsDB.getMyActiveUserID()
        val requestParams: RequestParams = RequestParams()
        requestParams.put(
            QuickCommonAPIs.HASHED_USER_ID,
            CAPreferences.getString(CAPreference.HASHED_USER_ID)
        )
        requestParams.put(
            QuickCommonAPIs.ENCRYPTED_USER_ID,
            CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
        )
        requestParams.put("user_id", myActiveUserID)
        requestParams.put(QuickCommonAPIs.HASHED_RECIPIENT_ID, hashedRecipientId)

        // The synchronous client runs its response handler on the thread that calls get, so every
        // handler method below runs on the worker thread.
        val client = CACompatActivity.getSyncHttpClient()
        // The client blocks its calling thread, so the request runs on a worker thread and every
        // result is handed back on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // The thread is started at once and is not kept, so nothing can cancel it. A tap made
        // while a lookup is still running starts another one.
        Thread {
        client.get(
            QuickCommonAPIs.GET_FOLLOW_CONTACT_DETAILS,
            requestParams,
            object : JsonHttpResponseHandler() {

                // All four fields are read before state is checked, so a reply missing any of them
                // throws JSONException and is reported as a failure with the exception message.
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    response: JSONObject
                ) {

                    Log.d("CFirebaseMessaging", "Success Group Channel Sync -> ")
                    try {
                        val state = response.getString("state")
                        var message = response.getString("message")
                        val data = response.getString("data")
                        val errorCode = response.getInt("errorCode")
                        // Only an exact "Success" state together with errorCode 119 is treated as
                        // a found user. Any other code with a "Success" state reports failure with
                        // an empty message.
                        if (state == "Success") {
                            if (errorCode == 119) {
                                // The data field is itself a JSON string that holds a user object.
                                // Each user field read below is required, and a missing one goes
                                // to the JSONException handler.
                                val userObject: JSONObject = JSONObject(data).getJSONObject("user")
                                val cUser = CUser()
                                cUser.userID = userObject.getInt("userID")
                                cUser.activeUser = userObject.getInt("activeUser")
                                cUser.status = userObject.getInt("status")
                                cUser.updatedAt = userObject.getString("updatedAt")
                                cUser.publicKey = userObject.getString("publicKey")
                                cUser.createdAt = userObject.getString("createdAt")
                                cUser.updatedAt = userObject.getString("updatedAt")
                                cUser.isDMEnabled = userObject.getBoolean("isDMEnabled")
                                cUser.userIdHash = userObject.getString("userIdHash")
                                // The name is set from the number first, and userName is then set
                                // from the caller's label. That label is the same title the row
                                // shows for this peer.
                                cUser.setName(userObject.getString("number"))
                                cUser.number = userObject.getString("number")
                                cUser.userName = userName
                                // The user is written before the listener runs, because the click
                                // handler's callback looks the user up in ContactsDatabase again
                                // and not by the id passed to it.
                                contactsDB.addUser(cUser)
                                mainHandler.post { optPollingResponseListener.onSuccess(cUser.userID.toString()) }
                            } else {
                                mainHandler.post { optPollingResponseListener.onFailure("") }
                            }
                        } else if (state == "Fail") {

                            // For a "Fail" state the message shown is chosen from errorCode. Code
                            // 11 also logs the user out through UploadUtil before reporting, and
                            // code 23 keeps the server's own message.
                            when (errorCode) {
                                11 -> {
                                    message = "Non Authentic Call"
                                    UploadUtil.logout(
                                        MessagingApp.getApplication(),
                                        "getFollowContactDetails in PollDiscussionsListingAdapter"
                                    )
                                }

                                4 -> message = "Invalid User"
                                // For this code the message from the response body is passed on
                                // unchanged.
                                23 -> {}
                                else -> message = "Server Exception"
                            }
                            mainHandler.post { optPollingResponseListener.onFailure(message) }
                        }
                    } catch (e: JSONException) {
                        // Parse errors are printed, recorded in Crashlytics, and then reported
                        // through the listener with the exception's message, which may be null.
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        mainHandler.post { optPollingResponseListener.onFailure(e.message) }
                    }
                }

                // A transport failure with a plain-text body is turned into a message by
                // ApiErrorUtils from the throwable and status code, and only that message reaches
                // the listener. The longer log line adds the throwable's class name.
                override fun onFailure(
                    statusCode: Int, headers: Array<Header>?, responseString: String,
                    throwable: Throwable
                ) {

                    val errorMessage: String? =
                        ApiErrorUtils().getErrorMessage(throwable, statusCode)
                    val message = "Get Group DM Failure -> $errorMessage ${throwable.javaClass.name}"
                    Log.d("PollDiscussionList", message)
                    mainHandler.post { optPollingResponseListener.onFailure(errorMessage) }
                }

                // This overload receives no text body. It passes the JSON body's string form, or
                // "null" when the body is missing, to the text overload above, so every transport
                // failure ends in the same listener call.
                override fun onFailure(
                    statusCode: Int, headers: Array<Header>?, throwable: Throwable,
                    errorResponse: JSONObject?
                ) {
                    // A failure without a body, or with a JSON body, arrives here; it is reported
                    // the same way as one with a plain-text body.
                    onFailure(statusCode, headers, errorResponse.toString(), throwable)
                }
            })
        }.start()
    }

}
