/*
 * Runs its start-up steps in a fixed order and then finishes, so Back does not return to it. The
 * shortcut check comes first, so a repeated launch sends no second install broadcast. The stored
 * language is applied before MainActivity is started.
 */
package com.elrivik.whatsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elrivik.whatsapp.preferences.SystemConfiguration;
import com.elrivik.whatsapp.services.MessengerShortcutService;

/**
 * Launcher entry. Adds the home-screen shortcut once, applies the stored language, starts the
 * shortcut service when its option is on and hands over to the main screen.
 */
public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!SystemConfiguration.isHomeScreenShortcutInstalled(this))
			SystemConfiguration.addShortcut(this);

		// The application context is used because the configuration instance is shared and
		// outlives this activity.
		SystemConfiguration conf = SystemConfiguration.getInstance(getApplicationContext());
		conf.changeApplicationLanguage();

		if (conf.isPlaceWhatsAppIcon())
			startService(new Intent(this, MessengerShortcutService.class));

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
