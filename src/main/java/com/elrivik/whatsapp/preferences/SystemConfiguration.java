/*
 * Keeps one shared settings object for the process: the UI language, the two icon-placement flags,
 * the share target, and the set of packages over which the floating icon is shown. The package set
 * is persisted through TableApkLocked and mirrored in overlayApps, and every add or remove updates
 * both. The constructor reads stored preferences and loads that set, then re-adds the
 * AppConstants.FACEBOOK_PACKAGE entry if its icon flag is on. loadApps scans installed packages
 * into two name-sorted lists and marks each as locked when it is in the set. Static helpers send a
 * launcher shortcut broadcast and record that it was sent.
 */
package com.elrivik.whatsapp.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrivik.whatsapp.Splash;
import com.elrivik.whatsapp.model.RunningAppInfo;
import com.elrivik.whatsapp.model.TableApkLocked;
import com.elrivik.whatsapp.services.MessengerShortcutService;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import smileys.face.book.msn.R;

public class SystemConfiguration {

	/**
	 * Created by the first getInstance call and never replaced afterwards.
	 */
	private static SystemConfiguration instance;
	/**
	 * Set by setLanguage only when the value really changes; it is cleared only through
	 * setPendingLanguageChange.
	 */
	private boolean pendingLanguageChange;
	private SharedPreferences prefs;
	private String language;
	private Context context;
	private boolean placeAppsIcon;
	private boolean placeWhatsAppIcon;
	private PackageManager pm;
	/**
	 * Both app lists stay null until loadApps runs, and the getters below trigger that load
	 * lazily.
	 */
	private List<RunningAppInfo> installedSystemApps;
	private List<RunningAppInfo> installedDownloadedApps;
	/**
	 * In-memory copy of the packages stored in TableApkLocked, checked by isPackageTargeted.
	 */
	private ArrayList<RunningAppInfo> overlayApps;
	private String shareUsing;

