/*
 * A dialog that collects a redemption code as the user types, shaping it into three groups of
 * three characters split by hyphens. It posts the code with the stored user identifiers to the
 * redeem endpoint. Typing is handled by a TextWatcher: beforeTextChanged records whether the edit
 * is a one-character backspace over a hyphen, and afterTextChanged reads those flags to remove or
 * insert hyphens. The positive button checks the whole code against a pattern before any request
 * is sent. Server replies are shown as toasts, and on success the main activity is asked to update
 * its balance.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditRedeemDialog extends CADialog
{
	/**
	 * The argument Bundle is always empty, so the dialog needs no arguments.
	 */
	public static CreditRedeemDialog newInstance() {
		CreditRedeemDialog fragment = new CreditRedeemDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The code input field, read again by the positive button's click handler when the request is
	 * built.
	 */
	MAEditText editText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_redeem, null);

		editText = layout.findViewById(R.id.edit_redeem_code);
		editText.setHint("ABC-DEF-123");
		editText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		// The watcher's own edits fire the watcher again, so every callback checks isFormatting
		// and returns at once while a formatting pass is running.
		editText.addTextChangedListener(new TextWatcher()
		{
			// State that beforeTextChanged sets for the next afterTextChanged: whether the edit is
			// a single backward delete, whether the deleted character was a hyphen, and where that
			// hyphen was.
			private int hyphenStart;
			private boolean isFormatting;
			private boolean deletingHyphen;
			private boolean deletingBackward;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				if(isFormatting) return;
				int selStartPos = Selection.getSelectionStart(s);
				int selEndPos = Selection.getSelectionEnd(s);
				// This matches only a one-character delete with no selection, for example
				// backspace, where count is 1 and after is 0; a selection delete or any insert
				// clears both flags.
				if(after<count && selStartPos==selEndPos && count-after==1)
				{
					deletingBackward = true;
					if(s.charAt(start+count-1)=='-')
					{
						deletingHyphen = true;
						hyphenStart = start+count-1;
					}
					else
					{
						deletingHyphen = false;
					}
				}
				else
				{
					deletingBackward = false;
					deletingHyphen = false;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				if(isFormatting) return;
				isFormatting = true;
				// When a hyphen is backspaced, the character before it is removed as well. For
				// example "ABC-" becomes "ABC" and then "AB". Without this, the length-3 rule
				// below would append the hyphen again straight away.
				if(deletingBackward && deletingHyphen && editable.length()>1) editable.delete(hyphenStart-1, hyphenStart);
				// A hyphen is appended when the text reaches length 3 or 7 and holds fewer than
				// two hyphens. So "ABC" becomes "ABC-" and "ABC-DEF" becomes "ABC-DEF-". Once two
				// hyphens exist nothing is added. The count loop stops at three because only
				// "fewer than two" matters.
				if(editable.length()==3||editable.length()==7)
				{
					int hyphenCount = 0;
					for(int i = 0; i<editable.length() && hyphenCount<3; i++)
					{
						if(editable.charAt(i)=='-') hyphenCount++;
					}
					if(hyphenCount<2) editable.append('-');
				}
				isFormatting = false;
			}
		});

		setTitle(R.string.redeem_a_code);

		setPositiveButton(R.string.redeem, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The code must be exactly three groups of three, each character an uppercase
				// letter or a digit 1 to 9 (zero is not accepted), for example "ABC-DEF-123".
				if(editText.getText()
						.toString()
						.toUpperCase()
						.matches("[A-Z1-9]{3}-[A-Z1-9]{3}-[A-Z1-9]{3}"))
				{
					RequestParams requestParams = new RequestParams();

					// The request carries the hashed and encrypted user ids read from preferences,
					// plus the uppercased code exactly as typed, hyphens included.
					String my_phone_no = CAPreferences.getString(CAPreference.HASHED_USER_ID);
					String encrypted_user_id = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);

					requestParams.add("user_id", my_phone_no);
					requestParams.put("encrypted_user_id", encrypted_user_id);
					requestParams.put("redeem_code", editText.getText().toString().toUpperCase());

					CACompatActivity.getAsyncHttpClient2()
							.post(WebService.REDEEM_CODE, requestParams, new JsonHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response)
						{
							super.onSuccess(statusCode, headers, response);

							if(response!=null)
							{
								// Both checks run on the whole JSON text rather than on a field,
								// and they are independent, so a reply containing both words
								// updates the balance and also shows the error.
								if(response.toString().contains("SUCCESS"))
								{
									MessagingApp.getApplication().getMainActivity().updateTransactionBalance(
											"Code Redeemed");
								}
								if(response.toString().contains("error"))
								{
									try
									{
										// The toast shows the reply's "error" value; if that key
										// cannot be read, a generic redeem error is shown instead.
										String error = response.get("error").toString();
										Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
									}
									catch(JSONException e)
									{
										e.printStackTrace();

										Toast.makeText(mContext,
												mContext.getString(R.string.error_redeeming_code),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
							else
							{
								// A null JSON body is treated as a failed redeem.
								Toast.makeText(mContext, mContext.getString(R.string.error_redeeming_code),
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String res, Throwable
								t)
						{
							super.onFailure(statusCode, headers, res, t);

							Toast.makeText(mContext, mContext.getString(R.string.unable_to_redeem_code),
																Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable t,
								JSONObject errorResponse)
						{
							super.onFailure(statusCode, headers, t, errorResponse);

							Toast.makeText(mContext, mContext.getString(R.string.unable_to_redeem_code),
																Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					// Nothing is sent when the pattern check fails; the user only sees a toast.
					Toast.makeText(mContext, getString(R.string.invalid_redemption_code),
																	Toast.LENGTH_SHORT).show();
				}
			}
		});

		setNegativeButton(getString(R.string.cancel), v ->
		{
		});

		setCustomView(layout);
		return super.onCreateDialog(savedInstanceState);
	}
}
