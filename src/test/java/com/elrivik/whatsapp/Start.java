/*
 * Follows the chain of started activities from the launch intent. Each intent is built into an
 * activity, its whole window is drawn into a bitmap and written as a PNG, and the next intent the
 * application recorded becomes the next step. The loop ends when an activity starts nothing else.
 */
package com.elrivik.whatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the launcher activity, then each activity it
 * opens, saving a PNG of every screen under target/. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			// The class comes from the intent's component name, so any activity the previous
			// screen started can be built here without being named in the test.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size after setup, which the screen qualifiers in
			// the config fix at 360 by 640 dp at xhdpi.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// There is one file per class name, so a class started twice overwrites its earlier
			// image; the path is relative to the working directory.
			String png = "target/" + cls.getSimpleName() + ".png";
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + cls.getName() + ", screen saved to " + png);
			intent = shadowOf(app).getNextStartedActivity();
		}
	}
}
