package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An installed app found to be malware. The label is read once, when the detection is made.
 */
public class InstalledAppItem extends MalwareFoundItem {
	private String packageName;
	private String displayName;

	public InstalledAppItem(Context context, String packageName, DefinitionMetadata metadata) {
		super(metadata);
		this.packageName = packageName;
		displayName = packageName;
		try {
			PackageManager pm = context.getPackageManager();
			displayName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// keep the package name
		}
	}

	@Override
	public MalwareFoundType getMalwareFoundType() {
		return MalwareFoundType.InstalledApp;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Null when the app is no longer installed.
	 */
	public Drawable getIcon(Context context) {
		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	protected String getPath() {
		return packageName;
	}
}
