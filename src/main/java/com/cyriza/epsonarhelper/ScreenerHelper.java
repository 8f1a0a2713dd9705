/*
 * Static entry point that hides system chrome on the activity held by UnityPlayer.currentActivity.
 * If the activity has an action bar, it is hidden; otherwise the focused view tree is logged and
 * immersive fullscreen flags are set on the decor view. The fullscreen argument is only logged.
 */
package com.cyriza.epsonarhelper;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class ScreenerHelper {
	static final String TAG = "BluetoothHelper";

	public static void Init (boolean fullscreen) {
		Log.d(TAG, "init (" + fullscreen + ')');

		if (null != UnityPlayer.currentActivity.getActionBar()) {
			Log.d(TAG, "getActionBar is not null");
			// View changes are posted to the UI thread because Init may be called from another
			// thread.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					UnityPlayer.currentActivity.getActionBar().hide();
				}
			});
		} else {
			Log.d(TAG, "getActionBar returns null =( ");
	 		UnityPlayer.currentActivity.runOnUiThread (new Runnable() {
				public void run()
				{
					try {
						Log.d(TAG, "runOnUiThread -> run ()");

						Window wind = UnityPlayer.currentActivity.getWindow();
						View v = wind.getDecorView();

						View f = wind.getCurrentFocus();
						if (f != null)
							Log.d(TAG, " type of focusabe is " + f.getClass().getName());

						if (f instanceof ViewGroup) {
							ViewGroup g = (ViewGroup) f;
							for (int i = 0; i < g.getChildCount(); ++i) {
								Log.d(TAG, "[" + i + "] type is " + g.getChildAt(i).getClass().getName());
							}
						}

						// These flags hide the status and navigation bars, lay content out behind
						// them and keep the layout insets stable.
						v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
					} catch ( Exception e ) {
						Log.d(TAG, "Exception on setter " + e.toString());
					}
				}
			});
		}
		// Unless Init was called on the UI thread, this logs before the posted work has run.
		Log.d(TAG, " < init");
	}
}
