// Stand-in for the Unity engine's UnityPlayer, with only what ReferrerUtils uses; the game's Unity
// brings the real class, so this one is left out of the built jar. Messages are logged under this tag.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs, unlike Unity, which delivers the message to the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("UnityPlayer", gameObject + "." + methodName + ":" + message);
    }
}
