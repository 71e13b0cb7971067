/*
 * Reacts to the JSON reply to a request made from a stream item. A reply without an "error" key
 * refreshes the hosting activity's campaign balance, unless the request carried response_status=1.
 * An error reply shows its message in a snackbar.
 */
package com.zenrilor.messaging.ui.stream

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.Console
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class PostResponseHandler(private val requestParams: RequestParams, private val holder: StreamViewHolder) : JsonHttpResponseHandler() {
    override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
        super.onSuccess(statusCode, headers, response)
        // Empty unless the reply text contains an "error": key at any depth, so the checks below
        // detect an error reply.
        val responseString = if (response.toString().contains("\"error\":")) response.toString() else ""
        if (!requestParams.toString().contains("response_status=1") && !responseString.contains("\"error\":")) {
            (holder.itemView.context as CACompatActivity).updateTransactionBalance("Campaign")
        } else if (responseString.contains("\"error\":")) {
            try {
                // Throws JSONException when the top-level "error" is missing, for example when
                // only a nested key matched; that case is reported and nothing is shown.
                val errorMsg = response.getString("error")
                Console.showSnackBar(holder.itemView.context, errorMsg, 5, true, null, null)
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

}
