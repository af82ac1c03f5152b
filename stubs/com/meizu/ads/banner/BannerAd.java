// Stand-in for the channel's ad SDK (served by no registry): a banner that shows a plain placeholder
// with the word "AD" in its container. No ad is fetched.
package com.meizu.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meizu.ads.AdSlot;

public class BannerAd {

    private final ViewGroup container;
    private final AdSlot adSlot;
    private final BannerAdListener listener;
    private final TextView placeholder;

    public BannerAd(Activity activity, ViewGroup container, AdSlot adSlot, BannerAdListener listener) {
        this.container = container;
        this.adSlot = adSlot;
        this.listener = listener;
        placeholder = new TextView(activity);
        placeholder.setText("AD");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0, 90, 160));
    }

    public void loadAd() {
        if (TextUtils.isEmpty(adSlot.getBlockId())) {
            listener.onAdError(-1, "empty slot id");
        } else {
            listener.onAdLoaded();
        }
    }

    public void showAd() {
        container.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, 150);
        listener.onAdShow();
    }

    public void destroy() {
        container.removeView(placeholder);
    }
}
