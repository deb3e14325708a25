// Stand-in for the mobile ads SDK's interstitial ad (ad services are not rebuilt): a load is
// filled unless MobileAds.noFill; show() opens the ad, which is then closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener() {
    };

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answer(() -> {
            if (MobileAds.noFill) listener.onAdFailedToLoad(3);
            else listener.onAdLoaded();
        });
    }

    /**
     * Opens and closes the ad even when none has loaded. The SDK shows nothing in that case.
     */
    public void show() {
        MobileAds.answer(() -> {
            listener.onAdOpened();
            listener.onAdClosed();
        });
    }
}
