// Stand-in for the Google Mobile Ads SDK: no ad is loaded and nothing is sent.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ignored here, whereas the SDK calls this listener's callbacks.
     */
    public void setAdListener(AdListener listener) {
    }

    /** Makes no network call, so the ad never reports loaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
