/*
 * Lets the user trade in-app credits for mobile airtime from a chosen cellphone operator, and
 * unlock ad-free mode either by spending 200 credits or by buying the "free_ads" item through Play
 * Billing. On create, the activity fetches the operator list from the server and fills the
 * operator spinner. Picking an operator rebuilds the amount spinner, and the redeem button posts
 * the selected operator and credit amount. For billing, initPurchaseValidation builds the client
 * and connects through executeServiceRequest, then refreshes owned purchases and queries the
 * item's details so that buildSkuDetails can wire the buy button. Purchase results arrive in
 * onPurchasesUpdated and pass to handlePurchase, which sets IS_CURRENT_ADS_FREE and the state of
 * both ad-free buttons.
 */
package com.zenrilor.messaging.ui.credits

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.ActivityRedeemCreditsBinding
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.models.RedeemOperator
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.InsufficientCreditsDialog
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService

import cz.msebera.android.httpclient.Header

import java.lang.reflect.Type

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is itself the PurchasesUpdatedListener that initPurchaseValidation registers on the
 * billing client, so the result of every purchase flow it launches comes back to
 * onPurchasesUpdated on this class.
 */
class RedeemCreditsActivity : CACompatActivity(), PurchasesUpdatedListener {

    /**
     * Created lazily in initPurchaseValidation, and only when ads are supported. The other billing
     * methods dereference it with !!, so they depend on initPurchaseValidation having run first.
     */
    var billingClient: BillingClient? = null
    /**
     * Set to this in onCreate. HTTP callbacks and snackbars use it as their context, and the
     * ad-free redeem listener casts it back to RedeemCreditsActivity.
     */
    var mContext: CACompatActivity? = null
    /**
     * Becomes true when billing setup returns OK and false when the service disconnects.
     * executeServiceRequest reads it to decide between running a request at once and reconnecting
     * first.
     */
    private var mIsServiceConnected = false
    /**
     * Holds the product details from the last successful query. buildSkuDetails is handed the same
     * list directly rather than reading this field.
     */
    var skuDetailsList: List<SkuDetails>? = null
    /**
     * Set when the buy button starts a flow and cleared in both branches of onPurchasesUpdated.
     * While it is true, further taps on buy only show a wait toast.
     */
    var purchaseInProgress: Boolean = false

