// Stand-in for the mobile ads SDK's rewarded video ad (ad services are not rebuilt): a load is
// filled unless MobileAds.noFill; show() opens the ad, which is then closed.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * A class here. The SDK declares RewardedVideoAd as an interface, obtained through MobileAds.
 */
public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
        listener = rewardedVideoAdListener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.answer(() -> {
            if (MobileAds.noFill) listener.onRewardedVideoAdFailedToLoad(3);
            else listener.onRewardedVideoAdLoaded();
        });
    }

    public void show() {
        MobileAds.answer(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdClosed();
        });
    }
}
