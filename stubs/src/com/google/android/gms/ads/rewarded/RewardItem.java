// Stand-in for Google Mobile Ads' RewardItem: the type and amount of a rewarded ad's reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
