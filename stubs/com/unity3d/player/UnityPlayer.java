/*
 * Tests read engine messages back from this log line, tagged Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game brings with it: only what the
 * plug-ins call. It is compiled with them but left out of the built jar.
 */
public class UnityPlayer {
    /** The engine sets this to the game's activity before any script calls a plug-in. */
    public static Activity currentActivity;

    /** The engine hands the message to the named method of a game object; this writes it to the log. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", String.format("UnitySendMessage(%s, %s, %s)", gameObject, method, message));
    }
}
