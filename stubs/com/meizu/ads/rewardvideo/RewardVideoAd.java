// Stand-in for the channel's ad SDK (served by no registry): a reward video that loads at once
// for a non-empty slot id and, once shown, plays to its end (closed with the reward). No ad is fetched.
package com.meizu.ads.rewardvideo;

import android.app.Activity;
import android.text.TextUtils;

public class RewardVideoAd {

    private final String slotId;
    private final RewardVideoAdListener listener;
    private boolean loaded;

    public RewardVideoAd(Activity activity, String slotId, RewardVideoAdListener listener) {
        this.slotId = slotId;
        this.listener = listener;
    }

    public void loadAd() {
        loaded = !TextUtils.isEmpty(slotId);
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdError(-1, "empty slot id");
        }
    }

    public boolean isReady() {
        return loaded;
    }

    public void showAd() {
        loaded = false;
        listener.onAdShow();
        listener.onAdClosed(true);
    }
}
