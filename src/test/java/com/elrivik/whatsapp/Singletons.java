/*
 * Clears the static field named instance in SystemConfiguration and TableApkLocked by reflection,
 * so the next getInstance builds a new object. It also sets the default locale to English,
 * whatever locale an earlier test left.
 */
package com.elrivik.whatsapp;

import com.elrivik.whatsapp.model.TableApkLocked;
import com.elrivik.whatsapp.preferences.SystemConfiguration;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Robolectric keeps static fields from test to test: each test starts as a new process would.
 */
public class Singletons {

	public static void reset() throws Exception {
		for (Class<?> cls : new Class<?>[]{SystemConfiguration.class, TableApkLocked.class}) {
			Field instance = cls.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Locale.setDefault(Locale.ENGLISH);
	}
}
