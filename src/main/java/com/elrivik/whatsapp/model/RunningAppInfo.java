/*
 * Entity for one app package in a list. It carries display data and a locked flag, but
 * getContentValues persists only the package name. loadIcon resolves the icon lazily from the
 * resource id given at construction, and equality compares package names only.
 */
package com.elrivik.whatsapp.model;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class RunningAppInfo extends BaseEntity{
	
	private String name;
	private String version;
	private Drawable icon;	
	private String packageName;
	private boolean locked;
	private PackageInfo pInfo;
	/**
	 * Icon resource id inside the app's own package; 0 means none and makes loadIcon use the
	 * default activity icon.
	 */
	private int iconFromAppInfo;
	
	public RunningAppInfo(){
		
	}
	
	public RunningAppInfo(String name, String version, String packageName, int iconFromAppInfo){
		this.name = name;
		this.version = version;
		this.packageName = packageName;
		this.locked = false;
		this.iconFromAppInfo = iconFromAppInfo;
	}
	
	public RunningAppInfo(long id, String name, String version, String packageName, int iconFromAppInfo){
		setId(id);
		this.name = name;
		this.version = version;
		this.packageName = packageName;
		this.locked = false;
		this.iconFromAppInfo = iconFromAppInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}


	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String toString() {
		return name;
	}

	public PackageInfo getpInfo() {
		return pInfo;
	}

	public void setpInfo(PackageInfo pInfo) {
		this.pInfo = pInfo;
	}

	/**
	 * Takes the drawable from the package when an id is set, and falls back to the default icon
	 * when the id is 0 or no drawable comes back. It caches the result in icon.
	 */
	public Drawable loadIcon(PackageManager pm) {
		Drawable result = null;
		if (iconFromAppInfo != 0) {
			Drawable dr = pm.getDrawable(packageName, iconFromAppInfo, null);
			if (dr != null) {
				result = dr;
			}
		}
		if (result == null) {
			result = loadDefaultIcon(pm);
		}
		icon = result;
		return result;
	}
	
	private Drawable loadDefaultIcon(PackageManager pm) {
		return pm.getDefaultActivityIcon();
	}
	
	@Override
    protected ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Name, version, icon and locked state are not written to the table.
        values.put(TableApkLocked.FIELD_PACKAGE, packageName);
        return values;
    }
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// A non-RunningAppInfo argument, a null argument or a null packageName on this object
		// throws inside the try, so the result stays false.
		try {
			RunningAppInfo other = (RunningAppInfo) o;
			result = packageName.equals(other.getPackageName());
		} catch (Exception e) {}
		return result;
	}
}
