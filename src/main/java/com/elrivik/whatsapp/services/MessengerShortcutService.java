/*
 * Runs a service that shows a small floating icon in a system-alert window while the top activity
 * of the foreground task belongs to a targeted package. A Timer polls every 500 ms on its own
 * thread and posts attach or detach work to a main-thread Handler. A short tap on the image opens
 * MainActivity, and dragging moves the window. During a drag the position is smoothed by a
 * 50-sample moving average and clamped to the screen. Positions for two slots are restored from
 * default preferences in onCreate and saved in onDestroy; the timer only ever requests the first
 * slot.
 */
package com.elrivik.whatsapp.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;

import com.elrivik.whatsapp.MainActivity;
import com.elrivik.whatsapp.preferences.SystemConfiguration;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import smileys.face.book.msn.R;

public class MessengerShortcutService extends Service {

	/**
	 * view is the overlay root added to the window manager, and child is the image whose bounds
	 * define the tap area.
	 */
	private View view;
	private View child;
	/**
	 * Guards addView and removeViewImmediate so neither runs twice for the same state.
	 */
	private boolean isAttached;
	private boolean isFacebook; // tells if currently attached view is facebook or messenger
	private Handler handler;

	private final String TAG = "MessengerShortcutService";

	private static final String KEY_X_MSGR = "facebook.plus.keyXMessenger";
	private static final String KEY_Y_MSGR = "facebook.plus.keyYMessenger";
	private static final String KEY_X_FB = "facebook.plus.keyXFB";
	private static final String KEY_Y_FB = "facebook.plus.keyYFB";

	private static final int INDEX_FACEBOOK = 0;
	private static final int INDEX_MESSENGER = 1;

	private static final float VIEW_SIZE_DP = 48f;
	private static final long PERIOD = 500; // 500 ms
	private int height;
	private int width;
	private SharedPreferences prefs;
	private DisplayMetrics metrics;
	private WindowManager wm;
	private Timer timer;
	/**
	 * Indexed as [slot][0 for x, 1 for y] and holds the window's top-left corner in screen pixels.
	 */
	private int fbCoords[][] = new int[2][2];
	private static final int FILTER_LENGTH = 50;
	/**
	 * Indexed as [slot][axis][sample], with the newest sample at index 0.
	 */
	private float fbMeanFilter[][][] = new float[2][2][FILTER_LENGTH];
	private static final long POINTER_UP_THRESHOLD = 500; // maximum ms between TOUCH_DOWN and TOUCH_UP actions in order to count it as a click and launch the app;
	protected long lastDownTime;
	/**
	 * While true, the timer neither attaches nor detaches, so the overlay keeps its current state.
	 */
	public static boolean appOnForeground = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops polling so no new attach or detach requests are posted.
		if (timer != null)
			timer.cancel();

		// The next start reads the icon's position back from these keys.
		prefs.edit().putInt(KEY_X_FB, fbCoords[INDEX_FACEBOOK][0]).putInt(KEY_Y_FB, fbCoords[INDEX_FACEBOOK][1])
				.putInt(KEY_X_MSGR, fbCoords[INDEX_MESSENGER][0]).putInt(KEY_Y_MSGR, fbCoords[INDEX_MESSENGER][1]).commit();

		// Detaches the window before unbinding drawables and emptying the view tree.
		removeIt();
		unbindDrawables(view);

		handler = null;
		view = null;
		child = null;

		System.gc();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler();
		// Inflated without a parent, so its size and position come from the LayoutParams built in
		// addIt.
		view = View.inflate(this, R.layout.layout_overlay, null);

