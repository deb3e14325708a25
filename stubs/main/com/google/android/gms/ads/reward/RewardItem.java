// Stand-in for the mobile ads SDK's reward (ad services are not rebuilt).
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount, which the SDK's RewardItem declares.
 */
public interface RewardItem {
}
