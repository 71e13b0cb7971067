/*
 * Fills a stream fragment's ad areas. When ads are supported and the user is not premium, loadAds
 * starts a background thread that fills the chip tag view, requests native ads targeted by those
 * tags, and then switches to the UI thread to place a fresh banner. Native ads arrive through
 * callbacks into nativeAds. Once the loader stops loading, insertAds spreads them through
 * nativeAdsFinal among null slots, one slot per loaded message. Ad events go to Firebase Analytics
 * under a screen label, and closing the banner runs loadAds again.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.conversationlist.ConversationAdListLoader
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.utils.PhoneUtils
import com.zenrilor.messaging.utils.ViewUtil

class AdListLoader(private val fragment: StreamListFragment, private val binding: FragmentStreamNewBinding) {
    companion object {
        val TAG = "AdListLoader"
    }

    /**
     * Read on first access and kept afterwards. It is null if the fragment had no activity at that
     * moment.
     */
    private val activity by lazy { fragment.activity }

    val tagsView : ChipTagsView
    init {
        tagsView = binding.chipLayout
    }
    /**
     * Assigned in loadNativeAds before any request is sent. The native-ad callbacks read it to
     * check isLoading.
     */
    lateinit var adLoader: AdLoader

    /**
     * Every native ad received, in arrival order.
     */
    val nativeAds = ArrayList<UnifiedNativeAd>()
    /**
     * Built by insertAds: null marks a message slot and a non-null entry is an ad.
     */
    val nativeAdsFinal = ArrayList<UnifiedNativeAd?>()
    /**
     * requireActivity throws if the fragment is detached when the first event is logged.
     */
    private val mFirebaseAnalytics : FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(fragment.requireActivity())
    }
    
    fun loadAds(){
        if(SlidingTabsFragment.supportsAds() && !SlidingTabsFragment.isPremium()) {
            Thread {
                // Stops before any work if there was no activity when the lazy value was first
                // read.
                if (activity == null) return@Thread
                try {
                    // There are three cases. A one-to-one chat in MessageListActivity whose number
                    // is not the user's own shows that contact's tags. MainActivity shows tags for
                    // the phone number stored for the user's account. Anything else hides the chip
                    // view, but its current tags still feed ad targeting below.
                    if (!(fragment.argManager.isGroup) && !PhoneUtils.isME(fragment.argManager.phoneNumbers, activity) &&
                            activity is MessageListActivity) {
                        // The listener refreshes the view on a tag data update by repeating the
                        // lookup with null as its listener.
                        tagsView.setTags(TagDataHandler.getTagsForContact(activity as CACompatActivity, fragment.argManager.phoneNumbers, object :
                                TagDataHandler.TagDataListener {
                            override fun tagDataUpdated() {
                                tagsView.setTags(TagDataHandler.getTagsForContact(activity as CACompatActivity, fragment.argManager.phoneNumbers, null, false))
                            }
                        }, false))
                    } else if (activity is MainActivity) {
                        val phoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)
                        tagsView.setTags(TagDataHandler.getTagsForContact(activity as CACompatActivity, phoneNumber, object : TagDataHandler.TagDataListener{
                            override fun tagDataUpdated() {
                                tagsView.setTags(TagDataHandler.getTagsForContact(activity as CACompatActivity, phoneNumber, null, false))
                            }
                        }, false))
                    } else {
                        ViewUtil.hideViews(tagsView)
                    }
                    // Any exception in the tag or native-ad step is only printed, and the banner
                    // below is still set up.
                    loadNativeAds(tagsView.getTags())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The banner work creates and attaches views, so it runs on the UI thread. The
                // activity is the same cached value checked at the start of the thread.
                activity!!.runOnUiThread {
                    // Clears the previous banner so that repeated calls, such as after onAdClosed,
                    // leave a single banner.
                    binding.adContainer.removeAllViews()
                    val mAdView = AdView(activity)
                    mAdView.setAdSize(AdSize.BANNER)
                    mAdView.setAdUnitId(activity?.getString(R.string.stream_banner_ad_unit))
                    val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

                    mAdView.loadAd(adRequest)
                    mAdView.setAdListener(object : AdListener() {
                        override fun onAdLoaded() {
                            Log.d(TAG, "onAdLoaded")
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            Log.d(TAG, "onAdFailedToLoad")

                        }

                        override fun onAdOpened() {
                            Log.d(TAG, "onAdOpened")
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("screen", "stream_banner_ad")
                            mFirebaseAnalytics.logEvent("on_ad_opened", bundle)
                        }

                        override fun onAdClicked() {
                            Log.d(TAG, "onAdClicked")
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("screen", "stream_banner_ad")
                            mFirebaseAnalytics.logEvent("on_ad_clicked", bundle)

                        }

                        override fun onAdLeftApplication() {
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("screen", "stream_banner_ad")
                            mFirebaseAnalytics.logEvent("on_ad_left_application", bundle)
                        }

                        override fun onAdClosed() {
                            Log.d(TAG, "onAdClosed")
                            // Reruns the whole flow: a new thread, tag lookup, native-ad request
                            // and banner.
                            loadAds()
                        }

                        override fun onAdImpression() {
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("screen", "stream_banner_ad")
                            mFirebaseAnalytics.logEvent("on_ad_impression", bundle)
                            Log.d(TAG, "onAdImpression")
                            super.onAdImpression()

                        }
                    })
                    // The banner spans the container's width, wraps its height and sits at the
                    // top.
                    val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    binding.adContainer.addView(mAdView, lp)
                }

            }.start()
        }else{
            // When ads are unsupported or the user is premium, the container is hidden on the UI
            // thread and no requests are made.
            activity!!.runOnUiThread {
                binding.adContainer!!.visibility = View.GONE
            }
        }
    }

    private fun loadNativeAds(tagList:List<Tag>) {

        val builder = AdLoader.Builder(fragment.activity, fragment.getString(R.string.stream_cards_ad_unit))

        // Each delivered ad is appended. Layout runs only when the loader reports it has finished,
        // so the last ad of a batch triggers insertAds.
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            nativeAds.add(unifiedNativeAd)
            if (!adLoader.isLoading) {
                insertAds()
            }
        }

        val adListener = object : AdListener() {
            // A failure also triggers insertAds once loading ends, so ads that did arrive are
            // still placed.
            override fun onAdFailedToLoad(errorCode: Int) {
                if(!adLoader.isLoading) {
                    insertAds()
                }
                Log.e(TAG,"Ad Failed to Load: $errorCode")
            }

            override fun onAdClicked() {
                Log.d(TAG, "onAdClicked")
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "stream_list_ad")
                mFirebaseAnalytics.logEvent("on_ad_clicked", bundle)
                super.onAdClicked()

            }

            override fun onAdLeftApplication() {
                Log.d(ConversationAdListLoader.TAG, "onAdLeftApplication")
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "stream_list_ad")
                mFirebaseAnalytics.logEvent("on_ad_left_application", bundle)
                super.onAdLeftApplication()

            }

            override fun onAdImpression() {
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "stream_list_ad")
                mFirebaseAnalytics.logEvent("on_ad_impression", bundle)
                super.onAdImpression()
            }
        }

        val cfg = NativeAdOptions.Builder().build()
        builder.withNativeAdOptions(cfg)

        adLoader = builder.withAdListener(adListener).build()
        // Two requests come from the same tags: the publisher request carries custom targeting and
        // the plain request carries keywords.
        val adRequestBuilder1 = PublisherAdRequest.Builder()
        val adRequestBuilder = com.google.android.gms.ads.AdRequest.Builder()
        val interests = arrayListOf<String>()
        for (tag in tagList){
            // A tag without backend key-values contributes its lowercased title as an interest and
            // as a keyword. A tag with a pair uses the first value as the targeting key and the
            // second as the value and keyword.
            if(tag.backendKeyVals==null){
                interests.add(tag.displayTitle.toLowerCase())
                adRequestBuilder.addKeyword(tag.displayTitle.toLowerCase())
            }else{
                adRequestBuilder1.addCustomTargeting(tag.backendKeyVals.first, tag.backendKeyVals.second)
                adRequestBuilder.addKeyword(tag.backendKeyVals.second)
            }
        }
        // The "interest" key is sent only if at least one tag lacked a backend pair.
        if(!interests.isEmpty()) {
            adRequestBuilder1.addCustomTargeting("interest", interests)
        }
        val adRequest1 = adRequestBuilder1.build()
        val adRequest = adRequestBuilder.build()
        // Both requests go through the same loader: a single ad from the publisher request, then a
        // batch of messageLoadedCount/10 from the plain request. With integer division, 45
        // messages ask for 4 ads, and fewer than 10 messages ask for none.
        adLoader.loadAd(adRequest1)
        adLoader.loadAds(adRequest, fragment.streamLoader.messageLoadedCount/10)
    }

    private fun insertAds() {
        // With no ads, nativeAdsFinal is left as it is.
        if(nativeAds.isEmpty()) return
        // Reserve an empty slot per loaded message, then spread the ads evenly among them
        val step = (fragment.streamLoader.messageLoadedCount/nativeAds.size) + 1
        var i=0
        // nativeAdsFinal is not cleared here, so each call adds to what it already holds.
        for (j in 0 until fragment.streamLoader.messageLoadedCount){
            nativeAdsFinal.add(null)
        }
        // For 20 messages and 3 ads, step is 20/3+1 = 7. After 20 nulls, the ads go in at 0, 7 and
        // 14, giving 23 entries. Each insert index stays within the list, because k*step is at
        // most messages+k.
        for (ad in nativeAds){
            nativeAdsFinal.add(i, ad)
            i += step
        }

    }

}
