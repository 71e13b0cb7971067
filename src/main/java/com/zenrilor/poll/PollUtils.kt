/*
 * Helpers for the poll feature: reformatting date strings, fetching the user's poll list, and
 * opening SurveyCreatorActivity to create a poll from a message or text. fetchPollList sends the
 * hashed and encrypted user ids, parses a successful JSON reply into PollItems, stores it through
 * PollsDBHelper and then passes the raw JSON to the listener. The shared isRunning flag is true
 * from the start of a fetch until one of its callbacks finishes. Each createPollCampaign overload
 * builds an Intent with the question text, an optional picture Uri and the stream_card flag. Three
 * of them first check the MEI_DATA_LOGGED_IN preference and otherwise show a snackbar whose action
 * opens LoginActivity.
 */
package com.zenrilor.poll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.login.LoginActivity
import com.zenrilor.messaging.ui.messagelist.MessageItem
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.CursorUtils
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.personality.WebService
import com.zenrilor.poll.activities.PollListingActivity
import com.zenrilor.poll.models.PollItems
import com.zenrilor.surveyui.activities.SurveyCreatorActivity
import cz.msebera.android.httpclient.Header
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object PollUtils {
    @JvmStatic
    var isRunning = false

    /**
     * Parses value with existingFormat and re-renders it with newFormat in the default locale, so
     * "yyyy-MM-dd" to "dd MMM" gives the day followed by the short month name. A null value, an
     * unparsable value or a bad or null pattern all return an empty string instead of throwing.
     */
    fun formatDate(value: String?, existingFormat: String?, newFormat: String?): String {
        var formattedDate = ""
        try {
            // The source formatter is built before the null check, so a null existingFormat throws
            // here and is caught, even when value is null.
            val existingSDF = SimpleDateFormat(existingFormat, Locale.getDefault())
            if (value != null) formattedDate = SimpleDateFormat(newFormat, Locale.getDefault()).format(existingSDF.parse(value))
        } catch (e: Exception) {
            formattedDate = ""
        }

        return formattedDate
    }

    @JvmStatic
    fun fetchPollList(mContext: Context, listener: OptPollingResponseListener) {
        // Raised before the request is sent, so a caller that checks the flag sees a fetch in
        // progress as soon as this method is entered.
        isRunning = true
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        // Off the main thread the synchronous client is used
        val api: AsyncHttpClient = if (Looper.myLooper() != Looper.getMainLooper())
            CACompatActivity.getSyncHttpClient2()
        else
            CACompatActivity.getAsyncHttpClient2()
        // With the synchronous client, the loopj handler runs on the calling thread before get
        // returns, so isRunning is already false again when this call ends.
        api.get(WebService.GET_POLL_LIST_FOR_USER, params, object: JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                Log.d(PollListingActivity.TAG,"fetchPollList -> Success")
                // A null body on success stores nothing and never calls the listener; only the
                // running flag is cleared.
                if(response != null) {
                    val pollItems = Gson().fromJson(response.toString(), PollItems::class.java)
                    // Items are written to the database before the listener is told, so a listener
                    // that reads the polls table sees the new rows.
                    PollsDBHelper.getInstance(mContext).add(pollItems)
                    listener.onSuccess(response.toString())
                }
                isRunning = false
            }

            // Called when the server sent a JSON error body; the message comes from the throwable
            // and status code alone.
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, response: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, response)
                val errorMessage = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(PollListingActivity.TAG,"fetchPollList -> Fail -> $errorMessage")
                listener.onFailure(errorMessage)
                isRunning = false
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                super.onFailure(statusCode, headers, responseString, throwable)
                val utils = ApiErrorUtils()
                // With a null throwable the listener gets no callback at all for this failure.
                if (throwable != null) {
                    val errorMessage = utils.getErrorMessage(throwable, statusCode)
                    listener.onFailure(errorMessage)
                    Log.d(PollListingActivity.TAG,"fetchPollList -> Fail -> $errorMessage")
                }
                isRunning = false
            }
        })
    }

    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, messageItem: MessageItem, streamTo: Boolean) {
        // SMS text comes from the body and MMS text from the slideshow. Every "[Data Messaging]"
        // marker is removed, and an MMS without slideshow text yields an empty question.
        val message = if (messageItem.isSms) {
            messageItem.mBody.replace("[Data Messaging]", "")
        } else {
            if (messageItem.mSlideshow != null && messageItem.mSlideshow.hasText()) {
                messageItem.mSlideshow.text.replace("[Data Messaging]", "")
            } else {
                ""
            }
        }
        val intent = Intent(mContext, SurveyCreatorActivity::class.java)
        intent.putExtra("campaign_poll_question", message)
        intent.putExtra("stream_card", streamTo)
        // The MMS part table is only queried when the message has an attachment to copy; this
        // overload does not check the login preference.
        if (MessageUtils.haveSomethingToCopyToSDCard(mContext, messageItem.mMsgId)) {
            val msgUri = Uri.parse("content://mms/part/")
            // The projection fixes the column indices read below: 0 is the part id, 1 the stored
            // file path and 2 the content type.
            val cursor = mContext.getContentResolver().query(msgUri, arrayOf("_id", "_data", "ct"), "mid=" + messageItem.mMsgId, null, null)
            var imageUri: Uri? = null
            if(CursorUtils.isValid(cursor)) {
                if(cursor!!.moveToFirst()) {
                    // The first part with data that is neither text nor SMIL is taken as the picture
                    do {
                        val type = cursor.getString(2)
                        // Parts with an empty _data path are skipped as well, since they have no
                        // stored file to point at.
                        if (type == "text/plain" || type == "application/smil" || TextUtils.isEmpty(cursor.getString(1))) {
                            continue
                        }
                        imageUri = Uri.parse("content://mms/part/" + cursor.getString(0))
                        break
                    } while (cursor.moveToNext())
                }
            }
            // Closed whether or not a picture part was found.
            cursor?.close()
            // imageUri stays null when no part qualifies, and the extra is then added with a null
            // value.
            intent.putExtra("campaign_poll_question_picture", imageUri)
        }
        mContext.startActivity(intent)
    }

    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, messageItem: Message, streamTo: Boolean = false) {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            val intent = Intent(mContext, SurveyCreatorActivity::class.java)
            // For plain text, data holds the question itself; any other MIME type treats data as a
            // Uri string for the picture.
            if (messageItem.mimeType == MimeType.TEXT_PLAIN) {
                intent.putExtra("campaign_poll_question", messageItem.data)
            } else {
                intent.putExtra("campaign_poll_question_picture", Uri.parse(messageItem.data))
            }
            intent.putExtra("stream_card", streamTo)
            mContext.startActivity(intent)
        } else {
            // When not logged in, no Intent is started; the snackbar's login action opens
            // LoginActivity in a new task.
            Console.showSnackBar(mContext, mContext.getString(R.string.login_to_do_that), 5, true, mContext.getString(R.string.login), View.OnClickListener {
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            })
        }
    }

    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, messageItem: String?, picUri: String?, streamTo: Boolean) {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            val intent = Intent(mContext, SurveyCreatorActivity::class.java)
            // messageItem is the question text and may be null, in which case the extra is stored
            // as null.
            intent.putExtra("campaign_poll_question", messageItem)
            // No picture extra for a text-only poll: SurveyCreatorActivity requires a present one
            // to be non-null.
            picUri?.let { intent.putExtra("campaign_poll_question_picture", Uri.parse(it)) }
            intent.putExtra("stream_card", streamTo)
            mContext.startActivity(intent)
        } else {
            Console.showSnackBar(mContext, mContext.getString(R.string.login_to_do_that), 5, true, mContext.getString(R.string.login), View.OnClickListener {
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            })
        }
    }

    @JvmStatic
    fun createPollCampaign(mContext: CACompatActivity, message: String, streamTo: Boolean) {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            val intent = Intent(mContext, SurveyCreatorActivity::class.java)
            intent.putExtra("campaign_poll_question", message)
            intent.putExtra("stream_card", streamTo)
            mContext.startActivity(intent)
        } else {
            Console.showSnackBar(mContext, mContext.getString(R.string.login_to_do_that), 5, true, mContext.getString(R.string.login), View.OnClickListener {
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            })
        }
    }
}
