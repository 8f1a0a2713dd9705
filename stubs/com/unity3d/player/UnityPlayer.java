// Stand-in for Unity's player, which the Unity engine ships and sets up: only the member this
// project calls. Unity sets it to the activity that the game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
