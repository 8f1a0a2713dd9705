/*
 * Tests ScreenerHelper.Init against whatever activity UnityPlayer.currentActivity holds. One test
 * passes true with an action bar present and expects it hidden; the other passes false on a
 * no-title theme and expects five full-screen system UI flags. Init's UI changes are checked only
 * after the main looper is idled, so work it posts to the UI thread runs first.
 */
package com.cyriza.epsonarhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.FutureTask;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenerHelperTest {

	@Test
	public void initHidesTheActionBar() throws Exception {
		// Init reads this field, so it must be set before the call.
		UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Unity calls from its own thread; get() rethrows what Init threw there.
		FutureTask<Void> unity = new FutureTask<Void>(() -> ScreenerHelper.Init(true), null);
		new Thread(unity).start();
		// Blocks until Init returns on the other thread; an exception there comes back wrapped in
		// ExecutionException.
		unity.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UnityPlayer.currentActivity.getActionBar().isShowing());
	}

	@Test
	public void initGoesFullScreenWithoutActionBar() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// The theme must be set before setup so the window is built without an action bar.
		controller.get().setTheme(android.R.style.Theme_NoTitleBar);
		Activity activity = controller.setup().get();
		UnityPlayer.currentActivity = activity;
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

		// No view has the focus yet.
		ScreenerHelper.Init(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility());

		// Unity's activity holds a focused view group.
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		FrameLayout content = new FrameLayout(activity);
		content.setFocusableInTouchMode(true);
		activity.setContentView(content);
		content.requestFocus();

		ScreenerHelper.Init(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility());
	}
}
