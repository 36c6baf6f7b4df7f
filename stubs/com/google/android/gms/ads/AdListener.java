// Stand-in for the ad listener of the Google Mobile Ads SDK, an ad service that is not rebuilt here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
