package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the game engine is not rebuilt here). It holds the current
 * activity and logs each message sent to the game's scripts, so a run can read them.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }
}
