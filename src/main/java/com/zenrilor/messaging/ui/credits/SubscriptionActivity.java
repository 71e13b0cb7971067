/*
 * Shows the user's monthly subscription products from Google Play Billing, lets them subscribe or
 * open the Play subscription-management page, and keeps the subscriber flags in CAPreferences in
 * step with what Play and the backend report. onCreate calls updateProductDetails, which builds
 * the BillingClient, connects through executeServiceRequest and startServiceConnection, queries
 * both SKUs and hands the result to buildSkuDetails on the main thread. Purchases arrive through
 * onPurchasesUpdated or refreshPurchases and go to handlePurchase. That method acknowledges the
 * ads-free SKU directly, but acknowledges the AI-polling SKU only after the backend accepts it.
 * Each billing method re-checks supportsSubscription, and mIsServiceConnected and
 * purchaseInProgress are the state shared between callbacks.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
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

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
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
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Console;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BillingClient built in updateProductDetails registers this activity as its listener, so
 * purchase-flow results come back through onPurchasesUpdated.
 */
public class SubscriptionActivity extends CACompatActivity implements PurchasesUpdatedListener {

  public static String TAG = SubscriptionActivity.class.getSimpleName();

  /**
   * Holds this activity so the lambda inside the subscribe click listener can pass it to
   * launchBillingFlow, which needs an Activity.
   */
  private Activity mActivity;

  @BindView(R.id.bundles_layout) LinearLayout bundlesLayout;
  @BindView(R.id.loading) ProgressBar loading;

