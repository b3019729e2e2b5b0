// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it only holds the activity Unity runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
