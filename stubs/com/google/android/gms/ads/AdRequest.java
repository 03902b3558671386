// Stand-in for the Google Mobile Ads SDK: no ad is loaded and nothing is sent.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
