// Stand-in for the channel's game center and billing service (served by no registry). It logs what it
// gets, knows no pending orders, and answers every payment unpaid (code 2, the order handed back),
// unless a test's own call to setPayAnswer has set another code. Nothing is charged.
package com.meizu.gamesdk.offline.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.meizu.gamesdk.model.callback.MzPayListener;

public class MzGameCenterPlatform {

    private static final String TAG = "MzGameCenterPlatform";

    private static int payAnswer = 2;

    // for tests only
    public static void setPayAnswer(int code) {
        payAnswer = code;
    }

    public static void init(Context context, String appId, String appKey) {
        Log.i(TAG, "init: appId=" + appId + ", appKey=" + appKey);
    }

    public static void onActivityCreate(Activity activity) {
        Log.i(TAG, "onActivityCreate: " + activity);
    }

    public static void orderQueryConfirm(Activity activity, MzPayListener listener) {
        Log.i(TAG, "orderQueryConfirm: no pending orders for " + listener);
    }

    public static void singlePay(Activity activity, Bundle orderInfo, MzPayListener listener) {
        Log.i(TAG, "singlePay: " + orderInfo);
        listener.onPayResult(payAnswer, orderInfo, payAnswer == 0 ? "paid" : "unpaid");
    }
}