    private lateinit var binding: ActivityRedeemCreditsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_credits)
        binding = ActivityRedeemCreditsBinding.inflate(layoutInflater)
        // The binding's root replaces the layout set just above, so the views reached through
        // binding are the ones on screen.
        setContentView(binding.root)

        showBackButton(true)
        mContext = this
        title = getString(R.string.redeem_credits_activity_title)
        setTitleCentered()
        showTokenBalance(true, false)
        showProfileView(false)
        showBallView(false)
        // The operator request starts before billing setup and keeps the redeem controls disabled
        // until the server answers.
        getCellphoneOperators()

        // When ads are supported, ownership of the ad-free item is decided by Play Billing.
        // Otherwise both ad-free buttons are marked as owned and disabled straight away.
        if (SlidingTabsFragment.supportsAds()) {
            initPurchaseValidation()
        } else {
            setItemsOwned()
        }

        binding.redeemButton.setOnClickListener {
            redeemCredits()
        }

        // SRC_ATOP tints each button background with the theme color while keeping its shape.
        binding.redeemButton.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
        binding.redeemButton.setTextColor(ThemeManager.getTextOnColorPrimary())

        binding.redeemButtonAdsBilling.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
        binding.redeemButtonAdsBilling.setTextColor(ThemeManager.getTextOnColorPrimary())

        binding.redeemButtonAds.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
        binding.redeemButtonAds.setTextColor(ThemeManager.getTextOnColorPrimary())

        binding.redeemButtonAds.setOnClickListener {
            // The balance is stored as a string. "-" marks a balance that is not yet known.
            val currentBalance = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE)
            var balance = 0
            // With "-", a balance update is requested but balance stays 0, so this tap falls
            // through to the insufficient-credits dialog.
            if (currentBalance.equals("-", true)) {
                (mContext as RedeemCreditsActivity).updateTokenBalance()
            } else {
                // Only the integer part is kept. For example, "350.75" splits on the dot to "350",
                // and 350 >= 200, so the redemption goes ahead.
                balance = Integer.parseInt(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE).split("\\.".toRegex()).toTypedArray()[0])
            }
            if (balance >= 200) {
                // The server debits 200 credits. The local redeemed flag and the button states
                // change only in the callbacks below.
                WebService.adjustCredits(-200.0, object : OptPollingResponseListener {
                    override fun onSuccess(result: String?) {
                        CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED, true)
                        try {
                            // A database helper is opened only to read the active user id and is
                            // closed afterwards. Any exception is recorded and swallowed, so the
                            // UI still updates.
                            val mDBHelper = ContactsDatabase(mContext)
                            CFirebaseMessagingService.updateUserPurchase(mDBHelper.myActiveUserID)
                            mDBHelper.close()
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }

                        (mContext as RedeemCreditsActivity).updateTransactionBalance("Redeem Credits for Ads Free")
                        // Both ad-free buttons are disabled and labelled as owned, so neither the
                        // credit path nor the billing path can be used again.
                        binding.redeemButtonAdsBilling.isEnabled = false
                        binding.redeemButtonAds.isEnabled = false

                        binding.redeemButtonAdsBilling.text = getString(R.string.item_owned)
                        binding.redeemButtonAds.text = getString(R.string.item_owned)
                    }

                    override fun onFailure(result: String?) {
                        // On failure the redeemed flag is cleared and both buttons go back to
                        // their buy and redeem labels, so the user can retry.
                        CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED, false)
                        binding.redeemButtonAdsBilling.isEnabled = true
                        binding.redeemButtonAds.isEnabled = true

                        binding.redeemButtonAdsBilling.text = getString(R.string.buy)
                        binding.redeemButtonAds.text = getString(R.string.redeem)
                    }
                })
            } else {
                // Any balance below 200, including the unknown "-" case, shows the dialog. The ad
                // is loaded before the dialog is shown.
                val insufficientCreditsDialog = InsufficientCreditsDialog(this@RedeemCreditsActivity)
                insufficientCreditsDialog.loadAd()
                insufficientCreditsDialog.showInsufficientDialog()
            }
        }

        binding.div1.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        binding.div2.background.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

        binding.operatorSpinner.background.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)

        // Each operator selection rebuilds the amount list from that operator's credit list, in
        // the same order. redeemCredits relies on this order, because it uses the amount spinner
        // position as an index into getCreditList().
        binding.operatorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (parent?.selectedItem is RedeemOperator) {
                    val operator = parent!!.selectedItem as RedeemOperator
                    val creditsList = operator.getCreditList()
                    val amountList = ArrayList<String>()
                    for (item in creditsList) {
                        // Each entry is formatted from the credits_redeem_pair string with the
                        // item's redeemable credits first and its redeemable dollars second.
                        val amountString = java.lang.String.format(
                            getString(R.string.credits_redeem_pair), item.getRedeemableCredits(),
                            item.getRedeemableDollars()
                        )
                        amountList.add(amountString)
                    }

                    // A new adapter replaces the old one, so the amount selection goes back to the
                    // first entry whenever the operator changes.
                    binding.amountSpinner.adapter = CustomArrayAdapter(this@RedeemCreditsActivity, android.R.layout.simple_spinner_dropdown_item, amountList)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        binding.amountSpinner.background.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)

        // Repaints the root background whenever the BACKGROUND preference changes, so the screen
        // follows theme changes while it is open.
        LiveViewManager.registerView(CAPreference.BACKGROUND, binding, object : LiveView {
            override fun refresh(key: String?) {
                binding.root.setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        })
    }

    /**
     * Used when ads are not supported: both ad-free buttons show as owned and cannot be pressed.
     */
    private fun setItemsOwned() {
        binding.redeemButtonAdsBilling.isEnabled = false
        binding.redeemButtonAds.isEnabled = false

        binding.redeemButtonAdsBilling.text = getString(R.string.item_owned)
        binding.redeemButtonAds.text = getString(R.string.item_owned)
    }

    /**
     * Acts only when ads are supported and the purchase's first SKU is "free_ads"; every other
     * purchase is ignored. A PURCHASED state marks ad-free as owned and acknowledges the purchase
     * if needed. Any other state, such as pending, clears the flag and re-enables both buttons.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.d(TAG, "handlePurchase. Response code: " + purchase.purchaseState)
        if (SlidingTabsFragment.supportsAds() && purchase.skus.firstOrNull().equals("free_ads", true)) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val purchaseId = purchase.skus.firstOrNull()
                val orderId = purchase.orderId
                val token = purchase.purchaseToken
                val time = purchase.purchaseTime
                // The outer check already matched "free_ads", so this writes true.
                CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, purchaseId.equals("free_ads", true))
                if (purchaseId.equals("free_ads", true)) {
                    binding.redeemButtonAdsBilling.isEnabled = false
                    binding.redeemButtonAds.isEnabled = false

                    binding.redeemButtonAdsBilling.text = getString(R.string.item_owned)
                    binding.redeemButtonAds.text = getString(R.string.item_owned)
                }
                // Play Billing refunds non-consumable purchases that are never acknowledged, so an
                // unacknowledged purchase is acknowledged here.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    // The result is only logged. A purchase that failed to acknowledge keeps
                    // isAcknowledged false, so the next refreshPurchases pass through
                    // handlePurchase tries again.
                    billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                        val responseCode = billingResult.responseCode
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Processed purchase")
                        } else {
                            Log.e(TAG, "Unexpected response for consume: $responseCode")
                        }
                    }
                }
            } else {
                CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, false)
                binding.redeemButtonAdsBilling.isEnabled = true
                binding.redeemButtonAds.isEnabled = true

                binding.redeemButtonAdsBilling.text = getString(R.string.buy)
                binding.redeemButtonAds.text = getString(R.string.redeem)
            }
        }
    }

    /**
     * Does nothing when ads are unsupported. If the client is connected, the runnable runs at
     * once. Otherwise the runnable is passed to startServiceConnection, which runs it only if
     * setup returns OK; on any other setup result it is dropped.
     */
    fun executeServiceRequest(runnable: Runnable) {
        if (SlidingTabsFragment.supportsAds()) {
            if (mIsServiceConnected) {
                runnable.run()
            } else {
                // If billing service was disconnected, we try to reconnect 1 time.
                startServiceConnection(runnable)
            }
        }
    }

    /**
     * Setup completes asynchronously. Requests waiting on it run inside onBillingSetupFinished
     * rather than on the caller's stack.
     */
    fun startServiceConnection(executeOnSuccess: Runnable?) {
        if (SlidingTabsFragment.supportsAds()) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.d(TAG, "Setup finished. Response code: " + billingResult.responseCode)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        mIsServiceConnected = true
                        executeOnSuccess?.run()
                    } else {
                        // A failed setup dismisses the progress dialog that a buy tap may have
                        // shown, since the flow will not launch.
                        hideProgressDialog()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Clearing the flag makes the next executeServiceRequest reconnect before
                    // running.
                    mIsServiceConnected = false
                }
            })
        }
    }

    /**
     * Scans every purchase for "free_ads". Only when none is found does it reset the ad-free flag
     * and buttons; when one is found, handlePurchase sets the state.
     */
    private fun verifyAdsFree(mPurchases: List<Purchase>) {
        var found = false
        for (purchase in mPurchases) {
            if (purchase.skus.firstOrNull().equals("free_ads", true)) {
                found = true
                break
            }
        }
        if (!found) {
            CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, false)
            binding.redeemButtonAdsBilling.isEnabled = true
            binding.redeemButtonAds.isEnabled = true

            binding.redeemButtonAdsBilling.text = getString(R.string.buy)
            binding.redeemButtonAds.text = getString(R.string.redeem)
        }
    }

    fun initPurchaseValidation() {
        if (SlidingTabsFragment.supportsAds()) {
            if (billingClient == null) {
                val builder = BillingClient.newBuilder(mContext!!)
                // Pending purchases must be enabled on the builder for the library to allow
                // purchases that complete later. Those purchases reach handlePurchase in a
                // non-PURCHASED state.
                builder.enablePendingPurchases()
                builder.setListener(this)
                billingClient = builder.build()
            }

            // Once connected, owned purchases are refreshed first. Then details are queried for
            // the single in-app SKU "free_ads".
            executeServiceRequest(Runnable {
                refreshPurchases()
                val skuList: MutableList<String> = ArrayList()
                skuList.add("free_ads")
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                    // Process the result.
                    Log.d(TAG, "querySkuDetailsAsync. Response code: " + billingResult.responseCode)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        this@RedeemCreditsActivity.skuDetailsList = skuDetailsList
                        // The details callback may run off the main thread, so UI work is posted
                        // to the main looper unless it is already there.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            buildSkuDetails(skuDetailsList)
                        } else {
                            Handler(Looper.getMainLooper()).post { buildSkuDetails(skuDetailsList) }
                        }
                    } else {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            failedToLoadProducts()
                        } else {
                            Handler(Looper.getMainLooper()).post { failedToLoadProducts() }
                        }
                    }
                }
            })
        }
    }

    /**
     * Only the billing button is disabled and relabelled; the credit-based ad-free button is left
     * as it is.
     */
    fun failedToLoadProducts() {
        Console.toastThemed(getString(R.string.cannot_load_bundles), true, 0)
        binding.redeemButtonAdsBilling.isEnabled = false
        binding.redeemButtonAdsBilling.text = getString(R.string.error)
    }

    /**
     * For each product, the price and title labels and the buy click listener are set. With
     * several entries, each one overwrites the last, so the final entry is the one the screen
     * shows and buys. A null list leaves the screen unchanged.
     */
    fun buildSkuDetails(skuDetailsLists: List<SkuDetails>?) {
        if (skuDetailsLists != null) {
            for (skuDetails in skuDetailsLists) {
                when (skuDetails.sku) {
                    "free_ads" -> {

                    }
                }

                val price = skuDetails.price
                val desc = skuDetails.description
                val title = skuDetails.title

                binding.amountValueBilling.text = price
                binding.redeemAdsFreeLabelTitle.text = title


                // The in-progress flag is set before the progress dialog is shown and the flow
                // launches, so a second tap in that window only shows the wait toast.
                binding.redeemButtonAdsBilling.setOnClickListener(View.OnClickListener {
                    if (purchaseInProgress) {
                        Console.toastThemed(getString(R.string.transaction_pending_wait), true, 1)
                        return@OnClickListener
                    }

                    purchaseInProgress = true
                    showProgressDialog()

                    // The connection is checked again before launching, because the service may
                    // have disconnected since the details were loaded.
                    executeServiceRequest(Runnable {
                        val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                        val responseCode = billingClient!!.launchBillingFlow(this@RedeemCreditsActivity, flowParams).responseCode
                        // ITEM_ALREADY_OWNED means the local state is stale, so purchases are
                        // reloaded to mark the item as owned.
                        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Log.w("CreditsBundlesActivity", "ITEM_ALREADY_OWNED response, attempting refresh")
                            refreshPurchases()
                        }
                    })
                })
            }
        }
    }

    /**
     * Reads owned in-app purchases and re-applies their state. verifyAdsFree runs before the loop,
     * so the ad-free flag is reset when the item is missing and set by handlePurchase when it is
     * present. An empty or null list clears the flag.
     */
    fun refreshPurchases() {
        if (SlidingTabsFragment.supportsAds()) {
            executeServiceRequest(Runnable {
                val result = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "PurchasesResult. Response code: " + result.responseCode)
                    val mPurchases = result.purchasesList
                    if (mPurchases != null && !mPurchases.isEmpty()) {
                        verifyAdsFree(mPurchases)
                        for (purchase in mPurchases) {
                            handlePurchase(purchase)
                        }
                    } else {
                        CAPreferences.setBoolean(CAPreference.IS_CURRENT_ADS_FREE, false)
                    }
                }
            })
        }
    }

    /**
     * Disables the redeem controls and shows progress until the server replies. Every response
     * path re-enables the controls.
     */
    fun redeemCredits() {
        binding.redeemButton.isEnabled = false
        binding.operatorSpinner.isEnabled = false
        binding.amountSpinner.isEnabled = false
        showProgressDialog()

        val myRequest = RequestParams()
        myRequest.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        myRequest.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        // Formatting characters are stripped from the phone number. For example, "+1 (555)
        // 010-0199" becomes "15550100199". The same stripping is used in getCellphoneOperators.
        myRequest.put("phone_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT).replace("+", "").replace("(", "").replace(")", "").replace("-", "").replace(" ", ""))
        myRequest.put("country_code", CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE))
        // The credits come from the selected operator's credit list at the amount spinner's
        // position. This requires the operator adapter to be set and an amount to be selected.
        myRequest.put("credits", getSelectedOperatorItem()!!.getCreditList()[getSelectedAmountItemIndex()].getRedeemableCredits())
        myRequest.put("operator_id", getSelectedOperatorItem()?.getOperatorId())

        // A response with status FAILURE shows its error with a Retry action that calls
        // redeemCredits again. SUCCESS shows the message and updates the balance. A response
        // without a status only re-enables the controls.
        CACompatActivity.getAsyncHttpClient2().post(APIConstants.EXCHANGE_CREDITS_FOR_AIRTIME, myRequest, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                hideProgressDialog()
                binding.redeemButton.isEnabled = true
                binding.operatorSpinner.isEnabled = true
                binding.amountSpinner.isEnabled = true
                Log.d(TAG, response.toString())
                if (response.has("status")) {
                    if (response["status"].toString().equals("FAILURE", true)) {
                        Console.showSnackBar(mContext, response["error"].toString(), Snackbar.LENGTH_INDEFINITE, true, mContext!!.getString(R.string.retry)) { redeemCredits() }
                    } else if (response["status"].toString().equals("SUCCESS", true)) {
                        Console.showSnackBar(mContext, response["message"].toString(), Snackbar.LENGTH_LONG, true, null, null)
                        updateTransactionBalance("Redeemed Credits")
                    }
                }
            }

            // The two onFailure overloads cover JSON and plain-text error bodies. Both build the
            // message from the throwable and status code and offer the same retry.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject) {
                binding.redeemButton.isEnabled = true
                binding.operatorSpinner.isEnabled = true
                binding.amountSpinner.isEnabled = true
                val message: String = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "Get Operator List Error -> $message")
                hideProgressDialog()
                Console.showSnackBar(mContext, message, Snackbar.LENGTH_INDEFINITE, true, mContext!!.getString(R.string.retry)) { redeemCredits() }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String, throwable: Throwable) {
                binding.redeemButton.isEnabled = true
                binding.operatorSpinner.isEnabled = true
                binding.amountSpinner.isEnabled = true
                val message: String = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "Get Operator List Error -> $message")
                hideProgressDialog()
                Console.showSnackBar(mContext, message, Snackbar.LENGTH_INDEFINITE, true, mContext!!.getString(R.string.retry)) { redeemCredits() }
            }
        })
    }

    /**
     * Sends the same user and phone fields as redeemCredits, without credits or operator. On
     * failure the controls stay disabled and the snackbar's Retry repeats the request.
     */
    fun getCellphoneOperators() {
        binding.redeemButton.isEnabled = false
        binding.operatorSpinner.isEnabled = false
        binding.amountSpinner.isEnabled = false
        showProgressDialog()

        val myRequest = RequestParams()
        myRequest.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        myRequest.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        myRequest.put("phone_number", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT).replace("+", "").replace("(", "").replace(")", "").replace("-", "").replace(" ", ""))
        myRequest.put("country_code", CAPreferences.getString(CAPreference.ISO_COUNTRY_CODE))

        CACompatActivity.getAsyncHttpClient2().get(APIConstants.GET_CELLPHONE_OPERATORS, myRequest, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                hideProgressDialog()
                // The controls are enabled first, then disabled again below if no operators came
                // back.
                binding.redeemButton.isEnabled = true
                binding.operatorSpinner.isEnabled = true
                binding.amountSpinner.isEnabled = true
                Log.d(TAG, response.toString())
                val operatorList = getOperatorListFromResponse(response)
                // getOperatorListFromResponse never returns null, so the empty-list check is the
                // case that matters here.
                if (operatorList == null || operatorList.size == 0) {
                    binding.redeemButton.isEnabled = false
                    binding.operatorSpinner.isEnabled = false
                    binding.amountSpinner.isEnabled = false
                }
                // The adapter is swapped even for an empty list, which clears any operators shown
                // earlier.
                operatorList?.let { swapOperatorList(it) }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject) {
                val message: String = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "Get Operator List Error -> $message")
                hideProgressDialog()
                Console.showSnackBar(mContext, message, Snackbar.LENGTH_INDEFINITE, true, mContext!!.getString(R.string.retry)) { getCellphoneOperators() }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String, throwable: Throwable) {
                val message: String = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "Get Operator List Error -> $message")
                hideProgressDialog()
                Console.showSnackBar(mContext, message, Snackbar.LENGTH_INDEFINITE, true, mContext!!.getString(R.string.retry)) { getCellphoneOperators() }
            }
        })
    }

    /**
     * Setting a non-empty adapter selects the first operator. Its selection callback then fills
     * the amount spinner.
     */
    fun swapOperatorList(operators: ArrayList<RedeemOperator>) {
        val dataAdapter = CustomArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, operators)
        binding.operatorSpinner.adapter = dataAdapter
    }

    /**
     * The loop runs once for any non-empty object and not at all for an empty one. A response with
     * "error" is only logged. Otherwise "operators_list" is parsed by Gson. A JSONException is
     * recorded and the list is returned as it stands, so the result is empty rather than null on
     * any failure.
     */
    fun getOperatorListFromResponse(response: JSONObject): ArrayList<RedeemOperator> {
        val length = response.length()
        val operatorList: ArrayList<RedeemOperator> = ArrayList<RedeemOperator>()
        for (i in 0 until minOf(length, 1)) {
            try {
                if (response.has("error")) {
                    Log.d(TAG, "Get Operator List Error -> $response")
                } else {
                    if (response.has("operators_list")) {
                        // The anonymous TypeToken keeps the generic element type, so Gson builds
                        // RedeemOperator objects rather than generic maps.
                        val listType: Type = object : TypeToken<ArrayList<RedeemOperator>>() {}.type
                        operatorList.addAll(Gson().fromJson<Collection<RedeemOperator>>(response["operators_list"].toString(), listType))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return operatorList
    }

    /**
     * Shared by both spinners. Items that are RedeemOperator show their name rendered as HTML, and
     * all other items, such as the amount strings, show toString().
     */
    class CustomArrayAdapter<T>(
            mContext: Context, resource: Int,
            private val items: List<T>
    ) : ArrayAdapter<T>(mContext, resource, 0, items) {
        /**
         * Reads from the adapter's own list so that getView, getDropDownView and
         * getSelectedOperatorItem all use the same items.
         */
        override fun getItem(position: Int): T {
            return items[position]
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag and inflates
         * view_spinner_item only when there is nothing to reuse.
         */
        override fun getView(position: Int, mView: View?, parent: ViewGroup): View {
            val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val holder: ViewHolder
            val view: View

            if (mView == null) {
                holder = ViewHolder()
                view = mInflater.inflate(R.layout.view_spinner_item, parent, false)
                holder.textView = view.findViewById<View>(R.id.text1) as CATextView
                view.tag = holder
            } else {
                holder = mView.tag as ViewHolder
                view = mView
            }

            // The text color is set on every bind so that recycled rows follow the current theme.
            holder.textView!!.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            if (items[position] is RedeemOperator) {
                holder.textView!!.text = Html.fromHtml((items[position] as RedeemOperator).getOperatorName())
            } else {
                holder.textView!!.text = items[position].toString()
            }

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // super.getView inflates the resource passed to the constructor,
            // simple_spinner_dropdown_item, whose text view is android.R.id.text1. Background,
            // font, text and color are then overridden on it.
            val view = super.getView(position, convertView, parent)
            view.setBackgroundColor(ThemeManager.getBackgroundColor())
            val textView = view.findViewById<View>(android.R.id.text1) as TextView
            textView.typeface = FontManager.getFont(context)
            if (items[position] is RedeemOperator) {
                textView.text = Html.fromHtml((items[position] as RedeemOperator).getOperatorName())
            } else {
                textView.text = items[position].toString()
            }

            textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())

            return view
        }

        /**
         * Caches the row's text view so that recycled rows skip findViewById.
         */
        class ViewHolder {
            var textView: CATextView? = null
        }
    }

    /**
     * Casts the adapter item at the selected position. The operator adapter must be set and an
     * item must be selected before this is called.
     */
    private fun getSelectedOperatorItem(): RedeemOperator? {
        return binding.operatorSpinner.adapter.getItem(binding.operatorSpinner.selectedItemPosition) as RedeemOperator
    }

    /**
     * This position is also the index into the selected operator's credit list, because the amount
     * list is built in the same order.
     */
    private fun getSelectedAmountItemIndex(): Int {
        return binding.amountSpinner.selectedItemPosition
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar back arrow behaves like the system back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When ads are supported and the list is non-null, the in-progress flag and progress dialog
     * are cleared and the result code is handled. OK passes each purchase to handlePurchase, and
     * ITEM_ALREADY_OWNED reloads purchases. Otherwise, for example a cancel with a null list, only
     * the flag and the dialog are cleared.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val intent = Intent()
        if (SlidingTabsFragment.supportsAds() && purchases != null) {
            purchaseInProgress = false
            hideProgressDialog()
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    for (purchase: Purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.i(
                            TAG,
                            "onPurchasesUpdated() - user cancelled the purchase flow - skipping"
                    )
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    Log.w(TAG, "ITEM_ALREADY_OWNED response, attempting refresh")
                    refreshPurchases()
                }
                else -> Log.w(
                        TAG,
                        "onPurchasesUpdated() got unknown resultCode: " + billingResult.responseCode
                )
            }
        } else {
            purchaseInProgress = false
            hideProgressDialog()
        }
    }

    companion object {
        /**
         * The log tag is the simple class name, "RedeemCreditsActivity".
         */
        val TAG: String = RedeemCreditsActivity::class.java.simpleName
    }
}
