// Stand-in for the channel's ad SDK (served by no registry): the reward video's listener.
package com.meizu.ads.rewardvideo;

public interface RewardVideoAdListener {
    void onAdLoaded();

    void onNoAd(int code, String msg);

    void onAdShow();

    void onAdClicked();

    void onAdClosed(boolean rewarded);

    void onAdError(int code, String msg);
}
