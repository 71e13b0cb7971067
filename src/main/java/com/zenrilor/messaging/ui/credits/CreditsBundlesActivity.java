/*
 * Sells credit bundles through Google Play Billing and reports each completed purchase to the
 * app's backend before consuming it. Every billing call is wrapped in executeServiceRequest, which
 * runs the action at once if the client is connected or else opens a connection and runs it after
 * a successful setup. onCreate first processes purchases still owned from earlier and then loads
 * three product SKUs into CreditBundleViews. Their buy buttons start the purchase flow, and Play's
 * answer comes back through onPurchasesUpdated into handlePurchase. A product is consumed only
 * after the backend replies with SUCCESS or CONSUMED. Almost every step first checks
 * supportsPurchases, so if that check turns false the remaining billing and network work stops.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Console;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsBundlesActivity extends CACompatActivity implements PurchasesUpdatedListener
{
	@BindView(R.id.bundles_layout) LinearLayout bundlesLayout;
	@BindView(R.id.loading) ProgressBar loading;
	@BindView(R.id.root) View mRoot;

	/**
	 * Created once in onCreate with this activity as the purchases listener, and only when
	 * supportsPurchases is true. Later methods use it only behind supportsPurchases checks.
	 */
	private BillingClient billingClient;
	/**
	 * Set when a buy button starts a flow and cleared in onPurchasesUpdated; while it is set,
	 * further buy taps only show a toast.
	 */
	private boolean purchaseInProgress = false;
	/**
	 * Set true only by a successful billing setup and false on disconnect; executeServiceRequest
	 * reads it to choose between running now and reconnecting.
	 */
	private boolean mIsServiceConnected;
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_credits_bundles);
		ButterKnife.bind(this);
		showBackButton(true);
		mActivity = this;
		setTitle(getString(R.string.buy_credits));
		setTitleCentered();
		showTokenBalance(true, false);

		LiveViewManager.registerView(CAPreference.BACKGROUND, this, value ->
				mRoot.setBackgroundColor(ThemeManager.getBackgroundColor()));
		loading.getIndeterminateDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

		if(supportsPurchases())
		{
			if(billingClient==null)
			{
				BillingClient.Builder builder = BillingClient.newBuilder(this);
				builder.enablePendingPurchases();
				builder.setListener(this);
				billingClient = builder.build();
			}

			// The flag starts false, so this first request opens the billing connection and runs
			// the block once setup reports OK.
			executeServiceRequest(() ->
			{
				// Owned but unconsumed purchases from earlier sessions are sent to the backend
				// again before the product list is shown.
				refreshPurchases();

				List<String> skuList = new ArrayList<>();
				skuList.add("mei10");
				skuList.add("mei100");
				skuList.add("mei1000");

				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

				billingClient.querySkuDetailsAsync(params.build(),
						new SkuDetailsResponseListener()
						{
							@Override
							public void onSkuDetailsResponse(BillingResult billingResult,
																			List<SkuDetails> skuDetailsList)
							{
								loading.setVisibility(View.GONE);

								if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
								{
									// The SKU callback may run off the main thread, so the view
									// building and the finish() on failure are posted to the main
									// looper when needed.
									if(Looper.myLooper()==Looper.getMainLooper()) buildSkuDetails(skuDetailsList);
									else
									{
										new Handler(Looper.getMainLooper()).post(() ->
												buildSkuDetails(skuDetailsList));
									}
								}
								else
								{
									if(Looper.myLooper()==Looper.getMainLooper()) failedToLoadProducts();
									else
									{
										new Handler(Looper.getMainLooper())
												.post(new Runnable()
												{
													@Override
													public void run()
													{
														failedToLoadProducts();
													}
												});
									}
								}
							}
						});
			});
		}
		else
		{
			// Without purchase support no SKUs are queried; the spinner is hidden and the empty
			// bundle area is dimmed.
			loading.setVisibility(View.GONE);

			bundlesLayout.setBackgroundColor(ThemeManager.getTextOnColorSecondary());
			bundlesLayout.setAlpha(0.11f);
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{

	}

	/**
	 * True only when MEI_DATA_LOGGED_IN is set together with at least one of
	 * CRUSHH_STATS_ANALYTICS_FEATURES or MESSAGING_STREAM.
	 */
	public static boolean supportsPurchases()
	{
		return (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
				&& CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN))

				||

				(CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
						&& CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void buildSkuDetails(List<SkuDetails> skuDetailsList)
	{
		if(supportsPurchases())
		{
			// Existing bundle views are removed so a repeated call does not add the same products
			// twice.
			bundlesLayout.removeAllViewsInLayout();
			for(SkuDetails details : skuDetailsList)
			{
				CreditBundleView view = new CreditBundleView(this, details);
				bundlesLayout.addView(view);
				view.buyButton.setOnClickListener(v ->
				{
					// This single flag lets only one purchase flow run at a time across all bundle
					// buttons.
					if(purchaseInProgress)
					{
						Console.toastThemed(getString(R.string.transaction_pending_wait),
								true, Toast.LENGTH_LONG);
						return;
					}
					purchaseInProgress = true;
					loading.setVisibility(View.VISIBLE);
					executeServiceRequest(() ->
					{
						BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
						flowParams.setSkuDetails(details);
						BillingFlowParams params = flowParams.build();
						BillingResult res = billingClient.launchBillingFlow(mActivity, params);
						// ITEM_ALREADY_OWNED means an earlier purchase of this SKU was never
						// consumed, so the refresh sends it to the backend, which can lead to it
						// being consumed.
						if(res.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
						{
							Log.w("CreditsBundlesActivity",
										"ITEM_ALREADY_OWNED response, attempting refresh");
							refreshPurchases();
						}
					});
				});
			}
		}
	}

	private void failedToLoadProducts()
	{
		Console.toastThemed(getString(R.string.cannot_load_bundles), true, Toast.LENGTH_SHORT);
		finish();
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
	{
		Intent intent = new Intent();

		// Because of this early return, the result-code branches below run only when Play supplies
		// a non-null purchase list. The flag and spinner are reset on every path so the buy
		// buttons work again.
		if(!supportsPurchases() || purchases==null)
		{
			purchaseInProgress = false;
			loading.post(() -> loading.setVisibility(View.GONE));
			return;
		}
		purchaseInProgress = false;



		// The spinner is hidden through loading.post, so the change runs on the view's thread
		// whatever thread delivered this callback.
		loading.post(new Runnable()
		{
			@Override
			public void run()
			{
				loading.setVisibility(View.GONE);
			}
		});

		// OK sends each returned purchase to handlePurchase; the activity result reports OK or
		// CANCELED to whatever launched this screen.
		if(result.getResponseCode()==BillingClient.BillingResponseCode.OK)
		{
			for(Purchase purchase : purchases)
			{
				handlePurchase(purchase);
			}
			setResult(RESULT_OK, intent);
		}
		else if(result.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED)
		{
			Log.i("CreditsBundlesActivity",
					"onPurchasesUpdated() - user cancelled the purchase flow - skipping");
			setResult(RESULT_CANCELED, intent);
		}
		else if(result.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			Log.w("CreditsBundlesActivity", "ITEM_ALREADY_OWNED response, attempting refresh");
			refreshPurchases();
			setResult(RESULT_OK, intent);
		}
		else
		{
			Log.w("CreditsBundlesActivity", "onPurchasesUpdated() got unknown resultCode: " + result
					.getResponseCode());
			setResult(RESULT_CANCELED, intent);
		}
	}

	/**
	 * Refreshes the shown balance first, then queries owned in-app purchases synchronously inside
	 * the billing request and passes each one to handlePurchase.
	 */
	public void refreshPurchases()
	{
		if(supportsPurchases())
		{
			callMeiCredits();
			executeServiceRequest(() ->
			{
				// Query purchases
				Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(
						BillingClient.SkuType.INAPP);
				// Check for purchases query
				if(queryPurchases.getResponseCode()==BillingClient.BillingResponseCode.OK)
				{
					// requireNonNull throws if Play reports OK but gives no purchase list.
					for(Purchase purchase : Objects.requireNonNull(queryPurchases.getPurchasesList()))
					{
						handlePurchase(purchase);
					}
				}
			});
		}
	}

	private void handlePurchase(Purchase purchase)
	{
		// Purchases whose first SKU is "free_ads" are never sent or consumed here; only the first
		// SKU of a purchase is examined.
		if(purchase.getSkus().get(0).equalsIgnoreCase("free_ads")) return;
		if(!supportsPurchases()) return;

		// Only PURCHASED purchases are reported; a pending one is skipped and comes back through a
		// later refresh once its state changes.
		if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
		{
			String productId = purchase.getSkus().get(0);
			String orderId = purchase.getOrderId();
			String purchaseToken = purchase.getPurchaseToken();
			long purchaseTime = purchase.getPurchaseTime();

			// The backend receives the user identifiers plus the Play order id, purchase token and
			// purchase time.
			RequestParams requestParams = new RequestParams();
			requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
			requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
			requestParams.put("package_name", getPackageName());
			requestParams.put("developer_account", "mei");
			requestParams.put("product_name", productId);
			requestParams.put("order_id", orderId);
			requestParams.put("purchase_token", purchaseToken);
			requestParams.put("purchase_time", purchaseTime);

			getAsyncHttpClient2().post(
					APIConstants.PURCHASE_CREDITS,
					requestParams,
					new JsonHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode,
															Header[] headers,
															JSONObject responseString)
						{
							super.onSuccess(statusCode, headers, responseString);
							if(responseString!=null)
							{
								// An error reply leaves the purchase unconsumed, so a later
								// refreshPurchases reports it to the backend again.
								if(responseString.toString().contains("\"error\""))
								{
									try
									{
										String errorString = responseString.getString("error");
										Toast.makeText(getApplicationContext(),
												"CRITICAL ERROR: " + errorString
														+ getString(R.string.contact_for_support),
												Toast.LENGTH_LONG)
												.show();
										Log.e("HandlePurchase", errorString);
									}
									catch(JSONException e)
									{
										Toast
												.makeText(getApplicationContext(), "CRITICAL ERROR: "
																+ statusCode + ":\n"
																+ responseString.toString()
																+ getString(
																R.string.contact_for_support),
																      Toast.LENGTH_LONG)
												.show();
										e.printStackTrace();
										Log.e("HandlePurchase", responseString.toString());
									}
								}
								else if(responseString.toString().contains("\"status\""))
								{
									try
									{
										// The balance is refreshed for any status value, and again
										// after a consume is started; statuses other than SUCCESS
										// or CONSUMED do nothing else.
										String status = responseString.getString("status");
										callMeiCredits();
										switch(status)
										{
											case "SUCCESS":
											case "CONSUMED":
												// The product is consumed only after the backend has
												// recorded it, so the same SKU can be bought again.
												// The consume result is only logged.
												executeServiceRequest(() ->
												{
													// Now consume the product!
													ConsumeParams.Builder params
															= ConsumeParams.newBuilder();
													params.setPurchaseToken(purchase.getPurchaseToken());
													ConsumeParams consumeParams = params.build();
													billingClient.consumeAsync(consumeParams,
															(result, s) ->
													{
														int resultCode = result.getResponseCode();
														if(resultCode==BillingClient.BillingResponseCode.OK) Log.w(
																"ConsumeResponse",
																"Processed purchase");
														else Log.e("ConsumeError",
														              "Unexpected response for consume: "
														                + resultCode);
													});
												});
												callMeiCredits();
												break;
										}
									}
									catch(JSONException e)
									{
										// If "status" cannot be read as a string, the raw text is
										// searched instead; a match refreshes the balance, but
										// nothing is consumed on this path.
										if(responseString.toString().contains("SUCCESS")
												|| responseString.toString().contains(
												"CONSUMED"))
										{
											callMeiCredits();
										}
										else
										{
											Toast.makeText(getApplicationContext(),
													getString(R.string.error_response_backend),
													Toast.LENGTH_LONG)
													.show();
										}
									}
								}
							}
							else
							{
								// A null JSON body is only reported when the status is not 200,
								// and the toast includes the order id.
								if(statusCode!=200)
								{
									Toast.makeText(getApplicationContext(),
											getString(R.string.server_error_contact) + orderId,
											Toast.LENGTH_LONG)
											.show();
								}
							}
						}

						@Override
						public void onFailure(int statusCode,
														Header[] headers,
														String responseString,
														Throwable throwable)
						{
							super.onFailure(statusCode, headers, responseString, throwable);
							// A 502 and every other failure show the same servers-down message.
							if(statusCode==502)
							{
								Toast.makeText(getApplicationContext(),
										getString(R.string.servers_down_back_later),
										Toast.LENGTH_LONG)
										.show();
							}
							else
							{
								Toast.makeText(getApplicationContext(),
										getString(R.string.servers_down_back_later),
										Toast.LENGTH_LONG)
										.show();
							}
						}
					});
		}
	}

	/**
	 * Updates the shown balance, but only while purchases are supported.
	 */
	private void callMeiCredits()
	{
		if(supportsPurchases()) updateTransactionBalance("Credits Purchased");
	}



	private void executeServiceRequest(Runnable runnable)
	{
		if(supportsPurchases())
		{
			if(mIsServiceConnected)
			{
				runnable.run();
			}
			else
			{
				// If billing service was disconnected, we try to reconnect 1 time.
				startServiceConnection(runnable);
			}
		}
	}

	/**
	 * When setup fails the queued action is dropped; the user gets a toast and the spinner is
	 * hidden.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess)
	{
		if(supportsPurchases())
		{
			billingClient.startConnection(new BillingClientStateListener()
			{
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					int responseCode = billingResult.getResponseCode();
					Log.d("CreditsBundlesActivity", "Setup finished. Response code: " + responseCode);

					if(responseCode==BillingClient.BillingResponseCode.OK)
					{
						mIsServiceConnected = true;
						if(executeOnSuccess!=null) executeOnSuccess.run();
					}
					else
					{
						Console.toastThemed(getString(R.string.billing_service_not_connected),
								true, Toast.LENGTH_LONG);
						loading.setVisibility(View.GONE);
					}

				}

				@Override
				public void onBillingServiceDisconnected()
				{
					// After a disconnect the next executeServiceRequest opens a new connection
					// instead of calling the client directly.
					mIsServiceConnected = false;
				}
			});
		}
	}
}
