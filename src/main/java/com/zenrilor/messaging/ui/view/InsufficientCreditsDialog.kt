/*
 * Shows a "not enough credits" dialog that offers a rewarded video ad and a way to buy credits;
 * one variant also offers sending as SMS/MMS or opening the RCS settings. Loading and showing
 * share the held rewardedAd and the showWhenLoaded flag. If the user taps to watch before an ad is
 * ready, the flag is set and the load callback shows the ad as soon as it arrives. When the ad
 * closes, the flag is cleared, a new ad is loaded, the listener gets success and the credit
 * balance is refreshed. Credits are adjusted on the server only under certain preference
 * combinations.
 */
package com.zenrilor.messaging.ui.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity
import com.zenrilor.messaging.ui.dialog.MADialog
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.settings.SettingsFragment
import com.zenrilor.personality.WebService
import java.io.UnsupportedEncodingException

class InsufficientCreditsDialog(private val activity: Activity) {
    /**
     * Single caller callback set by addListener. It gets success when an ad closes, and failure
     * when the ad cannot show or is not loaded yet.
     */
    private var listener: GeneralResponseListener? = null
    private var rewardedAd: RewardedAd? = null
    private var TAG = InsufficientCreditsDialog::class.java.simpleName
    /**
     * Set when watching was requested before an ad was ready. It is read in onRewardedAdLoaded and
     * cleared when the ad closes.
     */
    @JvmField var showWhenLoaded = false

    fun getTAG(): String {
        return TAG
    }

    fun loadAd() {
        // Each call builds a new RewardedAd and replaces the held one, so showAd works with the
        // latest request.
        rewardedAd = RewardedAd(activity, activity.getString(R.string.rewarded_video_ad_unit))
        val o = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                // Ad successfully loaded.
                if (showWhenLoaded) {
                    showAd()
                }
                Log.d(TAG, "onRewardedAdLoaded")
            }

