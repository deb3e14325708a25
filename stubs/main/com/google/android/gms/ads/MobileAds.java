// Stand-in for the mobile ads SDK's entry point (ad services are not rebuilt). Loads answer on the
// main thread: filled, unless a test has set noFill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static boolean noFill;

    /**
     * Empty here, while the SDK starts its services with the app ID.
     */
    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Runs the listener's answer on the main thread, as the SDK does. */
    public static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
