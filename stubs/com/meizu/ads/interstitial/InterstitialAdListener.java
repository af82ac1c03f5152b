// Stand-in for the channel's ad SDK (served by no registry): the interstitial's listener.
package com.meizu.ads.interstitial;

public interface InterstitialAdListener {
    void onAdLoaded();

    void onNoAd(int code, String msg);

    void onAdShow();

    void onAdClicked();

    void onAdClosed();

    void onAdError(int code, String msg);
}