    /**
     * Sorts by display name with a Collator for the default locale at class load, so accents and
     * case follow that locale's rules rather than raw char order.
     */
    public static final Comparator<RunningAppInfo> ALPHA_COMPARATOR = new Comparator<RunningAppInfo>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(RunningAppInfo object1, RunningAppInfo object2) {
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

	/**
	 * The Context from the first call is kept for the life of the instance, so contexts passed in
	 * later calls are not used.
	 */
	public static SystemConfiguration getInstance(Context context) {
		if (instance == null)
			instance = new SystemConfiguration(context);

		return instance;
	}

	private SystemConfiguration(Context context) {
		this.context = context;

		// This is a file named after the package, separate from the default shared preferences
		// used by the static shortcut helpers below.
		prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
		// With nothing stored, this falls back to the device locale's language code, such as "es".
		language = prefs.getString(AppConstants.LANGUAGE, getDefaultLanguage());

		placeWhatsAppIcon = MainPreferencesActivity.getWhatsAppIconEnabled(context);
		placeAppsIcon = MainPreferencesActivity.getAppsIconEnabled(context);
		shareUsing = MainPreferencesActivity.getShareUsing(context);
		pendingLanguageChange = false;
		pm = context.getPackageManager();

		// Runs last because it reads placeWhatsAppIcon and context, which are set above.
		loadOverlayApps();
	}

	public boolean isPlaceAppsIcon() {
		return placeAppsIcon;
	}

	public void setPlaceAppsIcon(boolean placeAppsIcon) {
		this.placeAppsIcon = placeAppsIcon;
	}

	private void loadOverlayApps() {
		overlayApps = TableApkLocked.getInstance(context).getApksLocked();

		// If the icon flag is on but the stored set lacks the package, this adds it back so the
		// flag and the set agree.
		if (placeWhatsAppIcon && !isPackageTargeted(AppConstants.FACEBOOK_PACKAGE))
			targetWhatsAppPackage();
	}

	public ArrayList<RunningAppInfo> getOverlayApps() {
		return overlayApps;
	}

	/**
	 * A linear search leaves pos equal to size when pkg is absent. Adding a package that is
	 * already present, or removing one that is missing, changes neither the table nor the list.
	 */
	public void setOverlayApp(String pkg, boolean set) {
		int pos;

		for (pos=0; pos < overlayApps.size(); pos++) {
			if (overlayApps.get(pos).getPackageName().equals(pkg))
				break;
		}

		TableApkLocked table = TableApkLocked.getInstance(context);

		if (set){
			if (pos == overlayApps.size()) {
				RunningAppInfo app = new RunningAppInfo();
				app.setPackageName(pkg);
				table.save(app);
				overlayApps.add(app);
			}
		} else {
			if (pos < overlayApps.size()) {
				table.delete(overlayApps.get(pos));
				overlayApps.remove(pos);
			}
		}

		// Keeps the stored preference and the in-memory flag in step when the fixed package is toggled here.
		if (pkg.equals(AppConstants.FACEBOOK_PACKAGE)) {
			MainPreferencesActivity.setWhatsAppIconEnabled(context, set);
			placeWhatsAppIcon = set;
		}
	}

	public String getShareUsing() {
		return shareUsing;
	}

	public void setShareUsing(String using) {
		this.shareUsing = using;
	}

	public boolean isPlaceWhatsAppIcon() {
		return placeWhatsAppIcon;
	}

	/**
	 * True when the fixed icon flag is on. Otherwise it is true when the apps icon flag is on and
	 * the stored table is not empty. The table is read fresh here rather than through overlayApps.
	 */
	public boolean isOverlayIconEnabled() {
		boolean result = isPlaceWhatsAppIcon();

		if (!result && isPlaceAppsIcon()) {
			ArrayList<RunningAppInfo> apps = TableApkLocked.getInstance(context).getApksLocked();
			result = apps.size() > 0;
		}

		return result;
	}

	/**
	 * The entry is saved to the table on every call. The in-memory add is skipped when contains,
	 * which relies on RunningAppInfo's equals, finds it already present.
	 */
	private void targetWhatsAppPackage() {
		RunningAppInfo appWhatsApp = new RunningAppInfo();
		appWhatsApp.setPackageName(AppConstants.FACEBOOK_PACKAGE);
		TableApkLocked.getInstance(context).save(appWhatsApp);
		if (!overlayApps.contains(appWhatsApp))
			overlayApps.add(appWhatsApp);
	}

	/**
	 * Enabling stores the package and starts the overlay service. Disabling deletes it by name
	 * from the table and drops the first matching list entry. In both cases the cached
	 * downloaded-apps entry then gets its locked flag updated.
	 */
	public void setPlaceWhatsAppIcon(boolean placeWhatsAppIcon) {
		this.placeWhatsAppIcon = placeWhatsAppIcon;

		int pos;

		if (this.placeWhatsAppIcon){
			targetWhatsAppPackage();

			startService();
		}else {
			TableApkLocked.getInstance(context).delete(AppConstants.FACEBOOK_PACKAGE);

			for (pos=0; pos < overlayApps.size(); pos++) {
				if (overlayApps.get(pos).getPackageName().equals(AppConstants.FACEBOOK_PACKAGE))
					break;
			}

			if (pos < overlayApps.size())
				overlayApps.remove(pos);
		}

		// This runs only after loadApps has filled the list, and only the downloaded-apps list is
		// searched.
		if (installedDownloadedApps != null && installedDownloadedApps.size() > 0){
			for (pos=0; pos < installedDownloadedApps.size(); pos++) {
				if (installedDownloadedApps.get(pos).getPackageName().equals(AppConstants.FACEBOOK_PACKAGE))
					break;
			}

			if (pos < installedDownloadedApps.size()){
				RunningAppInfo whatsApp = installedDownloadedApps.get(pos);
				whatsApp.setLocked(placeWhatsAppIcon);
			}

		}
	}

	public boolean isPendingLanguageChange() {
		return pendingLanguageChange;
	}

	public void setPendingLanguageChange(boolean pendingLanguageChange) {
		this.pendingLanguageChange = pendingLanguageChange;
	}

	/**
	 * Reads the default shared preferences, not the package-named file used by the instance.
	 */
	public static boolean isHomeScreenShortcutInstalled(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(AppConstants.HOME_SCREEN_SHORTCUT_ADDED, false);
	}

	private void startService() {
		context.startService(new Intent(context, MessengerShortcutService.class));
	}

	private static void setHomeScreenShortcutInstalled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AppConstants.HOME_SCREEN_SHORTCUT_ADDED, true);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Sends the legacy launcher install-shortcut broadcast for a shortcut that opens Splash with
	 * ACTION_MAIN. The installed flag is then set whether or not a launcher acted on the
	 * broadcast.
	 */
	public static void addShortcut(Context context){
		Intent shortcutIntent = new Intent(context, Splash.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		context.sendBroadcast(addIntent);

		setHomeScreenShortcutInstalled(context);
	}

	private static String getDefaultLanguage(){
		return Locale.getDefault().getLanguage();
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Applies the stored language to the process default locale and to this context's resources.
	 * Only resources loaded after this call use the new locale.
	 */
	public void changeApplicationLanguage(){
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it persists the new value and marks a
	 * pending change for the caller to apply.
	 */
	public void setLanguage(String newLanguage) {
		if (!language.equals(newLanguage)) {
			this.language = newLanguage;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AppConstants.LANGUAGE, language);
			editor.commit();

			pendingLanguageChange = true;
		}
	}

	public void shareImage(Activity activity, Uri uri){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/*");

		// The stored share target is compared against the localized "default" resource string. On
		// a match the system chooser is shown; otherwise the intent is aimed straight at that
		// package.
		if (!shareUsing.equals(context.getString(R.string.share_default))){

			try {
				shareIntent.setPackage(shareUsing);
				activity.startActivity(shareIntent);
			} catch (ActivityNotFoundException e) {
				// If the target package cannot handle the intent, a fresh intent without a package
				// is built, so the chooser offers every image handler.
				shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/*");
				activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.txt_share)));
				Log.e("Share image", e.toString() + ": " + shareUsing + " not installed");
			}

		}else
			activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.txt_share)));

	}

	/**
	 * Rebuilds both lists from scratch on each call and skips this app's own package. A version
	 * name that cannot be looked up becomes empty. System apps are kept only when they have a
	 * launch intent, while every non-system app is kept. The locked state reflects overlayApps at
	 * scan time.
	 */
	public void loadApps() {
		installedSystemApps = new LinkedList<RunningAppInfo>();
		installedDownloadedApps = new LinkedList<RunningAppInfo>();
		String app_name;
		String app_versionName = "";
		RunningAppInfo rAppInfo;

		List<ApplicationInfo> applications = pm.getInstalledApplications(0);
		//checking which apps are currently installed
		for (ApplicationInfo app : applications) {
			if (app.packageName.equals(context.getPackageName())) continue;

			app_name = pm.getApplicationLabel(app).toString();

			try {
				app_versionName = pm.getPackageInfo(app.packageName, 0).versionName;
			} catch (Exception e) {
				app_versionName = "";
			}

			rAppInfo = new RunningAppInfo(app_name, app_versionName, app.packageName, app.icon);

			rAppInfo.setLocked(isPackageTargeted(app.packageName));

			// The FLAG_SYSTEM bit decides the list, and the launch-intent check hides system
			// components with no launcher entry.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				if (context.getPackageManager().getLaunchIntentForPackage(rAppInfo.getPackageName()) != null)
					installedSystemApps.add(rAppInfo);
			} else 
				installedDownloadedApps.add(rAppInfo);
		}

		Collections.sort(installedDownloadedApps, ALPHA_COMPARATOR);
		Collections.sort(installedSystemApps, ALPHA_COMPARATOR);
	}

	/**
	 * Either list being null triggers a full reload, which refills both lists.
	 */
	public List<RunningAppInfo> getInstalledSystemApps(){
		if (installedDownloadedApps == null || installedSystemApps == null)
			loadApps();

		return installedSystemApps;
	}

	public List<RunningAppInfo> getInstalledDownloadedApps(){
		if (installedDownloadedApps == null || installedSystemApps == null)
			loadApps();

		return installedDownloadedApps;
	}

	/**
	 * A linear scan that stops at the first package-name match, so pos equals size when nothing
	 * matches.
	 */
	public boolean isPackageTargeted(String packageName) {
		int pos;

		for (pos=0; pos < overlayApps.size(); pos++) {
			if (overlayApps.get(pos).getPackageName().equals(packageName))
				break;
		}

		return pos < overlayApps.size();
	}
}
