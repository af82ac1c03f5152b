/*
 * Bridges a Unity game to the MzGameCenterPlatform game SDK for startup, one-off payments and
 * banner, interstitial and rewarded-video ads. appInit runs with the Application, and unityInit
 * stores the activity that every later payment, preference, layout and ad call uses. pay builds a
 * signed order Bundle and hands it to singlePay. The shared mzPayListner receives payment results
 * and sends the order's cpInfo back to Unity on success. initAD registers ad position ids and
 * preloads ads. createTask wraps each show method in a MyCallback bound to a KdTimer, whose done
 * callback the ad listeners fire on close or error.
 */
package com.velritra.mz;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velritra.KdTimer;
import com.velritra.KdTool;
import com.velritra.MyCallback;
import com.meizu.ads.AdSlot;
import com.meizu.ads.banner.BannerAd;
import com.meizu.ads.banner.BannerAdListener;
import com.meizu.ads.interstitial.InterstitialAd;
import com.meizu.ads.interstitial.InterstitialAdListener;
import com.meizu.ads.rewardvideo.RewardVideoAd;
import com.meizu.ads.rewardvideo.RewardVideoAdListener;
import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.meizu.gamesdk.utils.MD5Utils;

import java.util.HashMap;

public class Comm {

    /**
     * Set only by unityInit. Every method except appInit and isGoMain dereferences it, so they
     * need unityInit to have run first. Only exit checks it for null.
     */
    private static Activity mainActivity;

    /**
     * Reads mz_game_id and mz_game_key from KdTool.config as Strings. This must run before
     * unityInit calls onActivityCreate.
     */
    public static final void appInit(Application app) {

        MzGameCenterPlatform.init(
                app,
                (String) KdTool.config.get("mz_game_id"),
                (String) KdTool.config.get("mz_game_key")
        );
    }

    public static final boolean isGoMain(){
        return true;
    }

