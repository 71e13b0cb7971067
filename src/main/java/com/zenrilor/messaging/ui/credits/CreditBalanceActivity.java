/*
 * Shows the user's credit balance and offers screens for buying credit bundles, subscriptions,
 * redeeming credits and watching an ad for credits. onCreate binds and styles the views, registers
 * preference callbacks and starts the first balance query. getMyTokens shows a shared progress
 * dialog, asks CreditsUtil for the balance and writes either the figure or a dash into tokenValue.
 * The refresh icon, a successful ad and returns from the bundle and subscription screens all run
 * that same query again. The dialog is dismissed in each callback, in the encoding-error path and
 * in onDestroy.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.InsufficientCreditsDialog;
import com.zenrilor.messaging.utils.Console;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditBalanceActivity extends CACompatActivity {

	private static final String TAG = CreditBalanceActivity.class.getSimpleName();

	@BindView(R.id.root)
	View mRoot;
	@BindView(R.id.balance_token_title)
	CATextView balanceTitle;
	@BindView(R.id.token_value)
	CATextView tokenValue;
	@BindView(R.id.refresh_button)
	AppCompatImageView refreshButton;
	@BindView(R.id.toolbar_title)
	CATextView title;
	@BindView(R.id.credits_help_text)
	CATextView helpText;
	@BindView(R.id.button_credits)
	Button buyCreditsButton;
	@BindView(R.id.inapp_subscription)
	Button inappSubscriptions;
	@BindView(R.id.buy_credits)
	ConstraintLayout creditsLayout;
	@BindView(R.id.redeem_credits_button)
	Button redeemCreditsButton;
	@BindView(R.id.earn_credits_button)
	Button watchVideosButton;
	/**
	 * One indeterminate, non-cancelable dialog is reused by every getMyTokens call, and the
	 * isShowing checks keep it from being shown twice.
	 */
	private ProgressDialog dialog;
	/**
	 * Holds this activity so the lambdas can pass it to FontManager and getMyTokens can test
	 * isFinishing.
	 */
	private CACompatActivity mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_credits);
		ButterKnife.bind(this);
		showBackButton(true);
		mContext = this;
		// The dialog is built before the first getMyTokens call so that call can show it, and
		// setCancelable(false) holds the loading state until a result arrives.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.loading_please_wait));
		getMyTokens();
		setTitle(getString(R.string.my_credits));
		setTitleCentered();
		// The refresh icon reruns the whole query, dialog included, and the ad success callback
		// below reaches the same listener through performClick.
		refreshButton.setOnClickListener(v -> getMyTokens());
		// One ad dialog serves the activity and starts loading up front so it can be shown when
		// the earn button is pressed.
		InsufficientCreditsDialog insufficientCreditsDialog = new InsufficientCreditsDialog(this);
		insufficientCreditsDialog.loadAd();
		// Font family and font weight changes both rebuild the button typeface on all four
		// buttons.
		LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, value -> {
			buyCreditsButton.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
			inappSubscriptions.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
			redeemCreditsButton.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
			watchVideosButton.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
		});
		LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, value -> {
			buyCreditsButton.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
			redeemCreditsButton.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
			inappSubscriptions.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
			watchVideosButton.setTypeface(FontManager.getFont(mContext, FontManager.TEXT_TYPE_BUTTON));
		});
		// Every button first gets the primary theme color and its matching text color.
		LiveViewManager.registerView(CAPreference.THEME, this, value -> {
			buyCreditsButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
			buyCreditsButton.setTextColor(ThemeManager.getTextOnColorPrimary());
			inappSubscriptions.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
			inappSubscriptions.setTextColor(ThemeManager.getTextOnColorPrimary());
			redeemCreditsButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
			redeemCreditsButton.setTextColor(ThemeManager.getTextOnColorPrimary());
			watchVideosButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
			watchVideosButton.setTextColor(ThemeManager.getTextOnColorPrimary());
			// When either flavor constant equals this string, ignoring case, the buy and
			// subscription buttons are recolored with a lightened primary and the secondary text
			// color, so this block must stay after the one above that it overwrites.
			if ("prod_mei_messages_improved".equalsIgnoreCase(Constants.HUAWEI_FLAVOR) || "prod_mei_messages_improved".equalsIgnoreCase(Constants.SAMSUNG_FLAVOR)) {
				buyCreditsButton.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getColor()), PorterDuff.Mode.SRC_ATOP);
				buyCreditsButton.setTextColor(ThemeManager.getTextOnColorSecondary());
				inappSubscriptions.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getColor()), PorterDuff.Mode.SRC_ATOP);
				inappSubscriptions.setTextColor(ThemeManager.getTextOnColorSecondary());
			}
		});
		// The bundle panel gets a darkened background so it stands apart from the root, which the
		// second BACKGROUND callback at the end of onCreate recolors.
		LiveViewManager.registerView(CAPreference.BACKGROUND, this, value -> creditsLayout.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.SRC_ATOP));
		// Request codes 1145 and 1146 make onActivityResult reload the balance, while 1147 from
		// the redeem screen does not.
		buyCreditsButton.setOnClickListener(v -> {
			Intent intent = new Intent(this, CreditsBundlesActivity.class);
			startActivityForResult(intent, 1145);
		});
		inappSubscriptions.setOnClickListener(v -> {
			Intent intent = new Intent(this, SubscriptionActivity.class);
			startActivityForResult(intent, 1146);
		});
		redeemCreditsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreditBalanceActivity.this, RedeemCreditsActivity.class);
				startActivityForResult(intent, 1147);
			}
		});
		watchVideosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insufficientCreditsDialog.showWhenLoaded = true;
				// A new listener is added on each press: success triggers the refresh button so
				// the new balance is fetched, and failure posts a themed toast to the UI thread.
				insufficientCreditsDialog.addListener(new GeneralResponseListener() {
					@Override
					public void onSuccess(String response) {
						refreshButton.performClick();
					}

					@Override
					public void onFailure(String error) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Console.toastThemed(getString(R.string.loading_please_wait), true, 0);
							}
						});
					}
				});
				insufficientCreditsDialog.showAd();
			}
		});
		// These colors are read from the theme once at creation and are not tied to a preference
		// callback, so they keep these values until the activity is created again.
		refreshButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
		balanceTitle.setTextSize(20.0F);
		balanceTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
		tokenValue.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
		// A zero-offset shadow of radius 10 in the text color gives the balance figure a glow.
		tokenValue.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
		tokenValue.setTextSize(44.0F);
		showTokenBalance(false, false);
		// LinkMovementMethod together with setLinksClickable lets links in the help text respond
		// to taps.
		helpText.setMovementMethod(LinkMovementMethod.getInstance());
		helpText.setLinksClickable(true);
		helpText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
		LiveViewManager.registerView(CAPreference.BACKGROUND, this, value -> mRoot.setBackgroundColor(ThemeManager.getBackgroundColor()));
	}

	@Override
	public void getMyTokens() {
		// The dialog is shown only when it exists, is not already up and the activity is not
		// finishing, and any exception from show is swallowed so the request below still goes out.
		if (null != dialog && !dialog.isShowing() && null != mContext && !mContext.isFinishing()) {
			try {
				dialog.show();
			} catch (Exception ignored) {

			}
		}
		try {
			CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {
				@Override
				public void onSuccess(JSONObject response) {
					// Dismissal comes first so the dialog closes even when the response has
					// neither key or fails to parse.
					if (null != dialog && dialog.isShowing()) {
						dialog.dismiss();
					}
					Log.d(TAG, response.toString());
					try {
						// Keys are found by searching the serialized JSON text, and an error key
						// wins over a balance key; for example
						// {"balance":"25","consecutive_days":"3"} shows 25, stores "25" and "3" in
						// preferences and passes the response on to SubscriptionActivity.
						if (response.toString().contains("\"error\":")) {
							String errorMessage = response.getString("error");
							// Five seconds becomes 5000 ms, passed as a custom Snackbar duration,
							// and the balance is replaced with a dash.
							Snackbar.make(refreshButton, getString(R.string.balance_query_messages_error) + " " + errorMessage, (int) TimeUnit.SECONDS.toMillis(5)).show();
							tokenValue.setTextSize(44.0F);
							tokenValue.setText("-");
						} else if (response.toString().contains("\"balance\":")) {
							String tokenString = response.getString("balance");
							tokenValue.setTextSize(44.0F);
							tokenValue.setText(String.format("%s", tokenString));
							// The balance is stored as the string read from the response, not as a
							// number.
							CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, tokenString);
							// consecutive_days is optional, and without it the stored value stays
							// as it was.
							if (response.toString().contains("\"consecutive_days\":")) {
								String consecutiveDays = response.getString("consecutive_days");
								CAPreferences.setString(CAPreference.CONSECUTIVE_DAYS, consecutiveDays);
							}
							// Only responses that carry a balance reach the subscription update.
							SubscriptionActivity.updateSubscriptionInfo(response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(String error) {
					if (null != dialog && dialog.isShowing()) {
						dialog.dismiss();
					}
					Snackbar.make(refreshButton, getString(R.string.balance_query_messages_error) + " " + error, (int) TimeUnit.SECONDS.toMillis(5)).show();
					tokenValue.setTextSize(44.0F);
					tokenValue.setText("-");
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
			Snackbar.make(refreshButton, getString(R.string.balance_query_messages_error) + " Error code 3", (int) TimeUnit.SECONDS.toMillis(5)).show();
			tokenValue.setTextSize(44.0F);
			tokenValue.setText("-");
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving the activity's window.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar back arrow behaves like the system back key.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated credits menu visible.
		getMenuInflater().inflate(R.menu.credits_menu, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the bundle and subscription screens trigger a reload, whatever their resultCode.
		if (requestCode == 1145 || requestCode == 1146) {
			getMyTokens();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
