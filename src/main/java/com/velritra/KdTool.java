/*
 * Holds the plug-in's shared static state: settings parsed from kd_config.json and, for each ad
 * type, a rotating list of slot ids and a ready flag. loadConfig reads the asset, and toValue
 * turns the JSON tree into nested HashMaps whose leaves are Strings. addPosId appends ids,
 * getPosId reads relative to the current index, and nextPosId moves that index with wraparound.
 * The slot and ready methods are synchronized on the class, so they see one consistent state
 * across threads; config has no such guard.
 */
package com.velritra;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KdTool {

    private static final String TAG = "KdTool";

    // 配置: kd_config.json, 对象和数组为 HashMap (数组的键为 "0", "1", ...), 其余为 String
    public static HashMap config = new HashMap();

    // 每种广告的广告位列表和当前位置
    private static final HashMap<String, ArrayList<String>> posIds = new HashMap<>();
    private static final HashMap<String, Integer> posIndex = new HashMap<>();
    private static final HashMap<String, Boolean> ready = new HashMap<>();

    public static void loadConfig(Context context) {
        try (InputStream in = context.getAssets().open("kd_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; with a 4096-byte buffer it returns 0 only at the
            // end as well, so the loop stops at the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // On any read or parse failure, config keeps its earlier value (an empty map at
            // start), and the error is only logged.
            config = (HashMap) toValue(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            loge("[loadConfig] " + e);
        }
    }

    /**
     * Arrays become maps keyed by index strings, e.g. ["a","b"] gives {"0":"a","1":"b"}; numbers,
     * booleans and JSON null become their String.valueOf text, such as "12" or "null".
     */
    private static Object toValue(Object v) throws JSONException {
        HashMap map = new HashMap();
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(o.get(key)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); ++i) {
                map.put(String.valueOf(i), toValue(a.get(i)));
            }
        } else {
            return String.valueOf(v);
        }
        return map;
    }

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }

    public static void unitySendMessage(String obj, String fn, String msg) {
        UnityPlayer.UnitySendMessage(obj, fn, msg);
    }

    public static synchronized void addPosId(String kdType, String id) {
        ArrayList<String> ids = posIds.get(kdType);
        if (ids == null) {
            ids = new ArrayList<>();
            posIds.put(kdType, ids);
            // The index is set to 0 only when a type's list is created; later ids are appended
            // without moving it.
            posIndex.put(kdType, 0);
        }
        ids.add(id);
    }

    // i 个位置之后的广告位, 0 为当前
    public static synchronized String getPosId(String kdType, int i) {
        ArrayList<String> ids = posIds.get(kdType);
        if (ids == null) return null;
        // Example: three ids, current index 2, i = 2 gives (2 + 2) % 3 = 1, the second id.
        return ids.get((posIndex.get(kdType) + i) % ids.size());
    }

    // 切换到下一个广告位
    public static synchronized String nextPosId(String kdType) {
        ArrayList<String> ids = posIds.get(kdType);
        if (ids == null) return null;
        // Wraps to 0 after the last id, so with a single id the index stays 0.
        posIndex.put(kdType, (posIndex.get(kdType) + 1) % ids.size());
        return getPosId(kdType, 0);
    }

    public static synchronized void setReady(String kdType, boolean b) {
        ready.put(kdType, b);
    }

    public static synchronized boolean isReady(String kdType) {
        // A type whose flag was never set counts as not ready.
        return Boolean.TRUE.equals(ready.get(kdType));
    }
}
