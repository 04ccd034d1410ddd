/*
 * Builds one list of installed apps, the downloaded ones from getInstalledDownloadedApps ahead of
 * the system ones, and shows each row with its icon and a check box. The same apps list backs both
 * the adapter and the click listener, so a row position means the same RunningAppInfo in both. The
 * first checks come from isLocked, and each click writes the new state to the entry and to the
 * configuration.
 */
package com.elrivik.whatsapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.elrivik.whatsapp.model.RunningAppInfo;
import com.elrivik.whatsapp.preferences.SystemConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps, downloaded ones first. A checked app gets the floating icon.
 */
public class AppsActivity extends SherlockListActivity {

	private SystemConfiguration conf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conf = SystemConfiguration.getInstance(this);

		final List<RunningAppInfo> apps = new ArrayList<RunningAppInfo>(conf.getInstalledDownloadedApps());
		apps.addAll(conf.getInstalledSystemApps());

		// 48 dp converted to pixels: at density 2.0 the icon is 96 px square and the padding below
		// is 96 / 4 = 24 px.
		final int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
		setListAdapter(new ArrayAdapter<RunningAppInfo>(this, android.R.layout.simple_list_item_multiple_choice, apps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				Drawable icon = getItem(position).loadIcon(getPackageManager());
				// setCompoundDrawables draws the drawable at the bounds it already has, so they
				// must be set first or the icon would not be sized.
				icon.setBounds(0, 0, iconSize, iconSize);
				view.setCompoundDrawables(icon, null, null, null);
				view.setCompoundDrawablePadding(iconSize / 4);
				return view;
			}
		});

		final ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Checks are set after the choice mode is made multiple, in the same order the adapter
		// shows the rows.
		for (int pos = 0; pos < apps.size(); pos++) {
			list.setItemChecked(pos, apps.get(pos).isLocked());
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RunningAppInfo app = apps.get(position);
				// The ListView toggles the row before it calls this listener, so isItemChecked
				// already gives the new state.
				boolean checked = list.isItemChecked(position);
				app.setLocked(checked);
				conf.setOverlayApp(app.getPackageName(), checked);
			}
		});
	}
}