            override fun onRewardedAdFailedToLoad(loadAdError: LoadAdError) {
                // Ad failed to load.
                Log.d(TAG, "onRewardedAdFailedToLoad")
                super.onRewardedAdFailedToLoad(loadAdError)
            }
        }
        rewardedAd!!.loadAd(AdRequest.Builder().build(), o)
    }

    fun showAd(): Boolean {
        // Requires rewardedAd to be non-null; both dialog methods call loadAd before their button
        // exists. It returns true when showing started and false when not loaded, so callers can
        // defer.
        return if (rewardedAd?.isLoaded!!) {
            val activity = activity
            val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Ad opened.
                    Log.d(TAG, "onRewardedAdOpened")
                    val bundle = Bundle()
                    bundle.putInt("value", 1)
                    bundle.putString("screen", "poll_creation_audience")
                    FirebaseAnalytics.getInstance(activity).logEvent("on_rewarded_ad_opened", bundle)
                }

                override fun onRewardedAdClosed() {
                    // Ad closed.
                    Log.d(TAG, "onRewardedAdClosed")
                    // Cleared so the next load does not show another ad unprompted. A new ad is
                    // then loaded because a shown rewarded ad is used only once.
                    showWhenLoaded = false
                    loadAd()
                    if (listener != null) {
                        // Runs on every close, so success is reported whether or not a reward was
                        // earned.
                        listener!!.onSuccess("")
                    }
                    try {
                        // Refreshes the balance after the ad. An UnsupportedEncodingException is
                        // only printed, so close handling still finishes.
                        CFirebaseMessagingService.updateCreditBalance()
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }

                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    // User earned reward.
                    Log.d(TAG, "onUserEarnedReward")

                    // Evaluates to logged in AND (MESSAGING_STREAM OR
                    // CRUSHH_STATS_ANALYTICS_FEATURES). For example, logged in with only the
                    // analytics flag on still qualifies, but logged out never does.
                    if ((CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
                                    && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN))
                            || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                        // The amount comes from the ad's RewardItem as a Double, for example a
                        // reward of 20 sends 20.0. The results of the call are not handled here.
                        WebService.adjustCredits(rewardItem.amount.toDouble(), object : OptPollingResponseListener {
                            override fun onSuccess(json: String) {
                            }

                            override fun onFailure(error: String) {
                            }
                        })
                    }
                    // Analytics are logged for every earned reward, whether or not the credit
                    // adjustment ran.
                    val bundle = Bundle()
                    bundle.putInt("value", 1)
                    bundle.putString("screen", "poll_creation_audience")
                    FirebaseAnalytics.getInstance(activity).logEvent("on_user_earned_reward", bundle)

                }

                override fun onRewardedAdFailedToShow(adError: AdError) {
                    // Ad failed to display.
                    Log.d(TAG, "onRewardedAdFailedToShow")
                    // Passes the AdError message to the listener; showWhenLoaded is not changed
                    // here.
                    if (listener != null) {
                        listener!!.onFailure(adError.message)
                    }
                }
            }
            rewardedAd!!.show(activity, adCallback)
            true
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
            // The listener hears this failure even when the caller then defers with
            // showWhenLoaded, so it may later also get success once the deferred ad closes.
            if (listener != null) {
                listener!!.onFailure("The rewarded ad wasn't loaded yet.")
            }
            false
        }
    }

    fun showInsufficientDialog() {
        // Starts a load only when no ad is held or the held one is not ready, so an already loaded
        // ad is kept for the watch button.
        if (rewardedAd != null) {
            if (!rewardedAd!!.isLoaded) {
                loadAd()
            }
        } else {
            loadAd()
        }
        val dialog: MADialog = MADialog()
        // The activity given to the constructor must be a CACompatActivity, or this cast throws.
        dialog.setContext(activity as CACompatActivity)
        dialog.setTitle(R.string.not_enough_credits)
        // The resource text is parsed as HTML so markup in it renders.
        dialog.setMessage(Html.fromHtml(this.activity.getString(R.string.watch_video_earn_20_credits)))
        dialog.isCancelable = true
        dialog.setThemedIcon(false)
        dialog.setIcon(R.drawable.ic_coin_01)
        dialog.setButtonsWithBackground(true)
        dialog.setEnabledPositive(true)
        dialog.setDialogThemed(true)
        dialog.setPositiveButton(R.string.watch_video, object : View.OnClickListener {
            override fun onClick(view: View?) {
                val showAd = showAd()
                // When nothing is loaded yet, the load started above will show the ad through the
                // flag.
                if (!showAd) showWhenLoaded = true
            }
        })
        // Opens CreditBalanceActivity through CACompatActivity's startActivity overload that takes
        // a class.
        dialog.setNeutralButton(R.string.buy_credits, object : View.OnClickListener {
            override fun onClick(view: View?) {
                (activity as CACompatActivity).startActivity(CreditBalanceActivity::class.java)
            }
        })
        dialog.show()
    }

    /**
     * Builds the same dialog plus two RCS buttons. The listener passed here only serves the
     * SMS/MMS button and is separate from the one set by addListener.
     */
    fun showInsufficientDialogWithRCSOptions(generalResponseListener: GeneralResponseListener) {
        if (rewardedAd != null) {
            if (!rewardedAd!!.isLoaded) {
                loadAd()
            }
        } else {
            loadAd()
        }
        val dialog: MADialog = MADialog()
        dialog.setContext(activity as CACompatActivity)
        dialog.setTitle(R.string.not_enough_credits)
        dialog.setMessage(Html.fromHtml(this.activity.getString(R.string.watch_video_earn_20_credits)))
        dialog.isCancelable = true
        dialog.setThemedIcon(false)
        dialog.setIcon(R.drawable.ic_coin_01)
        dialog.setButtonsWithBackground(true)
        dialog.setEnabledPositive(true)
        dialog.setDialogThemed(true)
        dialog.setPositiveButton(R.string.watch_video, object : View.OnClickListener {
            override fun onClick(view: View?) {
                val showAd = showAd()
                if (!showAd) showWhenLoaded = true
            }
        })
        dialog.setNeutralButton(R.string.buy_credits, object : View.OnClickListener {
            override fun onClick(view: View?) {
                (activity as CACompatActivity).startActivity(CreditBalanceActivity::class.java)
            }
        })
        dialog.setExtraButton(R.string.send_as_sms_mms, object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only tells the caller to fall back to SMS/MMS; the dialog itself sends nothing.
                generalResponseListener.onSuccess("")
            }
        })
        dialog.setNegativeButton(R.string.turn_rcs_off, object : View.OnClickListener {
            override fun onClick(view: View?) {
                //Go to Settings
                val intent = Intent(activity, SettingsActivity::class.java)
                // "category" carries an XML preference resource id, and the second extra names the
                // RCS data message preference to highlight.
                intent.putExtra("category", R.xml.settings_crushh)
                intent.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_RCS_DATA_MESSAGE)
                activity.startActivity(intent)

            }
        })
        dialog.show()
    }

    /**
     * Replaces any earlier listener; set it before showAd so close and failure results reach it.
     */
    fun addListener(generalResponseListener: GeneralResponseListener) {
        listener = generalResponseListener
    }

}
