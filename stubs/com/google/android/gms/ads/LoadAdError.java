package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's load error (added in 19.4; the served 19.0.1 lacks it): why an
 * ad failed to load, with a code of AdRequest.ERROR_CODE_*.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
