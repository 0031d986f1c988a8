// Stand-in for the Unity host: Unity's player keeps the game's activity here for its plug-ins.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
