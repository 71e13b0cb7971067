/*
 * Loads native ads for a fragment's conversation list and passes them to the fragment's adapter.
 * loadAds runs on a new thread. It stops for premium users. Otherwise it gathers tags for the
 * user's own phone number when logged in and passes them to loadNativeAds. loadNativeAds builds an
 * AdLoader and a request whose custom targeting comes from those tags. Each loaded ad goes into
 * nativeAds, and once the loader stops loading, insertAds moves that batch into nativeAdsFinal and
 * refreshes the adapter's first item. Clicks, impressions and leaving the app are logged to
 * Firebase Analytics along with the fragment's label.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment

import java.util.Locale

class ConversationAdListLoader(private val fragment: ConversationListFragment) {

    /**
     * Holds ads that arrive while the loader may still be fetching more; insertAds empties it each
     * time it runs.
     */
    val nativeAds = ArrayList<UnifiedNativeAd>()
    /**
     * Collects every ad moved out of nativeAds; insertAds only appends to it, so it keeps growing
     * across loads.
     */
    val nativeAdsFinal = ArrayList<UnifiedNativeAd>()
    internal val activity: FragmentActivity? by lazy { fragment.getActivity() }
    /**
     * Set by loadAds to true only for non-premium users; stays false until that check has run.
     */
    var canShowAds = false
    /**
     * Replaced on every loadNativeAds call, and the callbacks below read isLoading from whichever
     * loader was assigned last.
     */
    lateinit var adLoader: AdLoader
    var canPayForAd = false
        private set

    /**
     * Created on the first ad event that logs; requireActivity throws if the fragment is no longer
     * attached at that moment.
     */
    private val mFirebaseAnalytics: FirebaseAnalytics? by lazy { FirebaseAnalytics.getInstance(fragment.requireActivity()) }

    fun loadAds() {
        val handler = Handler()
        Thread(Runnable {
            if (activity == null) {
                return@Runnable
            }
            // Premium users get no ads, so the thread ends here without building any request.
            canShowAds = !SlidingTabsFragment.isPremium()

            if (!canShowAds) {
                return@Runnable
            }

            // A logged-in user's targeting comes from the tags stored for their own number;
            // otherwise an empty list leads to a request with no custom targeting.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                val phoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)
                var tagList: List<Tag>
                tagList = TagDataHandler.getTagsForContact(
                    activity as CACompatActivity, phoneNumber, TagDataHandler.TagDataListener {
                        tagList = TagDataHandler.getTagsForContact(
                            activity as CACompatActivity, phoneNumber, null, false
                        )
                    }, false)

                loadNativeAds(tagList)
            } else {
                val tagList = ArrayList<Tag>()
                loadNativeAds(tagList)
            }

        }).start()
    }

    /**
     * Loads the native ads.
     */
    internal fun loadNativeAds(tagList: List<Tag>) {
        // Returns early when the fragment has no context or is detached, because the builder and
        // getString below need an attached fragment.
        if (fragment.context == null || fragment.isDetached) {
            return
        }
        val builder = AdLoader.Builder(fragment.activity, fragment.getString(R.string.conversation_list_ad_unit))

        // Called once per loaded ad; insertion waits until isLoading is false, so ads that arrive
        // together reach the adapter in a single update.
        builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { unifiedNativeAd ->
            nativeAds.add(unifiedNativeAd)
            if (!adLoader.isLoading) {
                insertAds()
            }
        })

        val adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // A failure still flushes any ads that did arrive, as long as the loader has
                // finished.
                if (!adLoader.isLoading) {
                    insertAds()
                }
                Log.e(TAG, "Ad Failed to Load: $errorCode")
            }

            override fun onAdClicked() {
                Log.d(TAG, "onAdClicked")

                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "conversion_list_ad")
                // Maps the fragment's label to a name for analytics; any id other than the five
                // built-in labels is reported as Custom Label.
                val labelStr = when (fragment.labelId) {
                    Label.LABEL_ID_ALL -> "All"
                    Label.LABEL_ID_CHATS -> "Chats"
                    Label.LABEL_ID_GROUPS -> "Groups"
                    Label.LABEL_ID_UNNAMED -> "Unnamed"
                    Label.LABEL_ID_UNREAD -> "Unread"
                    else -> "Custom Label"
                }
                bundle.putString("label", labelStr)
                mFirebaseAnalytics!!.logEvent("on_ad_clicked", bundle)

                super.onAdClicked()
            }

            override fun onAdLeftApplication() {
                Log.d(TAG, "onAdLeftApplication")

                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "conversion_list_ad")
                val labelStr = when (fragment.labelId) {
                    Label.LABEL_ID_ALL -> "All"
                    Label.LABEL_ID_CHATS -> "Chats"
                    Label.LABEL_ID_GROUPS -> "Groups"
                    Label.LABEL_ID_UNNAMED -> "Unnamed"
                    Label.LABEL_ID_UNREAD -> "Unread"
                    else -> "Custom Label"
                }
                bundle.putString("label", labelStr)
                mFirebaseAnalytics!!.logEvent("on_ad_left_application", bundle)

                super.onAdLeftApplication()
            }

            override fun onAdImpression() {
                Log.d(TAG, "onAdImpression")

                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "conversion_list_ad")
                val labelStr = when (fragment.labelId) {
                    Label.LABEL_ID_ALL -> "All"
                    Label.LABEL_ID_CHATS -> "Chats"
                    Label.LABEL_ID_GROUPS -> "Groups"
                    Label.LABEL_ID_UNNAMED -> "Unnamed"
                    Label.LABEL_ID_UNREAD -> "Unread"
                    else -> "Custom Label"
                }
                bundle.putString("label", labelStr)
                mFirebaseAnalytics!!.logEvent("on_ad_impression", bundle)

                super.onAdImpression()
            }

            override fun onAdClosed() {
                Log.d(TAG, "onAdClosed")
                super.onAdClosed()
            }

            override fun onAdOpened() {
                Log.d(TAG, "onAdOpened")
                super.onAdOpened()
            }
        }

        builder.withAdListener(adListener)

        val options = NativeAdOptions.Builder().build()
        builder.withNativeAdOptions(options)

        // Assigned before loadAd so the listeners above can check isLoading on this loader.
        adLoader = builder.build()

        val requestBuilder = PublisherAdRequest.Builder()
        val categoriesLowercase = ArrayList<String>()
        // A tag with a backend key-value pair is targeted by that pair. All other tags are pooled,
        // lowercased with the root locale, under one interest key. For example, tags titled Sports
        // and Music with no pair give interest = [sports, music].
        for (tag in tagList) {
            if (tag.backendKeyVals == null) {
                categoriesLowercase.add(tag.displayTitle.toLowerCase(Locale.ROOT))
            } else {
                requestBuilder.addCustomTargeting(tag.backendKeyVals!!.first, tag.backendKeyVals!!.second)
            }
        }

        // An empty list is left out, so the request then carries no interest key at all.
        if (!categoriesLowercase.isEmpty()) {
            requestBuilder.addCustomTargeting("interest", categoriesLowercase)
        }

        val request = requestBuilder.build()
        adLoader.loadAd(request)

    }

    /**
     * Inserts the ads into the conversation list.
     */
    private fun insertAds() {
        // With no new ads, the adapter is not notified.
        if (nativeAds.isEmpty()) {
            return
        }
        for (unifiedNativeAd in nativeAds) {
            nativeAdsFinal.add(unifiedNativeAd)
        }
        nativeAds.clear()
        if (fragment.adapter != null) {
            // Only position 0 is marked as changed, not the whole list.
            fragment.adapter!!.notifyItemChanged(0)
        }
    }

    companion object {
        val TAG = "ConversationAdListLoader"
    }

}