  /**
   * Null until updateProductDetails first runs with subscription support. startServiceConnection
   * and every billing call assume it is already built.
   */
  private BillingClient billingClient;
  /**
   * True only after a successful setup callback, and false again after a disconnect.
   * executeServiceRequest uses it to choose between running a request now and reconnecting first.
   */
  private boolean mIsServiceConnected;
  /**
   * Set when a subscribe tap launches a flow and cleared in onPurchasesUpdated. While it is set,
   * further taps only show a wait toast.
   */
  private boolean purchaseInProgress = false;
  @BindView(R.id.root) View mRoot;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_subscriptions);
    ButterKnife.bind(this);

    //Initialize
    showBackButton(true);
    mActivity = this;
    setTitle(getString(R.string.manage_subscriptions));
    setTitleCentered();
    showTokenBalance(true,false);

    // Registers a callback keyed on the BACKGROUND preference that recolours the root view from
    // ThemeManager.
    LiveViewManager.registerView(CAPreference.BACKGROUND, this,
        key -> mRoot.setBackgroundColor(ThemeManager.getBackgroundColor()));

    // SRC_ATOP tints only the spinner's drawn pixels with the theme colour, so its shape is kept.
    loading.getIndeterminateDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

    // With support, load the products and also re-query owned purchases (true). Without it, the
    // spinner is hidden and the empty bundle list is dimmed to 11% opacity.
    if(supportsSubscription()) {
      updateProductDetails(true);
    } else {
      loading.setVisibility(View.GONE);
      bundlesLayout.setBackgroundColor(ThemeManager.getTextOnColorSecondary());
      bundlesLayout.setAlpha(0.11f);
    }
  }

  /**
   * True only when the user is logged in and at least one of the two feature flags is on. For
   * example, logged in with only MESSAGING_STREAM gives true, while both features on but logged
   * out gives false.
   */
  public static boolean supportsSubscription(){
    return (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) ||
           (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));

  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar home arrow acts as back; every other item goes to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Registering in onStart and unregistering in onStop keeps the EventBus registration balanced,
    // so onRefreshCalled only receives events while the screen is started.
    EventBus.getDefault().register(this);
  }

  @Override public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Rebuilds one SubscriptionView row per SKU and chooses each button's behaviour from its label.
   * A "subscribe" label launches the purchase flow, and a cancel or restore label opens that SKU's
   * Play management page on tap. Any other label opens the general Play subscriptions page at
   * once, while the list is being built.
   */
  private void buildSkuDetails(List<SkuDetails> skuDetails) {
    if (supportsSubscription()) {
      // Clears the rows from an earlier load so a refresh replaces them instead of appending
      // duplicates.
      bundlesLayout.removeAllViewsInLayout();
      for (SkuDetails sku : skuDetails) {
        SubscriptionView v = new SubscriptionView(this, sku);
        bundlesLayout.addView(v);

        // Compares the button text, set by SubscriptionView, with the localized strings while
        // ignoring case, so the label alone decides the branch.
        if (v.buyButton.getText().toString().equalsIgnoreCase(getString(R.string.subscribe))) {
          v.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

              if (purchaseInProgress) {
                Console.toastThemed(getString(R.string.transaction_pending_wait), true,
                    Toast.LENGTH_LONG);
              } else {
                // Sets the flag and shows the spinner before the service request;
                // onPurchasesUpdated clears both once Play reports back.
                purchaseInProgress = true;
                loading.setVisibility(View.VISIBLE);
                // Runs now if billing is connected, otherwise after a successful reconnect.
                executeServiceRequest(() -> {
                  BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                  builder.setSkuDetails(sku);
                  BillingFlowParams flowParams = builder.build();
                  BillingResult billingResult = billingClient.launchBillingFlow(mActivity, flowParams);

                  // Play already holds this subscription, so owned purchases are re-queried to
                  // bring the local flags up to date instead of completing a new purchase.
                  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh");
                    refreshPurchases();
                  } else {
                    Log.d(TAG, "billingResult.getResponseCode() " + billingResult.getResponseCode());
                    Log.d(TAG, "billingResult.getDebugMessage() " + billingResult.getDebugMessage());
                  }
                });
              }
            }
          });
        }
        else if(v.buyButton.getText().toString().equalsIgnoreCase(getString(R.string.cancel_subscription)) ||
                v.buyButton.getText().toString().equalsIgnoreCase(getString(R.string.restore_subscription))) {
          v.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              // An aiFreeMonth row opens the management page for monthly_ai_polling, and any other
              // type opens monthly_ads_free. The package name is appended so Play opens this app's
              // entry.
              String url = v.type.equals(SubscriptionView.BundleSubscriptionType.aiFreeMonth) ? "https://play.google.com/store/account/subscriptions?sku=monthly_ai_polling&package=" + getApplicationContext().getPackageName() :
                "https://play.google.com/store/account/subscriptions?sku=monthly_ads_free&package=" + getApplicationContext().getPackageName();
              try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Request code 4854 tells onActivityResult to reload the products when the user
                // comes back from Play.
                startActivityForResult(i, 4854);
              } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Console.toastThemed(getString(R.string.not_browser_installed),true, Toast.LENGTH_LONG);
              }
            }
          });
        } else {
          // This branch runs during list building, not on a click.
          try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivityForResult(i, 4854);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Console.toastThemed(getString(R.string.not_browser_installed),true, Toast.LENGTH_LONG);
          }
        }
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the Play page reloads product details without a purchase refresh (false);
    // other request codes only go to the superclass.
    if (requestCode == 4854) {
      updateProductDetails(false);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Uses the application context for the toast because the activity finishes right after showing
   * it.
   */
  private void failedToLoadProducts() {
    Toast.makeText(getApplicationContext(), getString(R.string.cannot_load_bundles),
        Toast.LENGTH_SHORT).show();
    finish();
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
  }

  /**
   * Called by BillingClient when a flow ends. It clears purchaseInProgress, hides the spinner,
   * then maps the response code to an activity result with an empty intent. OK and
   * ITEM_ALREADY_OWNED give RESULT_OK, while USER_CANCELED and every other code give
   * RESULT_CANCELED.
   */
  @Override public void onPurchasesUpdated(BillingResult billingResult,
      List<Purchase> purchases) {
    final Intent purchaseData = new Intent();
    if (supportsSubscription()) {
      purchaseInProgress = false;
      // Posting to the view puts the visibility change on the UI thread whatever thread delivers
      // this callback.
      loading.post(new Runnable() {
        @Override public void run() {
          loading.setVisibility(View.GONE);
        }
      });

      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        // The purchase list can be null even with an OK code, so it is checked before iterating.
        if (purchases != null) {
          for (Purchase purchase : purchases) {
            handlePurchase(purchase);
          }
        }
        setResult(Activity.RESULT_OK, purchaseData);
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        setResult(Activity.RESULT_CANCELED, purchaseData);
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh");
        refreshPurchases();
        setResult(Activity.RESULT_OK, purchaseData);
      } else {
        Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        setResult(Activity.RESULT_CANCELED, purchaseData);
      }
    }
  }

  /**
   * Queries Play for owned subscriptions, passes each to handlePurchase, then clears the flag of
   * any SKU not found. Here flags are only ever set false. For example, owning just
   * monthly_ads_free sets IS_CURRENT_SUBSCRIBER false and leaves the ads flag to handlePurchase. A
   * null or empty list clears both flags, and a non-OK response changes nothing.
   */
  public void refreshPurchases() {
    if(supportsSubscription()) {
      executeServiceRequest(() -> {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(
            BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          List<Purchase> purchases = purchasesResult.getPurchasesList();
          if (purchases != null && !purchases.isEmpty()) {
            boolean adsFreeCurrentSubscriber = false;
            boolean aiPollingCurrentSubscriber = false;
            for (Purchase purchase : purchases) {
              handlePurchase(purchase);

              // Only the first SKU of each purchase is compared.
              if ("monthly_ai_polling".equalsIgnoreCase(
                  purchase.getSkus().get(0))) {
                aiPollingCurrentSubscriber = true;
              } else if ("monthly_ads_free".equalsIgnoreCase(purchase.getSkus().get(0))) {
                adsFreeCurrentSubscriber = true;
              }
            }
            if (!adsFreeCurrentSubscriber) {
              CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER, false);
            }
            if (!aiPollingCurrentSubscriber) {
              CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, false);
            }
          } else {
            CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, false);
            CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER, false);
          }
        }
      });
    }
  }

  @Override protected void onResume() {
    // Refreshes only once the client exists and is connected. The first resume comes before that
    // connection, and onCreate already asks for a refresh through updateProductDetails(true).
    if (billingClient != null && mIsServiceConnected) {
      refreshPurchases();
    }
    super.onResume();
  }

  /**
   * Acts only on purchases in the PURCHASED state, so pending ones are ignored, and decides by the
   * first SKU. monthly_ads_free sets the ads flag and is acknowledged directly. monthly_ai_polling
   * is posted to the backend and acknowledged only after the reply. Any other SKU is ignored.
   */
  private void handlePurchase(final Purchase purchase) {
    if(supportsSubscription()) {
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        if (purchase.getSkus().get(0).equalsIgnoreCase("monthly_ads_free")) {
          // The second argument repeats the branch test, so it is always true here.
          CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER,
              purchase.getSkus().get(0).equalsIgnoreCase("monthly_ads_free"));

          if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
            // The acknowledgement result is only logged; a failure leaves the stored flag
            // unchanged.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "Processed purchase");
              } else {
                Log.e(TAG, "Unexpected response for consume: " + billingResult.getResponseCode());
              }
            });
          }
        } else if (purchase.getSkus().get(0).equalsIgnoreCase("monthly_ai_polling")) {

          final String sku = purchase.getSkus().get(0);
          final String orderId = purchase.getOrderId();
          final String purchaseToken = purchase.getPurchaseToken();
          final long purchaseTime = purchase.getPurchaseTime();

          // Sends the hashed and encrypted user IDs from preferences, the package name, a fixed
          // developer-account string and the Play purchase fields (SKU, order ID, token, time).
          RequestParams params = new RequestParams();
          params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
          params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
          params.put("package_name", getPackageName());
          params.put("developer_account", "example_dev");
          params.put("product_name", sku);
          params.put("order_id", orderId);
          params.put("purchase_token", purchaseToken);
          params.put("purchase_time", purchaseTime);

          Log.d(TAG, "Sending purchase to backend: " + sku);

          getAsyncHttpClient2().post(APIConstants.PURCHASE_SUBSCRIPTION, params,
              new JsonHttpResponseHandler() {
                                          @Override public void onSuccess(int statusCode,
                                              Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);

                                            // A null JSON body shows a toast with the order ID,
                                            // but only when the status is not 200.
                                            if (response == null) {
                                              if (statusCode != 200) {
                                                Console.toastThemed(
                                                    getString(R.string.server_error_contact) + orderId,true,  Toast.LENGTH_LONG);
                                              }
                                            } else {
                                              // Detects an "error" key by searching the serialized
                                              // JSON text. If the value cannot be read as a key,
                                              // for instance when "error" only appears as another
                                              // field's value, the fallback toast shows the whole
                                              // response.
                                              if (response.toString().contains("\"error\"")) {
                                                try {
                                                  String error = response.getString("error");
                                                  Console.toastThemed(
                                                      "CRITICAL ERROR: " + error + getString(
                                                          R.string.contact_for_support),true,  Toast.LENGTH_LONG);
                                                  Log.e(TAG, error);
                                                } catch (JSONException e) {
                                                  Console.toastThemed(
                                                      "CRITICAL ERROR: " + statusCode+":\n"+response.toString() + getString(
                                                          R.string.contact_for_support),true,  Toast.LENGTH_LONG);
                                                  e.printStackTrace();
                                                  Log.e(TAG, response.toString());
                                                }
                                              } else if (response.toString().contains("\"status\"")) {
                                                try {
                                                  String statusString =
                                                      response.getString("status");

                                                  // INACTIVE and unknown statuses need no action
                                                  switch (statusString) {
                                                    // FAILURE only asks the user to contact support; the
                                                    // purchase stays unacknowledged.
                                                    case "FAILURE":
                                                      Console.toastThemed(
                                                          getString(R.string.contact_for_support),true,  Toast.LENGTH_LONG);
                                                      break;
                                                    // SUCCESS and CONSUMED both acknowledge the
                                                    // purchase, reconnecting first if needed. The
                                                    // acknowledgement is asynchronous, so the credit
                                                    // update and product reload below do not wait for
                                                    // it.
                                                    case "SUCCESS":
                                                    case "CONSUMED":
                                                      executeServiceRequest(() -> {
                                                        if (!purchase.isAcknowledged()) {
                                                          AcknowledgePurchaseParams.Builder
                                                              builder =
                                                              AcknowledgePurchaseParams.newBuilder();
                                                          builder.setPurchaseToken(
                                                              purchase.getPurchaseToken());
                                                          AcknowledgePurchaseParams
                                                              acknowledgePurchaseParams =
                                                              builder.build();
                                                          billingClient.acknowledgePurchase(
                                                              acknowledgePurchaseParams,
                                                              billingResult -> {
                                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                  Log.w(TAG, "Processed purchase");
                                                                } else {
                                                                  Log.e(TAG,
                                                                      "Unexpected response for consume: "
                                                                          + billingResult.getResponseCode());
                                                                }
                                                              });
                                                        }
                                                      });

                                                      callMeiCredits();
                                                      updateProductDetails(false);
                                                      break;
                                                    default:
                                                      break;
                                                  }
                                                } catch (JSONException e) {

                                                  // If "status" cannot be read, the raw text is
                                                  // searched for SUCCESS or CONSUMED instead, and a
                                                  // match updates credits and products without an
                                                  // acknowledgement.
                                                  if (response.toString().contains("SUCCESS")
                                                      || response.toString().contains("CONSUMED")) {
                                                    callMeiCredits();
                                                    updateProductDetails(false);
                                                  } else {
                                                    Console.toastThemed(getString(
                                                        R.string.error_response_backend),true,  Toast.LENGTH_LONG);
                                                  }
                                                }
                                              }
                                            }
                                          }

                                          // Every HTTP failure, 502 or not, shows the servers-down
                                          // toast. The purchase stays unacknowledged, and a later
                                          // refreshPurchases passes it to handlePurchase again,
                                          // which resends it.
                                          @Override public void onFailure(int statusCode,
                                              Header[] headers, String res, Throwable t) {
                                            super.onFailure(statusCode, headers, res, t);
                                            if (statusCode == 502) {
                                              Console.toastThemed(getString(R.string.servers_down_back_later),true,  Toast.LENGTH_LONG);
                                            } else {
                                              Console.toastThemed(getString(R.string.servers_down_back_later),true,  Toast.LENGTH_LONG);
                                            }
                                          }
                                        });

        }
      }
    }
  }


  /**
   * Asks the base class to update the transaction balance with a fixed reason label, only when
   * subscriptions are supported.
   */
  private void callMeiCredits(){
    if(SubscriptionActivity.supportsSubscription()) {
      updateTransactionBalance("Credits Purchased");
    }
  }

  /**
   * Runs the request immediately when connected. Otherwise it starts one connection attempt and
   * runs the request only if setup succeeds; on failure the request is dropped.
   */
  private void executeServiceRequest(Runnable runnable) {
    if(SubscriptionActivity.supportsSubscription()) {
      if (mIsServiceConnected) {
        runnable.run();
      } else {
        // If billing service was disconnected, we try to reconnect 1 time.
        startServiceConnection(runnable);
      }
    }
  }

  /**
   * Needs billingClient already built by updateProductDetails. A null executeOnSuccess just
   * connects.
   */
  public void startServiceConnection(final Runnable executeOnSuccess) {
    if(SubscriptionActivity.supportsSubscription()) {
      billingClient.startConnection(new BillingClientStateListener() {
        @Override public void onBillingSetupFinished(BillingResult billingResult) {
          Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The flag is set before the callback runs, so executeServiceRequest calls nested
            // inside it run directly instead of reconnecting again.
            mIsServiceConnected = true;
            if (executeOnSuccess != null) {
              executeOnSuccess.run();
            }
          } else {
            // Billing setup failed: tell the user and hide the progress indicator.
            Console.toastThemed(getString(R.string.billing_service_not_connected),true,  Toast.LENGTH_LONG);
            // On failure the pending request is not run, so the spinner must be hidden here.
            loading.setVisibility(View.GONE);
          }
        }

        @Override public void onBillingServiceDisconnected() {
          // The next executeServiceRequest after a disconnect starts a new connection.
          mIsServiceConnected = false;
        }
      });
    }
  }


  /**
   * Copies known subscription fields from a backend JSON reply into preferences. Each key is
   * handled on its own: an absent key leaves the stored value as is, and a wrongly typed value is
   * logged and skipped without stopping the others. For example,
   * {"subscriber":true,"subscription_renewal_count":"x"} sets IS_CURRENT_SUBSCRIBER true and
   * leaves the renewal count unchanged.
   */
  public static void updateSubscriptionInfo(JSONObject response){
    if(response.has("subscriber")){
      try {
        boolean subscriber = response.getBoolean("subscriber");
        CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, subscriber);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if(response.has("subscription_auto_renewal")){
      try {
        CAPreferences.setBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL, response.getBoolean("subscription_auto_renewal"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if(response.has("subscription_end_timestamp")){
      try {
        CAPreferences.setString(CAPreference.SUBSCRIPTION_END_TIMESTAMP, response.getString("subscription_end_timestamp"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if(response.has("subscription_renewal_count")){
      try {
        CAPreferences.setInt(CAPreference.SUBSCRIPTION_RENEWAL_COUNT, response.getInt("subscription_renewal_count"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if(response.has("subscription_status")){
      try {
        CAPreferences.setString(CAPreference.SUBSCRIPTION_STATUS, response.getString("subscription_status"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds the BillingClient once, then queries details for both subscription SKUs once connected.
   * refreshingPurchases true, passed only from onCreate, also re-queries owned purchases first.
   */
  public void updateProductDetails(final boolean refreshingPurchases) {

    Log.d(TAG, "updateProductDetails");
    if(SubscriptionActivity.supportsSubscription()) {
    if (billingClient == null) {
      BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
      // The billing library requires pending-purchase support to be enabled before build.
      billingClientBuilder.enablePendingPurchases();
      billingClientBuilder.setListener(this);
      billingClient = billingClientBuilder.build();
    }

    final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
          // The spinner is hidden whether or not the query succeeded.
          loading.setVisibility(View.GONE);

          // Success needs an OK code and a non-null list. An OK with an empty list builds no rows,
          // while anything else closes the screen through failedToLoadProducts.
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            // buildSkuDetails changes views, so it runs directly on the main thread or is posted
            // there from any other thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
              buildSkuDetails(skuDetailsList);
            } else {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                  buildSkuDetails(skuDetailsList);
                }
              });
            }
          } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
              failedToLoadProducts();
            } else {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                  failedToLoadProducts();
                }
              });
            }
          }
        }
    };

      Runnable runnable = new Runnable() {
        @Override public void run() {
          // The connection is up by the time this runs, so refreshPurchases executes its query
          // synchronously before the SKU query is sent.
          if (refreshingPurchases) {
            refreshPurchases();
          }
          List<String> skus = new ArrayList<>();
          skus.add("monthly_ai_polling");
          skus.add("monthly_ads_free");
          SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
          params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
          billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);

        }
      };

    // Runs now, or after a successful connection.
    executeServiceRequest(runnable);
    }
  }
  /**
   * EventBus delivers SubscriptionChangeEvent on the main thread while the activity is started.
   * The handler reloads products without a purchase refresh.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onRefreshCalled(final SubscriptionChangeEvent event){
    Log.d(TAG, "onRefreshCalled");
    updateProductDetails(false);

  }
}
