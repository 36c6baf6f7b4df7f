// Stand-in for the banner view of the Google Mobile Ads SDK, an ad service that is not rebuilt here.
// It holds what MainActivity gives it; there is no ad service, so loadAd shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never calls the listener, unlike the SDK, which reports load outcomes.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }
}
