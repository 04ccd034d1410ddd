/*
 * Settings screen built from a preferences XML resource. onCreate resolves keys from string
 * resources, stores defaults for the language and share-target lists when nothing is saved, and
 * sets the share-target summary. Between onResume and onPause it listens for changes and copies
 * each into SystemConfiguration. In those same callbacks it sets
 * MessengerShortcutService.appOnForeground and, when isPlaceWhatsAppIcon is on, stops or starts
 * that service. Static getters read the default SharedPreferences with the same keys and
 * fallbacks.
 */
package com.elrivik.whatsapp.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elrivik.whatsapp.AppsActivity;
import com.elrivik.whatsapp.services.MessengerShortcutService;

import smileys.face.book.msn.R;

public class MainPreferencesActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	private SharedPreferences sp;
	/**
	 * Keys are read from string resources in onCreate and are null before it runs.
	 */
	private String KEY_LANGUAGE;
	private String KEY_APPS_ICON;
	private String KEY_WHATSAPP_ICON;
	private String KEY_SHARE_USING;
	private SystemConfiguration conf;
	
	/**
	 * Fallbacks returned by the static getters when a key has never been written.
	 */
	private static boolean DEF_APPS_ICON = true;
	private static boolean DEF_WHATSAPP_ICON = true;
	private static String DEF_SHARE_USING = AppConstants.FACEBOOK_PACKAGE;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		sp = getPreferenceScreen().getSharedPreferences();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		KEY_LANGUAGE = getString(R.string.pref_key_change_language);
		KEY_APPS_ICON = getString(R.string.pref_key_place_apps_icon);
		KEY_WHATSAPP_ICON = getString(R.string.pref_key_place_whatsapp_icon);
		KEY_SHARE_USING = getString(R.string.pref_key_share_using);
		conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();
		ListPreference prefLanguage = (ListPreference) findPreference(KEY_LANGUAGE);
		// With no stored language, picks the entry whose code equals the configured language. With
		// codes [a, b] and language b the index is 1; an unmatched language runs the loop to
		// values.length and falls back to 0.
		if (prefLanguage.getValue() == null){
			String defaultLanguage = SystemConfiguration.getInstance(this).getLanguage();
			String[] values = getResources().getStringArray(R.array.languages_codes);
			int index = 0;
			for (; index < values.length; index++) {
				if (values[index].equals(defaultLanguage)) {
					break;
				}
			}
			if (index == values.length){
				index = 0;
			}
			// This persists the value before onResume registers the listener, so it does not reach
			// onSharedPreferenceChanged.
			prefLanguage.setValueIndex(index);
		}

		ListPreference prefShareUsing = (ListPreference) findPreference(KEY_SHARE_USING);
		if (prefShareUsing.getValue() == null){
			String[] values = getResources().getStringArray(R.array.share_packages);
			int index = 0;
			for (; index < values.length; index++) {
				if (values[index].equals(DEF_SHARE_USING)) {
					break;
				}
			}
			if (index == values.length){
				index = 0;
			}
			prefShareUsing.setValueIndex(index);
			// If DEF_SHARE_USING is absent from share_packages, entry 0 is stored but this summary
			// shows share_default.
			updateShareUsingPreferenceSummary(prefShareUsing, DEF_SHARE_USING);
		}
		else{
			updateShareUsingPreferenceSummary(prefShareUsing, getShareUsing(this));
		}
		
		Preference prefApps = findPreference(getString(R.string.pref_key_select_apps));
		prefApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(MainPreferencesActivity.this, AppsActivity.class));
				return true;
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A language change sets RESULT_OK, finishes this instance and starts a fresh one, with
		// overridePendingTransition(0, 0) removing the switch animation.
		if (key.equals(KEY_LANGUAGE)) {
			String value = sharedPreferences.getString(KEY_LANGUAGE,
					SystemConfiguration.getInstance(getApplicationContext()).getLanguage());
			conf.setLanguage(value);
			conf.changeApplicationLanguage();
			setResult(RESULT_OK);
			finish();
			startActivity(new Intent(getApplicationContext(), MainPreferencesActivity.class));
			overridePendingTransition(0, 0);
		}
		else if (key.equals(KEY_APPS_ICON)){
			conf.setPlaceAppsIcon(getAppsIconEnabled(this));
		}
		else if (key.equals(KEY_WHATSAPP_ICON)){
			conf.setPlaceWhatsAppIcon(getWhatsAppIconEnabled(this));
		}
		else if (key.equals(KEY_SHARE_USING)){
			String value = getShareUsing(this);
			conf.setShareUsing(value);
			Preference pref = getPreferenceManager().findPreference(key);
			updateShareUsingPreferenceSummary(pref , value);
		}
	}
	
	/**
	 * share_names and share_packages are parallel arrays: the package found at pos is labelled by
	 * names[pos], and an unknown package shows share_default. names must be at least as long as
	 * packages.
	 */
	private void updateShareUsingPreferenceSummary(Preference pref, String value){
		String[] names = getResources().getStringArray(R.array.share_names);
		String[] packages = getResources().getStringArray(R.array.share_packages);
		int pos = 0;
		for (; pos < packages.length; pos++) {
			if (packages[pos].equals(value)) {
				break;
			}
		}
		if (pos < packages.length) {
			pref.setSummary(names[pos]);
		} else {
			pref.setSummary(getString(R.string.share_default));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		MessengerShortcutService.appOnForeground = false;
		//permito poner el icono al cerrar los ajustes solo si he dado permiso
		if (SystemConfiguration.getInstance(this).isPlaceWhatsAppIcon()){
			startService(new Intent(this, MessengerShortcutService.class));
		}
		// Listening stops here and resumes in onResume, so writes made while paused are not copied
		// into SystemConfiguration.
		sp.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshed from storage on each resume because setWhatsAppIconEnabled can change the
		// value while the listener is off.
		CheckBoxPreference pref = (CheckBoxPreference) findPreference(KEY_WHATSAPP_ICON);
		pref.setChecked(getWhatsAppIconEnabled(this));
		MessengerShortcutService.appOnForeground = true;
		//al entrar en los ajustes me quito el icono solo si he dado permiso
		if (SystemConfiguration.getInstance(this).isPlaceWhatsAppIcon()){
			stopService(new Intent(this, MessengerShortcutService.class));
		}
		sp.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}
	
	public static boolean getAppsIconEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.pref_key_place_apps_icon), DEF_APPS_ICON);
	}

	public static boolean getWhatsAppIconEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.pref_key_place_whatsapp_icon), DEF_WHATSAPP_ICON);
	}
	
	/**
	 * commit writes synchronously, so a following getWhatsAppIconEnabled sees the new value.
	 */
	public static void setWhatsAppIconEnabled(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getString(R.string.pref_key_place_whatsapp_icon), value);
		editor.commit();
	}
	
	public static String getShareUsing(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.pref_key_share_using), DEF_SHARE_USING);
	}
}
