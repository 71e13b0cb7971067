/*
 * Fetches the current user's credit balance from the backend and passes the JSON reply, or an
 * error message, to the given listener.
 */
package com.zenrilor.messaging.ui.credits;

import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CreditsUtil
{

	public static String TAG = "CreditsUtil";

	public static void getTokensBalance(BalanceCreditsResponseListener balanceCreditsResponseListener) throws UnsupportedEncodingException
	{
		Log.d(TAG, "getTokensBalance -> ");

		// When UploadUtil.hasDefaultAuth() is true, the listener gets "Auth Error" and no request
		// is sent.
		if(UploadUtil.hasDefaultAuth()) {
			balanceCreditsResponseListener.onFailure("Auth Error");
			return;
		}

		// The URL template's two placeholders are filled from preferences: the hashed user id as
		// stored, the encrypted id URL-encoded as UTF-8, which is why this method declares
		// UnsupportedEncodingException.
		String url = APIConstants.GET_TOKENS_BALANCE_URL.replace("{my_phone_no}",
				CAPreferences.getString(CAPreference.HASHED_USER_ID))
				.replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8"));


		// Off the main thread the synchronous client is used, so the listener is called before
		// this method returns. On the main thread the async client answers later.
		AsyncHttpClient client = Looper.myLooper() != Looper.getMainLooper() ? CACompatActivity.getSyncHttpClient2() : CACompatActivity.getAsyncHttpClient2();

		client.get(url, null, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseString)
			{
				super.onSuccess(statusCode, headers, responseString);
				Log.d(TAG, "Success Balance Query -> ");

				// A null JSON body is reported to the listener as a failure.
				if(responseString!=null)
				{
					balanceCreditsResponseListener.onSuccess(responseString);
				}
				else
				{
					balanceCreditsResponseListener.onFailure("Empty response");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Both failure overloads, whether the error body was JSON or text, reduce to one
				// message from the status code and throwable for the listener.
				String error = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
				balanceCreditsResponseListener.onFailure(error);
				Log.d(TAG, "Failed Balance Query -> " + error);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable)
			{
				super.onFailure(statusCode, headers, errorResponse, throwable);
				String error = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
				balanceCreditsResponseListener.onFailure(error);
			}
		});

	}

}