		child = view.findViewById(R.id.img_overlay);
		
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				try {
					if (action == MotionEvent.ACTION_DOWN) {
						lastDownTime = System.currentTimeMillis();
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						// Coordinates are relative to view and are compared with child's bounds,
						// so touches on the transparent margin do not count as taps. For example,
						// a down at 1000 ms and an up at 1600 ms gives 600 > 500, so the touch is
						// ignored.
						float x = event.getX();
						float y = event.getY();
						// if current X,Y points inside child's area (without the transparent rest
						if (x > child.getLeft() && x < child.getRight()
								&& y > child.getTop() && y < child.getBottom()) {
							// ok, click
							if ((System.currentTimeMillis() - lastDownTime) > POINTER_UP_THRESHOLD) {
								// too much time between down and up event, ignore it
								return false;
							}
							// click received, launch the main activity
							Intent intent = new Intent(getBaseContext(), MainActivity.class);
							// NEW_TASK is required when starting an activity from a Service
							// context. NO_HISTORY drops the activity from the back stack once the
							// user leaves it.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
							return false;
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						// Raw screen coordinates are used because the window itself moves during
						// the drag.
						int index = getIndex();
						float fbXNew = event.getRawX();
						float fbYNew = event.getRawY();

						//aplicando filtro de retardo, para descartar cambios, esto es, descartar si
						//muchos valores son muy diferentes al valor promedio

						//centrar punto del evento
						fbXNew -= view.getWidth()/2;
						fbYNew -= view.getHeight()/2;
						// esto es, la esquina en superior izquierda de la vista, relativa a la ventana

						// PROMEDIANDO VALORES, PARA PREVENIR ALTAS VARIACIONES DEL USUARIO
						for (int i=FILTER_LENGTH-1; i>0; i--) {
							fbMeanFilter[index][0][i] = fbMeanFilter[index][0][i-1];
							fbMeanFilter[index][1][i] = fbMeanFilter[index][1][i-1];
						}
						fbMeanFilter[index][0][0] = fbXNew;
						fbMeanFilter[index][1][0] = fbYNew;
						float fbX = 0;
						float fbY = 0;
						// Each sample is divided by 50 before summing. With all samples at 100 and
						// a new one at 150, the mean becomes 101, so the icon trails the finger.
						for (int i=0; i<FILTER_LENGTH; i++) {
							fbX += fbMeanFilter[index][0][i]/FILTER_LENGTH;
							fbY += fbMeanFilter[index][1][i]/FILTER_LENGTH;
						}
						fbCoords[index][0] = (int) fbX;
						fbCoords[index][1] = (int) fbY;
						// PROMEDIANDO VALORES, PARA PREVENIR ALTAS VARIACIONES DEL USUARIO FIN

						// AJUSTAR VALORES PARA PREVENIR SALIDA DE PANTALLA
						fbCoords[index][0] = Math.min(fbCoords[index][0], metrics.widthPixels - view.getWidth());
						fbCoords[index][1] = Math.min(fbCoords[index][1], metrics.heightPixels - view.getHeight());
						fbCoords[index][0] = Math.max(0, fbCoords[index][0]);
						fbCoords[index][1] = Math.max(0, fbCoords[index][1]);
						// AJUSTAR VALORES PARA PREVENIR SALIDA DE PANTALLA FIN
						// now update layout
						LayoutParams lp = (LayoutParams) view.getLayoutParams();
						lp.x = fbCoords[index][0];
						lp.y = fbCoords[index][1];
						wm.updateViewLayout(view, lp);
					}
				} catch (Exception e) {
					Log.e("Overlay Service", e.toString());
					e.printStackTrace();
				}
				return true;
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		metrics = getResources().getDisplayMetrics();
		// 48 dp converted to pixels; at density 3 this gives a 144-px square.
		height = (int) (VIEW_SIZE_DP * metrics.density);
		width = (int) (VIEW_SIZE_DP * metrics.density);
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Without saved values, defaults are fractions of the screen. For example, with a width of
		// 1080 the first slot's x is 654.
		fbCoords[INDEX_FACEBOOK][0] = prefs.getInt(KEY_X_FB, (int) (0.6062 * metrics.widthPixels));
		fbCoords[INDEX_FACEBOOK][1] = prefs.getInt(KEY_Y_FB, (int) (10.0F * metrics.density));
		fbCoords[INDEX_MESSENGER][0] = prefs.getInt(KEY_X_MSGR, (int) (0.1875 * metrics.widthPixels));
		fbCoords[INDEX_MESSENGER][1] = prefs.getInt(KEY_Y_MSGR, (int) (0.8825 * metrics.heightPixels));

		// initialize delay filter
		for (int index=0; index<2; index++) {
			for (int i=0; i<FILTER_LENGTH; i++) {
				fbMeanFilter[index][0][i] = fbCoords[index][0];
				fbMeanFilter[index][1][i] = fbCoords[index][1];
			}
		}

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer thread. Window changes are posted to the main-thread
				// handler at the front of its queue.
				if (!appOnForeground) {
					if (isInForeground(getBaseContext())) {
						try {
							handler.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									addIt(height, true);
								}
							});
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					} else {
						try {
							handler.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									removeIt();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		};

		timer = new Timer();
		// Starts at once and repeats every PERIOD ms.
		timer.schedule(timerTask, 0l, PERIOD);
	}

	protected int getIndex() {
		return (isFacebook) ? INDEX_FACEBOOK : INDEX_MESSENGER; // choose correct index (facebook or messenger, based on current view type)
	}

	/**
	 * Switching slots detaches first, so the view is re-added at the other slot's position. When
	 * it is already attached in the same slot, nothing changes, and drag updates go through
	 * updateViewLayout instead.
	 */
	private void addIt(int height, boolean isFacebook) {
		if (this.isFacebook != isFacebook) {
			removeIt();
		}
		this.isFacebook = isFacebook;

		if (!isAttached) {
			// TYPE_SYSTEM_ALERT needs the overlay permission. Not focusable keeps key input with
			// the app below, and not touch-modal lets touches outside the icon pass through.
			int typeLayoutParam = LayoutParams.TYPE_SYSTEM_ALERT;
			int flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| LayoutParams.FLAG_NOT_TOUCH_MODAL
					| LayoutParams.FLAG_NOT_FOCUSABLE;
			LayoutParams params = null;

			int index = (isFacebook) ? INDEX_FACEBOOK : INDEX_MESSENGER;
			try {
				int x = fbCoords[index][0];
				int y = fbCoords[index][1];
				params = new LayoutParams(width, height, x, y, typeLayoutParam, flags, PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.LEFT | Gravity.TOP;
				wm.addView(view, params);
				isAttached = true;
			} catch (Exception e) {
				// On failure isAttached stays false, so the next timer tick tries again.
				e.printStackTrace();
			}
		}
	}


	/**
	 * Removes the view synchronously. Any error is ignored and the flag is cleared anyway, so a
	 * later addIt can retry.
	 */
	private void removeIt() {
		if (isAttached) {
			try {
				wm.removeViewImmediate(view);
			} catch (Exception e) {
			}
			isAttached = false;
		}
	}

	/**
	 * Asks for one running task, the top one, and returns true only when its top activity's
	 * package is in the shared targeted set.
	 */
	public static boolean isInForeground(Context context) {
		// reference to list of ACTIVITIES (get only one => foreground activity)
		boolean result = false;
		ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task = actMng.getRunningTasks(1);
		if (!task.isEmpty()) {
			ComponentName name = task.get(0).topActivity;

			String pkg = name.getPackageName();

			SystemConfiguration sysConf = SystemConfiguration.getInstance(context);

			if (sysConf.isPackageTargeted(pkg))
				result = true;
		}
		return result;
	}
	
	/**
	 * Recursively drops background drawable callbacks and empties view groups. AdapterView is
	 * skipped because it does not support removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
