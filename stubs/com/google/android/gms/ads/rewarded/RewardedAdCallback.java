package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/**
 * Shadows the served play-services-ads 19.0.1 class of the same name, keeping all its members,
 * and adds the AdError form of the show-failure callback that 19.4 brought. The served SDK still
 * reports a failure by code; that is passed on to the AdError form.
 */
public abstract class RewardedAdCallback {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_AD_REUSED = 1;
    public static final int ERROR_CODE_NOT_READY = 2;
    public static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;

    public RewardedAdCallback() {
    }

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
        onRewardedAdFailedToShow(new AdError(errorCode, message(errorCode), AdError.SDK_DOMAIN));
    }

    public void onRewardedAdFailedToShow(AdError error) {
    }

    private static String message(int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_INTERNAL_ERROR:
                return "Internal error.";
            case ERROR_CODE_AD_REUSED:
                return "The rewarded ad has already been shown.";
            case ERROR_CODE_NOT_READY:
                return "The rewarded ad is not ready.";
            case ERROR_CODE_APP_NOT_FOREGROUND:
                return "The app is not in the foreground.";
            default:
                return "Error " + errorCode + ".";
        }
    }
}
