package com.velritra.mz;

import android.app.Activity;

import com.velritra.KdTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/** Plays Unity's part: the calls that the game makes into the plug-in once Android has started the app. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play() {
        // the app start (KdApplication from the manifest) has already logged; show it, then log to the console
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        // From here on, Robolectric writes each log line to the console as well.
        ShadowLog.stream = System.out;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Comm.unityInit(activity);
        for (String kdType : new String[] {"interstitial", "video", "native", "banner"}) {
            Comm.initAD(kdType);
        }
        for (String kdType : new String[] {"banner", "interstitial", "video"}) {
            KdTimer kdTimer = new KdTimer(() -> System.out.println("done callback of the " + kdType + " ran"));
            Comm.createTask(kdType, kdTimer, new HashMap()).callback();
        }
        // With the stub's default answer, this payment comes back unpaid.
        Comm.pay("gem_pack_1", 600, "60 gems");
    }
}
