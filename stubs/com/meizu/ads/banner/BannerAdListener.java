// Stand-in for the channel's ad SDK (served by no registry): the banner's listener.
package com.meizu.ads.banner;

public interface BannerAdListener {
    void onAdLoaded();

    void onNoAd(int code, String msg);

    void onAdClicked();

    void onAdShow();

    void onAdClosed();

    void onAdError(int code, String msg);
}
