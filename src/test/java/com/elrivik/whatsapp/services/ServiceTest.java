/*
 * Robolectric tests of MessengerShortcutService. Each test creates the service, reports a chosen
 * app as the top task, lets the service's periodic check run, and then reads the views it added to
 * the window manager. Touch events go straight to the overlay view to test dragging and tapping.
 * Broadcasts to the package test the receivers that start the service.
 */
package com.elrivik.whatsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elrivik.whatsapp.MainActivity;
import com.elrivik.whatsapp.Singletons;
import com.elrivik.whatsapp.preferences.MainPreferencesActivity;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import smileys.face.book.msn.R;

/**
 * The floating icon, and its start after boot and after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private Application app;
	private ServiceController<MessengerShortcutService> controller;

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		// The static flag outlives each test, so it is cleared here; otherwise a test that hides
		// the icon would hide it in the next test too.
		MessengerShortcutService.appOnForeground = false;
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(MessengerShortcutService.class).create();
	}

	@After
	public void tearDown() {
		// Each test gets a new service in setUp, so the one in use is destroyed here, including
		// one that a test replaced.
		controller.destroy();
	}

	/**
	 * Returns the overlay views after making pkg's activity the top task.
	 */
	private List<View> showOver(String pkg) throws InterruptedException {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		// Runs anything already queued before the task list changes, so nothing queued earlier
		// acts on the new top app.
		ShadowLooper.idleMainLooper();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The timer posts at the front of the queue: a second round runs only what it saw after setTasks.
		for (int round = 0; round < 2; round++) {
			// Real time must pass for the timer to fire; each round waits 700 ms and then runs
			// what the timer posted.
			Thread.sleep(700);
			ShadowLooper.idleMainLooper();
		}
		ShadowWindowManagerImpl wm = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single event at view coordinates x and y, with both its down time and its event time
		// set to now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void iconShowsOverTargetedAppsOnly() throws Exception {
		assertEquals(1, showOver("com.facebook.orca").size());
		// The same service is used for both calls, so the second one also shows that the icon is
		// removed once a non-targeted app is in front.
		assertEquals(0, showOver("com.example.other").size());
	}

	@Test
	public void dragKeepsTheIconOnScreenAndARestartPutsItBack() throws Exception {
		View view = showOver("com.facebook.orca").get(0);
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		for (int i = 0; i < 5; i++)
			touch(view, MotionEvent.ACTION_MOVE, 100000, -100000);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
		assertEquals(app.getResources().getDisplayMetrics().widthPixels - view.getWidth(), lp.x);
		assertEquals(0, lp.y);

		// A new service instance must place the icon at the dragged position, so that position is
		// kept outside the service instance.
		controller.destroy();
		controller = Robolectric.buildService(MessengerShortcutService.class).create();
		List<View> views = showOver("com.facebook.orca");
		assertEquals(1, views.size());
		WindowManager.LayoutParams restored = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
		assertEquals(lp.x, restored.x);
		assertEquals(lp.y, restored.y);
	}

	@Test
	public void quickTapOpensMainAndLongPressDoesNot() throws Exception {
		View view = showOver("com.facebook.orca").get(0);
		View icon = view.findViewById(R.id.img_overlay);
		float x = icon.getWidth() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, x);
		// Moving the recorded down time back by a second makes the press count as long, so the
		// release opens nothing. The quick press that follows opens main with
		// FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a service.
		controller.get().lastDownTime -= 1000;
		touch(view, MotionEvent.ACTION_UP, x, x);
		assertNull(shadowOf(app).getNextStartedActivity());

		touch(view, MotionEvent.ACTION_DOWN, x, x);
		touch(view, MotionEvent.ACTION_UP, x, x);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void nothingShowsWhileSettingsAreInFront() throws Exception {
		// With the flag set, the icon stays hidden even over a targeted package.
		MessengerShortcutService.appOnForeground = true;
		assertEquals(0, showOver("com.facebook.orca").size());
	}

	private void assertReceiverStartsServiceOnlyWhenOptionOn(String action) throws Exception {
		for (boolean on : new boolean[]{true, false}) {
			// The option is written before the singletons are reset, so the receiver reads it from
			// storage; only the on case may start the service.
			MainPreferencesActivity.setWhatsAppIconEnabled(app, on);
			Singletons.reset();
			// setPackage addresses the broadcast to this app, so its own receiver gets it.
			app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(on ? MessengerShortcutService.class.getName() : null, started == null ? null : started.getComponent().getClassName());
		}
	}

	@Test
	public void bootStartsTheServiceWhenTheOptionIsOn() throws Exception {
		assertReceiverStartsServiceOnlyWhenOptionOn(Intent.ACTION_BOOT_COMPLETED);
	}

	@Test
	public void updateStartsTheServiceWhenTheOptionIsOn() throws Exception {
		assertReceiverStartsServiceOnlyWhenOptionOn(Intent.ACTION_MY_PACKAGE_REPLACED);
	}
}
