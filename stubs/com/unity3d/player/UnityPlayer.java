// Stand-in for Unity's player, the engine that loads this plug-in (not rebuilt): a message to the game is only logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String obj, String fn, String msg) {
        // Only logs here; Unity calls the method on the named GameObject.
        Log.i("Unity", "UnitySendMessage: " + obj + ", " + fn + ", " + msg);
    }
}
