/*
 * Robolectric tests that start each screen from an intent, as the launcher or another screen
 * would, and then drive it through clicks, preference changes and activity results. Intents the
 * code starts are read back from the shadow application or activity in the order they were
 * started, and the next screen is built from that recorded intent. The singletons are reset first,
 * so each test sees fresh defaults in the configuration and the table.
 */
package com.elrivik.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivik.whatsapp.model.RunningAppInfo;
import com.elrivik.whatsapp.model.TableApkLocked;
import com.elrivik.whatsapp.preferences.MainPreferencesActivity;
import com.elrivik.whatsapp.preferences.SystemConfiguration;
import com.elrivik.whatsapp.services.MessengerShortcutService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import smileys.face.book.msn.R;

/**
 * The screens: splash, pictures, settings and the app list, started as a user starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Counts the install-shortcut broadcasts sent so far and checks that each one opens Splash;
	 * the count is what shows the shortcut is added only once.
	 */
	private int shortcutBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				Intent shortcut = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				assertEquals(Splash.class.getName(), shortcut.getComponent().getClassName());
				count++;
			}
		}
		return count;
	}

	private Intent launch() {
		// Starts from the manifest's launch intent, so the test fails if Splash is no longer the
		// entry point.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());
		// Splash finishes in onCreate, so it must already be finishing after setup; the intent it
		// started is returned.
		assertTrue(Robolectric.buildActivity(Splash.class, launcher).setup().get().isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Reads the package names stored in the table, to see what the screens persisted.
	 */
	private static List<String> lockedPackages(Application app) {
		List<String> result = new ArrayList<String>();
		for (RunningAppInfo info : TableApkLocked.getInstance(app).getApksLocked())
			result.add(info.getPackageName());
		return result;
	}

	@Test
	public void startAddsTheShortcutOnceStartsTheServiceAndOpensMain() {
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
		// On the first launch there is one shortcut broadcast, the installed flag is set, and the
		// service is started because its option is on in a fresh install.
		assertEquals(1, shortcutBroadcasts());
		assertTrue(SystemConfiguration.isHomeScreenShortcutInstalled(app));
		assertEquals(MessengerShortcutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Clearing the recorded broadcasts isolates the second launch, which must send none.
		shadowOf(app).clearBroadcastIntents();
		launch();
		assertEquals(0, shortcutBroadcasts());
	}

	@Test
	public void mainSharesEachPictureWithTheChosenAppAndOpensSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup pictures = (ViewGroup) main.findViewById(R.id.layout_pictures);
		assertTrue(pictures.getChildCount() > 1);

		// Both clicks happen before any reading, so the two started intents come back in click
		// order.
		pictures.getChildAt(0).performClick();
		pictures.getChildAt(1).performClick();
		Intent first = shadowOf(main).getNextStartedActivity();
		Intent second = shadowOf(main).getNextStartedActivity();
		for (Intent share : new Intent[]{first, second}) {
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("image/*", share.getType());
			assertEquals("com.facebook.orca", share.getPackage());
			Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
			// Reading one byte through the content resolver shows that the android.resource URI
			// resolves to a real resource.
			assertTrue(app.getContentResolver().openInputStream(uri).read() >= 0);
		}
		assertNotEquals(first.getParcelableExtra(Intent.EXTRA_STREAM), second.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(MainPreferencesActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void languageChangeRestartsSettingsAndReloadsMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The language is changed to es first and then to en. Only the first change is passed back
		// to main, which must restart itself in the new language and clear the pending flag. The
		// second change checks that the restarted settings show English titles again.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class, request.intent).setup().get();

		for (String language : new String[]{"es", "en"}) {
			((ListPreference) settings.findPreference(app.getString(R.string.pref_key_change_language))).setValue(language);
			// Changing the language finishes the settings screen at once.
			assertTrue(settings.isFinishing());
			if (language.equals("es"))
				shadowOf(main).callOnActivityResult(request.requestCode, shadowOf(settings).getResultCode(), null);
			// The new settings screen is built from the intent the finished one started; its title
			// shows the language now in force.
			settings = Robolectric.buildActivity(MainPreferencesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			assertEquals(language.equals("es") ? "Idioma" : "Language",
					settings.findPreference(app.getString(R.string.pref_key_change_language)).getTitle());
			if (language.equals("es")) {
				// Main's result handler finished it and started a fresh copy. The fresh copy's
				// text shows the reload, and the flag shows it was cleared.
				assertTrue(main.isFinishing());
				main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
				assertEquals("Toca una imagen para compartirla", ((TextView) main.findViewById(R.id.txt_pick_picture)).getText().toString());
				assertFalse(SystemConfiguration.getInstance(app).isPendingLanguageChange());
			}
		}
	}

	@Test
	public void settingsTargetMessengerOpenAppsAndGoBack() {
		MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
		// The default-target check box starts on; unchecking and rechecking it must remove its
		// package from the table and then add it back.
		CheckBoxPreference messenger = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_place_whatsapp_icon));
		assertTrue(messenger.isChecked());
		messenger.setChecked(false);
		assertFalse(lockedPackages(app).contains("com.facebook.orca"));
		messenger.setChecked(true);
		assertTrue(lockedPackages(app).contains("com.facebook.orca"));

		ListPreference shareUsing = (ListPreference) settings.findPreference(app.getString(R.string.pref_key_share_using));
		// The summary follows the chosen value, and the configuration returns the same value.
		assertEquals("Messenger", shareUsing.getSummary());
		shareUsing.setValue("com.whatsapp");
		assertEquals("WhatsApp", shareUsing.getSummary());
		assertEquals("com.whatsapp", SystemConfiguration.getInstance(app).getShareUsing());

		((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_place_apps_icon))).setChecked(false);
		// Turning the apps option off disables the app-selection entry; the option is turned back
		// on before that entry is clicked.
		assertFalse(settings.findPreference(app.getString(R.string.pref_key_select_apps)).isEnabled());
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_place_apps_icon))).setChecked(true);
		// Position 4 in the settings list is taken as the app-selection entry, and clicking it
		// must open AppsActivity.
		settings.getListView().performItemClick(null, 4, 0);
		assertEquals(AppsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The action bar's home item closes the settings screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	/**
	 * Registers a package with the shadow package manager, with the label as its display name.
	 */
	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void appsListsInstalledAppsAndKeepsTheCheckedOnes() throws Exception {
		install("com.example.beta", "Beta");
		install("com.facebook.orca", "Messenger");
		install("com.example.alpha", "Alpha");
		// The packages are installed out of name order, yet Alpha must come first, so the listing
		// does not keep install order.
		ListView list = Robolectric.buildActivity(AppsActivity.class).setup().get().getListView();
		List<String> names = new ArrayList<String>();
		for (int pos = 0; pos < list.getCount(); pos++)
			names.add(list.getItemAtPosition(pos).toString());
		assertEquals(0, names.indexOf("Alpha"));
		// The first row has a left compound drawable, set by the adapter's getView.
		assertNotNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[0]);
		// The default package starts checked because it is stored as a target; Beta starts
		// unchecked.
		assertTrue(list.isItemChecked(names.indexOf("Messenger")));
		assertFalse(list.isItemChecked(names.indexOf("Beta")));

		// These clicks toggle Beta on and the default package off.
		list.performItemClick(null, names.indexOf("Beta"), 0);
		list.performItemClick(null, names.indexOf("Messenger"), 0);

		// Resetting the singletons forces a fresh load, so the targets are read back from storage
		// rather than from memory.
		Singletons.reset();
		SystemConfiguration conf = SystemConfiguration.getInstance(app);
		assertTrue(conf.isPackageTargeted("com.example.beta"));
		assertFalse(conf.isPackageTargeted("com.facebook.orca"));
	}
}
