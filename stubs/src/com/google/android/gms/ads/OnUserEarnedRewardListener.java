// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener: told when a rewarded ad's reward is
// earned. The stand-in SDK never fills, so it is never called.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
