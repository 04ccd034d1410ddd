/*
 * Starts the overlay service when a broadcast arrives, but only if the fixed-package icon flag is
 * on; the apps-icon flag is not consulted.
 */
package com.elrivik.whatsapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrivik.whatsapp.preferences.SystemConfiguration;

public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		SystemConfiguration sysConf = SystemConfiguration.getInstance(context);

		if (sysConf.isPlaceWhatsAppIcon())
			context.startService(new Intent(context, MessengerShortcutService.class));
	}
}
