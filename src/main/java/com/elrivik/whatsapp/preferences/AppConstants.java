package com.elrivik.whatsapp.preferences;

public class AppConstants {
	/**
	 * FACEBOOK_PACKAGE is the default share target on the settings screen and the app the Messenger
	 * icon option targets.
	 */
	public static final boolean LOG = true;
	public static final String LANGUAGE = "language";
	public static final String FACEBOOK_PACKAGE = "com.facebook.orca";
	public static final String HOME_SCREEN_SHORTCUT_ADDED = "shortcut_added";
}
