// Stand-in for the channel's ad SDK (served by no registry): an interstitial that loads at once
// for a non-empty slot id and closes as soon as it is shown. No ad is fetched.
package com.meizu.ads.interstitial;

import android.app.Activity;
import android.text.TextUtils;

public class InterstitialAd {

    private final String slotId;
    private final InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Activity activity, String slotId, InterstitialAdListener listener) {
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
        listener.onAdClosed();
    }
}
