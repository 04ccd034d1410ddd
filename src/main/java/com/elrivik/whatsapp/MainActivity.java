/*
 * Shows one tappable image for each entry of PICTURES and hands a tapped image to
 * SystemConfiguration.shareImage as an android.resource URI. The options menu opens the settings
 * screen for a result. onActivityResult uses that request code together with the pending-language
 * flag to decide whether to restart this screen. The configuration fetched in onCreate is shared
 * by the click listeners and the result handler.
 */
package com.elrivik.whatsapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivik.whatsapp.preferences.MainPreferencesActivity;
import com.elrivik.whatsapp.preferences.SystemConfiguration;

import smileys.face.book.msn.R;

/**
 * Shows the pictures. Tapping one shares it with the app chosen in the settings.
 */
public class MainActivity extends SherlockActivity {

	private static final int REQUEST_SETTINGS = 1;
	/**
	 * Drawable resource ids, one image each, added to the layout in this order.
	 */
	private static final int[] PICTURES = new int[]{R.drawable.picture_yellow, R.drawable.picture_green,
			R.drawable.picture_red, R.drawable.picture_purple};

	private SystemConfiguration conf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		conf = SystemConfiguration.getInstance(this);

		ViewGroup layoutPictures = (ViewGroup) findViewById(R.id.layout_pictures);
		for (final int picture : PICTURES) {
			ImageView image = new ImageView(this);
			image.setImageResource(picture);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					conf.shareImage(MainActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + picture));
				}
			});
			layoutPictures.addView(image);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.menu_settings:
			// The request code is what lets onActivityResult tell a return from settings apart
			// from any other result.
			startActivityForResult(new Intent(this, MainPreferencesActivity.class), REQUEST_SETTINGS);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The screen is reloaded without animation so its texts show the new language.
		if (requestCode == REQUEST_SETTINGS && (resultCode == RESULT_OK || conf.isPendingLanguageChange())) {
			// The flag is cleared before the restart, so a later return from settings with no OK
			// result does not restart the screen again.
			conf.setPendingLanguageChange(false);
			// Finishing first and then starting a new instance replaces this screen, rather than
			// stacking a second copy on top of it.
			finish();
			startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(0, 0);
		}
	}
}