    public static final void unityInit(Activity activity) {

        mainActivity = activity;

        // The SDK activity calls are posted to the UI thread. orderQueryConfirm gets the same
        // listener as pay, so any results it reports go through the same code path as fresh
        // purchases.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MzGameCenterPlatform.onActivityCreate(mainActivity);
                MzGameCenterPlatform.orderQueryConfirm(mainActivity, mzPayListner);
            }
        });
    }

    public static final void exit() {
        if (mainActivity == null) {
            KdTool.loge("[exit]unityInit not finished.");
            return;
        }
        // Finishing the activity alone would leave the process alive. System.exit(0) then ends the
        // whole process.
        mainActivity.finish();
        System.exit(0);
    }

    // ============================== 计费

    private static MzPayListener mzPayListner = new MzPayListener() {
        // Only code 0 reaches the game. It forwards the bundle's cpInfo, which is the id passed to
        // pay, to the Unity object and method named by buy_succ_object and buy_succ_fn. Codes -1,
        // 2, 5, 6 and all others are only logged with their own messages, and orderId stays null
        // when no bundle is given.
        @Override
        public void onPayResult(int code, Bundle b, String msg) {

            String orderId = null;
            if (b!=null){
                orderId = b.getString("orderId");
            }

            if (code == 0) {
                KdTool.logi("====> 支付成功:" + orderId);
                KdTool.unitySendMessage(KdTool.config.get("buy_succ_object").toString(),KdTool.config.get("buy_succ_fn").toString(),b.getString("cpInfo"));
            } else if (code == -1) {
                KdTool.logi("====> 短信支付:" + orderId);
            } else if (code == 2) {
                KdTool.logi("====> 用户取消:" + orderId);
            } else if (code == 6) {
                KdTool.loge("====> 重复支付:" + orderId);
            }else if (code == 5) {
                KdTool.loge("====> PAY_ERROR_GAME_VERIFY_ERROR:" + code + "," + msg);
            } else {
                KdTool.loge("====> 支付失败:" + code + "," + msg);
            }
            // Logs every result, whatever the code, after the branch above.
            KdTool.logi("====> MzGameSDK:" + msg + "," + code);
        }
    };

    /**
     * Writes to the private "local_history" preferences. apply() saves in the background, so the
     * call returns before the write reaches disk.
     */
    private static void setRecord(String key, String cpInfo) {
        SharedPreferences sp = mainActivity.getSharedPreferences("local_history", Context.MODE_PRIVATE);
        sp.edit().putString(key, cpInfo).apply();
    }

    /**
     * Returns null when the key has never been written.
     */
    private static String getRecord(String key) {
        SharedPreferences sp = mainActivity.getSharedPreferences("local_history", Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    /**
     * Rejects a non-positive amount or an empty product name by returning null, which pay treats
     * as a reason to stop. A zero-cent purchase therefore never reaches the SDK.
     */
    private static Bundle generatePayInfo(String cpInfo, double amount, String productInfo){
        if (amount<=0||TextUtils.isEmpty(productInfo)){
            KdTool.loge("====> 订单信息错误");
            return null;
        }

        // The double is stored as its string form, so 6 yuan is saved as "6.0".
        setRecord("amount", amount + "");
        setRecord("order_name", productInfo);

        ////////////// 参数计算
        //商户appid
        String orderAppid = (String) KdTool.config.get("mz_game_id");
        //支付金额
        String amountStr = String.valueOf(amount);
        // 商户订单号
        String orderId = "mz"+System.currentTimeMillis();
        //商品Id
        String productId = "001";
        //产品名称
        String productName = productInfo;
        //自定义信息
        String cpUserinfo = cpInfo;
        //产品摘要
        String productBody = "";
        //支付方式
        int payType = 0;
        //签名方式
        String signType = "md5";
        //时间
        long time = System.currentTimeMillis();

        //签名参数
        String orderInfo = "app_id=" + orderAppid + "&"+
                "cp_order_id=" + orderId + "&"+
                "create_time=" + time + "&"+
                "pay_type=" + payType + "&"+
                "product_body=" + productBody + "&"+
                "product_id=" + productId + "&"+
                "product_subject=" + productName + "&"+
                "total_price=" + amountStr + "&"+
                "user_info=" + cpUserinfo +
                ":" + KdTool.config.get("mz_game_sec");
        //生成签名
        String sign =  MD5Utils.sign(orderInfo);

        // The signed string lists its fields in alphabetical key order, each as key=value joined
        // with '&'. It then appends ':' and mz_game_sec and hashes the result with MD5Utils.sign.
        // This Bundle must carry exactly the same values, including the same time and the empty
        // productBody (signed as "product_body=&"), or the signature will not match. Any field
        // added or changed here must be changed in both places. For example, 600 cents becomes
        // total_price=6.0 and amount "6.0".
        Bundle payInfo = new Bundle();
        //商户appid
        payInfo.putString("orderAppid", orderAppid);
        //自定义信息
        payInfo.putString("cpInfo", cpUserinfo);
        //支付金额
        payInfo.putString("amount", amountStr);
        // 商户订单号
        payInfo.putString("orderId", orderId);
        //产品摘要
        payInfo.putString("productBody", productBody);
        //商品Id
        payInfo.putString("productId", productId);
        //产品名称
        payInfo.putString("productSubject", productName);
        //支付方式
        payInfo.putInt("payType", payType);
        //签名
        payInfo.putString("sign", sign);
        //签名方式
        payInfo.putString("signType", signType);
        //隐藏确认页面的短信支付方式
        payInfo.putBoolean("dis_sms", true);
        //时间
        payInfo.putLong("createTime", time);

        // The order id is "mz" followed by the current milliseconds, and the same clock is read
        // again for createTime.
        return payInfo;
    }

    /**
     * Converts cents to yuan by dividing by 100.0. For example, 600 gives 6.0 and 1 gives 0.01. id
     * becomes cpInfo and comes back to Unity on success, and name becomes the product subject.
     */
    public static final void pay(String id, int cent, String name) {

        KdTool.logi("===> pay:" + id + "," + cent + "," + name);

        Bundle orderInfo = generatePayInfo(id,cent/100.0,name);
        if (orderInfo == null) return;

        // Results arrive asynchronously in mzPayListner, not as a return value.
        MzGameCenterPlatform.singlePay(mainActivity, orderInfo, mzPayListner);
    }

    // ============================== 广告

    public static final void initAD(String kdType) {

        KdTool.logi("===> initAD:" + kdType);

        // kdType is compared with equals, so a null type throws. Interstitial and video register
        // their id and start preloading at once. Native and banner only register their id, since
        // banners load when shown. Any other type is ignored.
        if (kdType.equals("interstitial")) {

            KdTool.addPosId("interstitial", (String) KdTool.config.get("mz_inter_id"));
            initInterstitialAd();
        } else if (kdType.equals("video")) {

            KdTool.addPosId("video", (String) KdTool.config.get("mz_video_id"));
            initVideo();
        } else if (kdType.equals("native")) {

            KdTool.addPosId("native", (String) KdTool.config.get("mz_native_id"));
        } else if (kdType.equals("banner")) {

            KdTool.addPosId("banner", (String) KdTool.config.get("mz_banner_id"));
        }
    }


    public static void onShowKds(String group, int index, String kdType, String name){
    }

    /**
     * Returns a callback that shows the matching ad for kdTimer when invoked. The native task does
     * nothing. An unknown type logs an error and returns null, so callers must handle null.
     * kdInitPara is not read here.
     */
    public static final MyCallback createTask(String kdType, KdTimer kdTimer, HashMap kdInitPara) {

        if (kdType.equals("interstitial")) {

            return new MyCallback() {
                @Override
                public void callback() {
                    showInterstitialAd(kdTimer);
                }
            };
        } else if (kdType.equals("banner")) {

            return new MyCallback() {
                @Override
                public void callback() {
                    showBanner(kdTimer);
                }
            };
        } else if (kdType.equals("native")) {

            return new MyCallback() {
                @Override
                public void callback() {
                }
            };
        } else if (kdType.equals("video")) {

            return new MyCallback() {
                @Override
                public void callback() {
                    showVideo(kdTimer);
                }
            };
        }
        KdTool.loge("===> [ERR!!!!!!]kdInitsPara ERROR!");
        return null;
    }

    //////////////////// Banner

    private static BannerAd mBannerAd;
    private static FrameLayout mBannerContainer;

    /**
     * Multiplies by the screen density and rounds to the nearest pixel. For example, 50 dp at
     * density 2.75 is 137.5, which becomes 138 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Each call removes the previous container from its parent and builds a new full-width,
     * wrap-height container through addContentView. The ad is placed in an inner frame so its
     * width and margins can be set apart from the outer container.
     */
    public static final void showBanner(KdTimer kdTimer) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // 已经显示
                if (mBannerContainer != null) {
                    ViewGroup parent = (ViewGroup) mBannerContainer.getParent();
                    if (parent != null) {
                        parent.removeView(mBannerContainer);
                    }
                }

                mBannerContainer = new FrameLayout(mainActivity);

                FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                mainActivity.addContentView(mBannerContainer,containerLayout);


                FrameLayout bannerIn = new FrameLayout(mainActivity);


                FrameLayout.LayoutParams bannerInLayout = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                //////////// 设置大小
                if (KdTool.config.containsKey("banner_width")) {
                    // banner_width is a String in dp and is parsed with parseInt, so a non-numeric
                    // value throws. It is applied only when it is positive and narrower than the
                    // screen width in dp. On a 1080 px screen at density 3.0, which is 360 dp
                    // wide, 320 becomes 960 px, while 400 is ignored and the banner stays full
                    // width.
                    int width = Integer.parseInt((String) KdTool.config.get("banner_width"));
                    DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                    if (width > 0 && width < displayMetrics.widthPixels / displayMetrics.density) {
                        bannerInLayout = new FrameLayout.LayoutParams(
                                dpToPx(width),
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                    }
                }
                // 设置边距
                if (KdTool.config.containsKey("banner_margins")) {

                    // banner_margins is a map keyed "0" to "3", in setMargins order: left, top,
                    // right, bottom, all in dp. Missing keys stay 0. Any margins override the
                    // width params chosen above, since both act on bannerInLayout.
                    int[] margins = {
                            0, 0, 0, 0,
                    };
                    HashMap all = (HashMap) KdTool.config.get("banner_margins");
                    for (int i = 0; i < margins.length; ++i) {
                        if (all.get(String.valueOf(i)) != null) {
                            margins[i] = Integer.parseInt(all.get(String.valueOf(i)).toString());
                        }
                    }
                    bannerInLayout.setMargins(
                            dpToPx(margins[0]),
                            dpToPx(margins[1]),
                            dpToPx(margins[2]),
                            dpToPx(margins[3]));
                }
                // Centers the inner frame horizontally, which only shows when banner_width made it
                // narrower than the container.
                bannerInLayout.gravity = Gravity.CENTER_HORIZONTAL;

                mBannerContainer.addView(bannerIn, bannerInLayout);

                // Destroys the previous banner before a new one is bound to the new frame.
                if (mBannerAd != null) mBannerAd.destroy();

                // Uses KdTool.getPosId with index 0, and asks the slot for a 30 interval.
                final String cId = KdTool.getPosId("banner", 0);

                KdTool.logi("===> showBanner load:" + cId);
                AdSlot adSlot = new AdSlot.Builder()
                        .setBlockId(cId)
                        .setInterval(30)
                        .build();

                mBannerAd = new BannerAd(mainActivity, bannerIn, adSlot, new BannerAdListener() {
                    @Override
                    public void onAdLoaded() {
                        KdTool.logi("====> [banner] onAdLoaded");
                        // The banner is shown as soon as it loads. No ready flag is set to true
                        // here.
                        mBannerAd.showAd();
                    }

                    @Override
                    public void onNoAd(int i, String s) {
                        KdTool.logi("====> [banner] onNoAd:  " + i + "," + s);
                        // onNoAd only clears the ready flag. Unlike onAdClosed and onAdError, it
                        // does not fire the timer's done callback.
                        KdTool.setReady("banner", false);
                    }

                    @Override
                    public void onAdClicked() {
                        KdTool.logi("====> [banner] onAdClicked");
                    }

                    @Override
                    public void onAdShow() {
                        KdTool.logi("====> [banner] onAdShow");
                    }

                    @Override
                    public void onAdClosed() {
                        KdTool.logi("====> [banner] onAdClosed");
                        kdTimer.getDoneCallback().callback();
                        KdTool.setReady("banner", false);
                    }

                    @Override
                    public void onAdError(int i, String s) {
                        // 加载失败时触发，切换到下一个广告位
                        KdTool.logi("====> [banner] onAdError: " + i + "," + s);
                        // On error, the banner position is advanced with nextPosId, the ready flag
                        // is cleared and the timer is told the task is done.
                        KdTool.nextPosId("banner");
                        KdTool.setReady("banner", false);
                        kdTimer.getDoneCallback().callback();
                    }
                });

            // loadAd is called only after the listener is attached, inside the same UI-thread
            // runnable.
            mBannerAd.loadAd();
            }
        });
    }

    //////////////////// 插屏广告

    private static InterstitialAd mInterstitialAd;

    public static final void initInterstitialAd() {
        loadIAd();
    }

    /**
     * Holds the timer of the most recent show request. onAdClosed fires its done callback, so a
     * later show call replaces which timer gets notified.
     */
    private static KdTimer iAdKdTimer;
    private static int interErrCount = 0;
    /**
     * The ad is shown only when both KdTool's ready flag and the ad object report ready. Otherwise
     * a fresh load starts, and no done callback fires on that path. mInterstitialAd must already
     * exist, which initAD("interstitial") arranges.
     */
    public static void showInterstitialAd(KdTimer kdTimer) {
        iAdKdTimer = kdTimer;

        interErrCount = 0;

        if (KdTool.isReady("interstitial")) {

            if (mInterstitialAd.isReady()) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInterstitialAd.showAd();
                    }
                });
            } else {
                loadIAd();
            }
        } else {
            loadIAd();
        }
    }

    public static void loadIAd(){

        // Clears the ready flag before switching position. Together with the rotation by
        // nextPosId, each load tries the next configured interstitial id.
        KdTool.setReady("interstitial",false);

        final String cId = KdTool.nextPosId("interstitial");

        KdTool.logi("===> loadIAd:" + cId);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new ad object replaces the old one on every load. The ready flag becomes true
                // only in onAdLoaded.
                mInterstitialAd = new InterstitialAd(mainActivity, cId, new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded() {
                        KdTool.logi("====> [inter] onAdLoaded");
                        KdTool.setReady("interstitial",true);
                    }

                    @Override
                    public void onNoAd(int i, String s) {
                        KdTool.logi("====> [inter] onNoAd : "+i+" "+s);
                    }

                    @Override
                    public void onAdShow() {
                        KdTool.logi("====> [inter] onAdShow.");

                        KdTool.setReady("interstitial",false);
                    }

                    @Override
                    public void onAdClicked() {
                        KdTool.logi("====> [inter] onAdClicked.");
                    }

                    @Override
                    public void onAdClosed() {
                        KdTool.logi("====> [inter] onAdClosed.");
                        KdTool.setReady("interstitial",false);
                        // After closing, the current timer is released and the next interstitial
                        // is preloaded at once.
                        iAdKdTimer.getDoneCallback().callback();
                        loadIAd();
                    }

                    @Override
                    public void onAdError(int i, String s) {
                        // 加载失败时触发，3秒后重新加载
                        KdTool.logi("====> [inter] onAdError : "+i+" "+s);

                        KdTool.setReady("interstitial",false);

                        // Waits 3000 ms on a plain background thread before reloading. loadIAd
                        // posts its own work to the UI thread, so calling it from here is allowed.
                        // Each error schedules one more attempt.
                        new Thread(() -> {
                            try{
                                Thread.sleep(3000);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }

                            loadIAd();
                        }).start();

                    }
                });

                mInterstitialAd.loadAd();
            }
        });
    }

    //////////////////// 视频广告

    private static RewardVideoAd mRewardVideoAd;

    public static final void initVideo() {
        loadVideo();
    }

    private static KdTimer videoKdTimer;
    private static int videoErrCount = 0;
    /**
     * Mirrors the interstitial path. The ready flag is cleared on the UI thread just before
     * showAd, so a second show request made during playback starts a reload instead of showing
     * again.
     */
    public static final void showVideo(KdTimer kdTimer) {

        videoErrCount = 0;
        videoKdTimer = kdTimer;

        if (KdTool.isReady("video") && mRewardVideoAd.isReady()) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KdTool.setReady("video",false);
                    mRewardVideoAd.showAd();
                }
            });
        } else {
            loadVideo();
        }
    }

    public static final void loadVideo() {

        // As with interstitials, each load clears readiness and moves to the next video position
        // id.
        KdTool.setReady("video", false);

        final String cId = KdTool.nextPosId("video");

        KdTool.logi("===> loadVideo:" + cId);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A new RewardVideoAd replaces the previous one. Readiness is set only when it
                // reports loaded.
                mRewardVideoAd = new RewardVideoAd(mainActivity, cId, new RewardVideoAdListener() {
                    @Override
                    public void onAdLoaded() {
                        KdTool.logi("====> [video] onAdLoaded");
                        KdTool.setReady("video", true);
                    }

                    @Override
                    public void onNoAd(int i, String s) {
                        KdTool.logi("====> [video] onNoAd:" + i + "," + s);
                        KdTool.setReady("video", false);
                    }

                    @Override
                    public void onAdShow() {
                        KdTool.logi("====> [video] onAdShow");
                        KdTool.setReady("video", false);
                    }

                    @Override
                    public void onAdClicked() {
                        KdTool.logi("====> [video] onAdClicked");
                    }

                    @Override
                    public void onAdClosed(boolean b) {
                        KdTool.logi("====> [video] onAdClosed");
                        KdTool.setReady("video", false);
                        // The timer's done callback and the reload run only when the close flag is
                        // true. When it is false, only the ready flag is cleared.
                        if (b) {
                            videoKdTimer.getDoneCallback().callback();
                            loadVideo();
                        }
                    }

                    @Override
                    public void onAdError(int i, String s) {
                        // 加载失败时触发，3秒后重新加载
                        KdTool.logi("====> [video] onAdError code=> " + i + ", message=> " + s);

                        KdTool.setReady("video", false);

                        // Retries after 3000 ms on a background thread, in the same way as the
                        // interstitial error path.
                        new Thread(() -> {
                            try{
                                Thread.sleep(3000);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                            loadVideo();
                        }).start();
                    }
                });

                mRewardVideoAd.loadAd();
            }
        });
    }

    /**
     * Lifecycle hooks that currently do nothing with the activity.
     */
    public static final void onResume(Activity activity){
    }

    public static final void onPause(Activity activity){
    }

    public static final void onDestroy(Activity activity){
    }
}
