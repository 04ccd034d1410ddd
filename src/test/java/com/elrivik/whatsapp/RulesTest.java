/*
 * Unit tests run under Robolectric against the real table and configuration instances, which are
 * reset before each test so that no state leaks from one test to the next. Each test drives one
 * rule through the public calls. It then checks the returned flags and what is stored afterwards:
 * the table rows, the in-memory targets, the shared preferences, or the intents sent to the
 * chooser.
 */
package com.elrivik.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elrivik.whatsapp.model.RunningAppInfo;
import com.elrivik.whatsapp.model.TableApkLocked;
import com.elrivik.whatsapp.preferences.MainPreferencesActivity;
import com.elrivik.whatsapp.preferences.SystemConfiguration;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smileys.face.book.msn.R;

/**
 * The rules the screens and the icon rest on: table results, overlay targets, language and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds an unsaved entry with only a package name, so its id is zero and a save inserts it.
	 */
	private static RunningAppInfo app(String packageName) {
		RunningAppInfo info = new RunningAppInfo();
		info.setPackageName(packageName);
		return info;
	}

	@Test
	public void tableSaveAndDeleteReportWhatTheyChanged() {
		TableApkLocked table = TableApkLocked.getInstance(app);
		RunningAppInfo alpha = app("com.example.alpha");
		assertTrue(table.save(alpha));
		assertTrue(alpha.getId() > 0);
		// Saving an entry that already has an id updates that row instead of adding one, which the
		// single stored row with the new name confirms.
		alpha.setPackageName("com.example.renamed");
		assertTrue(table.save(alpha));

		List<RunningAppInfo> stored = table.getApksLocked();
		assertEquals(1, stored.size());
		assertEquals(alpha.getId(), stored.get(0).getId());
		assertEquals("com.example.renamed", stored.get(0).getPackageName());
		assertTrue(stored.get(0).isLocked());

		// Deletion matches by id: a new object with the same id and other fields removes the row,
		// and deleting that id again returns false because nothing changed.
		assertTrue(table.delete(new RunningAppInfo(alpha.getId(), "Renamed", "1.0", "com.example.renamed", 0)));
		assertFalse(table.delete(alpha));
		// Saving an entry whose row is gone also returns false, since there is no row with that id
		// to update.
		assertFalse(table.save(alpha));

		// Two fresh entries with the same name make two rows; the test expects delete by that name
		// to return false, while the table is still empty afterwards.
		table.save(app("com.example.twice"));
		table.save(app("com.example.twice"));
		assertFalse(table.delete("com.example.twice"));
		assertTrue(table.getApksLocked().isEmpty());
	}

	@Test
	public void overlayAppsAreSetOnceAndClearedInTableAndMemory() {
		SystemConfiguration conf = SystemConfiguration.getInstance(app);
		// isOverlayIconEnabled stays true with the apps option off.
		conf.setPlaceAppsIcon(false);
		assertTrue(conf.isOverlayIconEnabled());
		conf.setOverlayApp("com.example.alpha", true);
		// A repeated true adds no second row, and false for a package that is not stored adds
		// none, so the two rows are alpha and the default package already stored.
		conf.setOverlayApp("com.example.alpha", true);
		conf.setOverlayApp("com.example.absent", false);
		assertEquals(2, TableApkLocked.getInstance(app).getApksLocked().size());

		conf.setOverlayApp("com.example.alpha", false);
		// Clearing the default package also turns off its own preference, which
		// getWhatsAppIconEnabled then reports as false.
		conf.setOverlayApp("com.facebook.orca", false);
		assertFalse(conf.isPackageTargeted("com.example.alpha"));
		assertTrue(TableApkLocked.getInstance(app).getApksLocked().isEmpty());
		assertFalse(MainPreferencesActivity.getWhatsAppIconEnabled(app));
	}

	@Test
	public void onlyANewLanguageIsStoredAndPending() {
		SystemConfiguration conf = SystemConfiguration.getInstance(app);
		// Setting the language already in use leaves nothing pending; a different one is stored
		// under the key language in the preferences file named after the package, and it marks a
		// change as pending.
		conf.setLanguage("en");
		assertFalse(conf.isPendingLanguageChange());
		conf.setLanguage("es");
		assertTrue(conf.isPendingLanguageChange());
		assertEquals("es", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("language", null));
	}

	@Test
	public void shareFallsBackToTheChooser() {
		// A stored share target that is not among the list entries makes the summary fall back to
		// the default entry.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_share_using), "com.example.unlisted").commit();
		MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
		assertEquals(app.getString(R.string.share_default),
				settings.findPreference(app.getString(R.string.pref_key_share_using)).getSummary());

		// Registers a chooser activity and turns on activity checking, so starting an intent that
		// no activity matches fails instead of being recorded.
		ResolveInfo chooserApp = new ResolveInfo();
		chooserApp.activityInfo = new ActivityInfo();
		chooserApp.activityInfo.packageName = "android";
		chooserApp.activityInfo.name = "Chooser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooserApp);
		shadowOf(app).checkActivities(true);
		Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.picture_red);
		SystemConfiguration conf = SystemConfiguration.getInstance(app);
		// Both an unlisted package and the default label must end in a chooser whose wrapped send
		// intent carries the image URI.
		for (String using : new String[]{"com.example.unlisted", app.getString(R.string.share_default)}) {
			conf.setShareUsing(using);
			conf.shareImage(settings, uri);
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}
}
