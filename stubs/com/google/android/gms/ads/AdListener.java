// Stand-in for the Google Mobile Ads SDK: no ad is loaded and nothing is sent.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
