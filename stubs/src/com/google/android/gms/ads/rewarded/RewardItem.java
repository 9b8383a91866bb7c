// Stand-in for Google Mobile Ads' RewardItem: the reward a rewarded ad grants (the stand-in SDK
// never grants one, so no member of it is called).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
