package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Shadows the served play-services-ads 19.0.1 class of the same name, keeping all its members,
 * and adds the LoadAdError form of the failure callback that 19.4 brought. The served SDK still
 * reports a failure by code; that is passed on to the LoadAdError form.
 */
public class RewardedAdLoadCallback {

    public RewardedAdLoadCallback() {
    }

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
        onRewardedAdFailedToLoad(new LoadAdError(errorCode, message(errorCode), AdError.SDK_DOMAIN));
    }

    public void onRewardedAdFailedToLoad(LoadAdError error) {
    }

    private static String message(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error.";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request.";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network error.";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill.";
            default:
                return "Error " + errorCode + ".";
        }
    }
}
