/*
 * Robolectric tests of Comm that check its effects through the logs of KdTool, the game center
 * platform and Unity, through shared preferences, and through the activity's views. Before each
 * test, startGame sets up an activity, passes it to Comm.unityInit and calls initAD for four ad
 * types, so slot ids and ready flags exist before any test body runs. Payment results are switched
 * with MzGameCenterPlatform.setPayAnswer. Finished ad work is counted through a KdTimer whose done
 * callback increments an AtomicInteger.
 */
package com.velritra.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.velritra.KdTimer;
import com.velritra.KdTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tests of Comm, through the app as Android starts it from the manifest with the settings of kd_config.json. */
@RunWith(RobolectricTestRunner.class)
public class CommTest {

    private Activity activity;
    private final AtomicInteger done = new AtomicInteger();
    /**
     * done counts how many times the callback handed to Comm through kdTimer has run; the tests
     * expect 0 or 1.
     */
    private final KdTimer kdTimer = new KdTimer(done::incrementAndGet);

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Comm.unityInit(activity);
        for (String kdType : new String[] {"interstitial", "video", "native", "banner"}) {
            // initAD is expected to register each type's slot id and, for interstitial and video,
            // to start a load that sets the ready flag.
            Comm.initAD(kdType);
        }
    }

    /**
     * Joins every message logged under the tag, one per line, so tests can search or count across
     * all of them.
     */
    private static String logs(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one equals the number of
        // occurrences, even at the end. For example, "ab\nab\n" split on "ab" gives three pieces,
        // so the count is 2; quote makes the brackets and dots in the parts literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String field(String order, String key) {
        // Finds key=value in a logged Bundle's text, where the key follows '{' or a space and the
        // value runs to the next comma or '}'. For example, in "{a=1, sign=ff}" the key sign gives
        // ff.
        Matcher m = Pattern.compile("[{ ]" + key + "=([^,}]*)").matcher(order);
        // Fails with the key's name when it is absent, rather than with an exception from group.
        assertTrue(key, m.find());
        return m.group(1);
    }

    @Test
    public void appStartInitsGameCenterWithSettings() {
        // The test never calls appInit, so these values must come from the app start with the
        // settings.
        assertTrue(logs("MzGameCenterPlatform").contains(
                "init: appId=mz-game-id-placeholder, appKey=mz-game-key-placeholder"));
    }

    @Test
    public void unityInitKeepsActivityAndQueriesOrdersWithPayListener() {
        String platform = logs("MzGameCenterPlatform");
        assertTrue(platform.contains("onActivityCreate: " + activity));
        // Only the start Comm$ is checked, because the listener is an instance of a nested class
        // of Comm whose printed name and hash follow.
        assertTrue(platform.contains("orderQueryConfirm: no pending orders for com.velritra.mz.Comm$"));
    }

    @Test
    public void payRefusesBadOrders() {
        // A zero price and an empty name are each expected to be refused: one error log each, no
        // singlePay call and no saved history.
        Comm.pay("gem_pack_1", 0, "60 gems");
        Comm.pay("gem_pack_1", 600, "");
        assertEquals(2, count(logs("KdTool"), "订单信息错误"));
        assertFalse(logs("MzGameCenterPlatform").contains("singlePay"));
        assertNull(activity.getSharedPreferences("local_history", Context.MODE_PRIVATE).getString("amount", null));
    }

    @Test
    public void paySendsSignedOrderAndReportsOnlyPaid() throws Exception {
        // Answer 2 is unpaid, so Unity must get no message, yet the order history is still saved.
        MzGameCenterPlatform.setPayAnswer(2);
        Comm.pay("gem_pack_1", 600, "60 gems");
        assertEquals("", logs("Unity"));

        SharedPreferences history = activity.getSharedPreferences("local_history", Context.MODE_PRIVATE);
        // The price 600 is stored divided by 100, as the text "6.0".
        assertEquals("6.0", history.getString("amount", null));
        assertEquals("60 gems", history.getString("order_name", null));

        String order = logs("MzGameCenterPlatform");
        // Cut at the singlePay entry so that fields of earlier log lines are not matched.
        order = order.substring(order.indexOf("singlePay: "));
        // The expected sign covers the order fields joined as key=value with '&' in alphabetical
        // key order, with ':' and a secret setting after the product id in user_info. The order id
        // and create time vary per order, so they are read back from the logged Bundle.
        String signed = "app_id=mz-game-id-placeholder&cp_order_id=" + field(order, "orderId")
                + "&create_time=" + field(order, "createTime")
                + "&pay_type=0&product_body=&product_id=001&product_subject=60 gems&total_price=6.0"
                + "&user_info=gem_pack_1:mz-game-sec-placeholder";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %032x restores leading zeros that BigInteger drops; a digest whose first byte is 0x0a
        // would otherwise lose one hex digit.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), field(order, "sign"));
        assertEquals("gem_pack_1", field(order, "cpInfo"));

        // Answer 0 is paid, so only this second pay should reach Unity, with OnBuySuccess and the
        // product id.
        MzGameCenterPlatform.setPayAnswer(0);
        Comm.pay("gem_pack_1", 600, "60 gems");
        // The answer lives in a static field, so it is set back to 2 for later tests.
        MzGameCenterPlatform.setPayAnswer(2);
        assertEquals("UnitySendMessage: GameManager, OnBuySuccess, gem_pack_1\n", logs("Unity"));
    }

    @Test
    public void initAdRegistersSlotIdsAndLoadsInterstitialAndVideo() {
        // Each type's current slot id is expected to equal its setting from kd_config.json.
        assertEquals("mz-inter-id-placeholder", KdTool.getPosId("interstitial", 0));
        assertEquals("mz-video-id-placeholder", KdTool.getPosId("video", 0));
        assertEquals("mz-native-id-placeholder", KdTool.getPosId("native", 0));
        assertEquals("mz-banner-id-placeholder", KdTool.getPosId("banner", 0));
        String kd = logs("KdTool");
        assertTrue(kd.contains("[inter] onAdLoaded"));
        assertTrue(kd.contains("[video] onAdLoaded"));
        assertTrue(KdTool.isReady("interstitial"));
        assertTrue(KdTool.isReady("video"));
    }

    @Test
    public void createTaskGivesTaskPerTypeAndNullForUnknown() {
        for (String kdType : new String[] {"banner", "interstitial", "video", "native"}) {
            assertNotNull(kdType, Comm.createTask(kdType, kdTimer, new HashMap()));
        }
        // An unknown type is expected to give null and an error log.
        assertNull(Comm.createTask("splash", kdTimer, new HashMap()));
        assertTrue(logs("KdTool").contains("kdInitsPara ERROR"));
    }

    @Test
    public void bannerShowsInActivityWithSettingsWidthAndMargins() {
        Comm.createTask("banner", kdTimer, new HashMap()).callback();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner container is taken to be the last child added to the content view.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ViewGroup bannerIn = (ViewGroup) container.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerIn.getLayoutParams();
        // A width of 300 dp and a 10 dp bottom margin, centred horizontally, are the layout
        // expected from the settings.
        assertEquals(Comm.dpToPx(300), params.width);
        assertEquals(0, params.leftMargin);
        assertEquals(0, params.topMargin);
        assertEquals(0, params.rightMargin);
        assertEquals(Comm.dpToPx(10), params.bottomMargin);
        assertEquals(Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(1, bannerIn.getChildCount());
        assertTrue(logs("KdTool").contains("[banner] onAdShow"));
        // Showing a banner must not run the done callback.
        assertEquals(0, done.get());
    }

    @Test
    public void bannerErrorMovesToNextSlotIdAndRunsDone() {
        // An empty id makes the banner's load report onAdError.
        KdTool.config.put("mz_banner_id", "");
        Comm.initAD("banner");
        // Rotates until the empty id is current, then records the id after it.
        while (!"".equals(KdTool.getPosId("banner", 0))) {
            KdTool.nextPosId("banner");
        }
        String next = KdTool.getPosId("banner", 1);

        Comm.createTask("banner", kdTimer, new HashMap()).callback();

        assertTrue(logs("KdTool").contains("[banner] onAdError"));
        assertEquals(next, KdTool.getPosId("banner", 0));
        // After the error, the current slot is expected to move one step, to next, and done to run
        // once.
        assertEquals(1, done.get());
    }

    @Test
    public void interstitialShowsWhenReadyClosesToDoneAndNextElseLoads() {
        // The ad is ready from startGame's load, so it shows; it closes at once, which runs done
        // and starts a second load.
        Comm.createTask("interstitial", kdTimer, new HashMap()).callback();
        assertEquals(1, count(logs("KdTool"), "[inter] onAdShow."));
        assertEquals(1, done.get());
        assertEquals(2, count(logs("KdTool"), "loadIAd"));
        assertTrue(KdTool.isReady("interstitial"));

        // With the flag cleared, the ad is not shown, and a third load starts instead.
        KdTool.setReady("interstitial", false);
        Comm.createTask("interstitial", kdTimer, new HashMap()).callback();
        assertEquals(1, count(logs("KdTool"), "[inter] onAdShow."));
        assertEquals(3, count(logs("KdTool"), "loadIAd"));
    }

    @Test
    public void videoRewardRunsDoneAndLoadsNext() {
        // The video closes at once with its reward, so done runs and a second load starts.
        Comm.createTask("video", kdTimer, new HashMap()).callback();
        assertEquals(1, done.get());
        assertEquals(2, count(logs("KdTool"), "loadVideo"));
        assertTrue(KdTool.isReady("video"));
    }

    @Test
    public void exitBeforeUnityInitLogsAndReturns() throws Exception {
        // Clears Comm's private static activity by reflection to act as if unityInit had not run.
        Field mainActivity = Comm.class.getDeclaredField("mainActivity");
        mainActivity.setAccessible(true);
        mainActivity.set(null, null);

        Comm.exit();

        assertTrue(logs("KdTool").contains("[exit]unityInit not finished."));
        // exit must return without finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
