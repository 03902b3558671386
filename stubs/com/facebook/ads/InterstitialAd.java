// Stand-in for the Facebook Audience Network SDK: no ad is loaded and nothing is sent.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * The listener is dropped here, so none of its callbacks ever run.
     */
    public void setAdListener(InterstitialAdListener listener) {
    }

    /** Makes no network call, so the ad never reports loaded. */
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
